/*
 * Carries out user-account operations for the relational repository by building SQL text over
 * oz_user, oz_group, the permission, item and history tables, and running it through the
 * RdbQueryHelper that the adapter owns. The public database-backed methods share one shape. They
 * borrow a connection and resolve names to id arrays with getUserIds. Where they write, they check
 * the caller's role or group-admin rights, run the statements, and add an oz_user_history row when
 * the caller holds the administrator role. On any exception they ask the connection to roll back,
 * log, and rethrow an OZRepositoryException with an operation-specific code, and their finally
 * block closes the statement and result set and releases the connection. getUserHistory reads back
 * the audit rows the writing methods insert.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.UserRepositoryAdapter;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.util.StringUtil;

/**
 * User handling of the RDB repository.
 * In the queries below, 1048576 is the administrator role and 1048577 the id of the guest user.
 */
public class RdbUserRepository implements UserRepositoryAdapter {
	/**
	 * Adapter this object serves; it supplies the query helper, the group tree helper dbtree, name
	 * sanity checks, full-path building and the external-login object.
	 */
	private OZRDBRepositoryAdapter adapter         = null;
	/**
	 * Source of the password length bounds read by changePassword; stays null when the factory
	 * lookup in the constructor throws.
	 */
	private OZRepositoryAdapterManager adapterManager = null;
	public OZLog log             = null;
	/**
	 * Query helper taken from the adapter's db field; every connection, query and update in this
	 * class goes through it.
	 */
	RdbQueryHelper dbHelper = null;
	/**
	 * The helper is read from the adapter first, so the adapter's db field must already be set;
	 * exceptions from the factory lookup are swallowed, so they never abort construction.
	 */
	public RdbUserRepository(OZRDBRepositoryAdapter adapter, OZLog log) {
	    this.adapter = adapter;
	    this.log = log;
	    this.dbHelper = this.adapter.db;
	    try {
	    	this.adapterManager = OZRepositoryAdapterFactory.getInstance();
	    } catch (Exception e) {
	    	;
	    }
	}
	/**
	 * Returns the adapter itself, which is the repository this user handling belongs to.
	 */
	public IOZRepository getOZRepository() {return adapter;}

	/**
	 * Fixed value, independent of any user or database state.
	 */
	public int getAccessTypeUser() {
		return  4095;
	}
	
	/**
	 * User creation is not offered by this repository: the call always throws, and createUser
	 * inherits that because it delegates here.
	 */
	@Override
	public String createUserWithDescription(Object userInf, String name,
			String pwd, String description, String parent)
			throws OZRepositoryException {
		throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_NOT_SUPPORT, "Not supported.");
	}
	
	/**
	 * Changes the user name and returns the new name.
	 * @note Same names are not allowed.
	 * @param userInf user information
	 * @param name current user name
	 * @param newName new user name
	 * @param ip user IP
	 * @return the new user name.
	 **/
	public String renameUser(Object userInf, String name, String newName,
			String ip) throws OZRepositoryException {
		// The caller's identity is userInf.toString(); a guest caller is refused before any
		// connection is borrowed.
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_UPDATENAME, "User must have WRITE permission");
		}
		
		OZConnection       conn    = null;
		Statement          stmt    = null;
		ResultSet          rs      = null;
		
		try {
			String query;
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			// Normalises the requested name: one leading slash is dropped and blanks are trimmed,
			// so "/bob " becomes "bob" before the duplicate check and the guest-name check.
			if (newName.startsWith("/")) newName = newName.substring(1);
			newName = newName.trim();
			//* check if there is already other user with the new name.
			query = "select name from oz_user where name = '"+dbHelper.escape(newName)+"'";
			rs    = dbHelper.executeQuery(stmt, query);
			// Any existing row with the new name aborts the rename; the exception is caught below
			// and rewrapped with the same code and message.
			if (rs.next()) {
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_UPDATENAME,
					"user has name '"+newName+"' already exists.");
			}
			rs.close();
			
			//* check if the user has admin permission.
			int op_role = dbHelper.getUserIds(stmt, userInf.toString())[2];
			// Element 2 of getUserIds is compared with the administrator role and element 0 with
			// the guest id, so those positions hold role and id. The caller's role decides whether
			// an audit row is written; the target's role decides how the id is handled.
			int target_role = dbHelper.getUserIds(stmt, name)[2];
			int target_id   = dbHelper.getUserIds(stmt, name)[0];
			
			
			// The guest account cannot be renamed, and no other account may take the name "guest".
			if (target_id == 1048577 || "guest".equals(newName)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_UPDATENAME, "Guest name cannot be changed.");
			}
			
			//* get information on the user.
			query = "SELECT id, p_id, name, full_path FROM oz_user WHERE id = "+target_id;
			// The target row is re-read by id so that the stored name and full path are used
			// rather than the name argument.
			rs = dbHelper.executeQuery(stmt, query);
			String  old_full_path, old_name;
			if (rs.next()) {
				old_name      = rs.getString(3);
				old_full_path = rs.getString(4);
			}
			else { //* the user was not found in the user table.
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATENAME,
						"user has id '"+target_id+"' not found");
			}
			
			//* sanity check
			String new_name      = adapter.trimAndSanityCheck(newName, "can't update username", "user");
			// The parent path is everything before the last slash of the stored full path; for
			// "/sales/alice" it is "/sales", and the new full path is built from it and the
			// sanity-checked name.
			String base_path     = old_full_path.substring(0, old_full_path.lastIndexOf("/"));
			String new_full_path = adapter.makeFullPath(base_path, new_name);
			
			//* check permission for group user.
			requireGroupPermission(userInf, stmt,
					"To modify group user must have GROUPADMIN or ADMIN permission to group", 
					dbHelper.getUserIds(stmt, userInf.toString())[2], name);
			
			//* get a new key value.
			boolean override_hash = false;
			// Administrators keep their id, and OZCompatiblizer is told the old and new names;
			// every other user gets a new id below.
			int new_key = target_id;
			if (target_role == 1048576) {
				override_hash = true;
				OZCompatiblizer.updateUserID(name, new_name);
			}
			else {
				// The new id is allocated from candidates computed over the escaped new full path,
				// so the id changes with the path and every table holding the old id must be
				// rewritten below.
				int[] path_hash = dbHelper.makeIdCandidates(dbHelper.escape(new_full_path));
				new_key = dbHelper.allocateId(stmt, "oz_user", path_hash);
			}
			
			//* change the name and full path using the key.
	        String update_query = "UPDATE oz_user " +
	        					  "   SET id         =  "+new_key+"," +
	        					  "       name       = '"+dbHelper.escape(new_name)+"', "  +
	        					  "       full_path  = '"+dbHelper.escape(new_full_path)+"'  "+
	        					  ", update_time =  "+dbHelper.toSqlDate(new Date())+
	        					  " WHERE id = "+target_id;
			//* update information.
			int update_count =dbHelper.executeUpdate(stmt, update_query);
			
			//* update oz_item_history_ex.
			query = "UPDATE oz_item_history_ex " +
					"   SET chkin_user_name  = '"+dbHelper.escape(new_name)+"' "  +
					" WHERE chkin_user_name  = '"+dbHelper.escape(old_name)+"'";
			// Check-in history stores names, not ids, so it is renamed for every target,
			// administrator or not.
			update_count += dbHelper.executeUpdate(stmt, query);
			
			// Runs only when the id changed. The checkout owner, the executer_id of the four
			// permission tables, the object_id of oz_perm_user and the group owner u_id are moved
			// from the old id to the new one. Any table left out would keep rows pointing at an id
			// no oz_user row has any more.
			if (!override_hash) { //* update checkout user information.
				String update_query_checkout = "UPDATE oz_item " +
											   "   SET chkout_uid  = "+new_key+" " +
											   " WHERE chkout_uid  = "+target_id;
				update_count += dbHelper.executeUpdate(stmt, update_query_checkout);
				
				String update_query_perm_category = "UPDATE oz_perm_category " +
													"   SET executer_id  = "+new_key +
													" WHERE executer_id  = "+target_id;
				update_count += dbHelper.executeUpdate(stmt, update_query_perm_category);
				
				String update_query_perm_group = "UPDATE oz_perm_group " +
												 "   SET executer_id  = "+new_key +
												 " WHERE executer_id  = "+target_id;
				update_count += dbHelper.executeUpdate(stmt, update_query_perm_group);
				
				String update_query_perm_item = "UPDATE oz_perm_item " +
												"   SET executer_id  = "+new_key +
												" WHERE executer_id  = "+target_id;
				update_count += dbHelper.executeUpdate(stmt, update_query_perm_item);
				
				
				String update_query_perm_user = "UPDATE oz_perm_user " +
												"   SET executer_id  = "+new_key +
												" WHERE executer_id  = "+target_id;
				update_count += dbHelper.executeUpdate(stmt, update_query_perm_user);
				
					// oz_perm_user refers to users on both sides, so after the executor column the
					// object column is remapped too.
					String update_query_perm_user2 = "UPDATE oz_perm_user " +
							"   SET object_id  = "+new_key +
							" WHERE object_id  = "+target_id;
					update_count += dbHelper.executeUpdate(stmt, update_query_perm_user2);
				
				
				String  update_query_group = "UPDATE oz_group " +
											 "\tSET u_id = "+new_key +
											 " WHERE u_id = "+target_id;
				update_count += dbHelper.executeUpdate(stmt, update_query_group);
			}
			
			//* insert a new auditlog.
			if (op_role == 1048576) {
				// The audit text holds both names, for example "Before : alice, After : bob", and
				// is stored under category 11 only for administrator callers.
				String udetails = dbHelper.escape("Before : "+name+", After : "+new_name);
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+","+
	            11+",'"+udetails+"','"+dbHelper.escape(ip)+"','"+dbHelper.escape(userInf.toString())+"')";

	            dbHelper.executeUpdate(stmt, audit_query);			
			}
	            
	        //* should update the user history as well.
	        if (override_hash) {
	            // For administrators the id stayed the same, but history rows are keyed by name in
	            // user_id, so rows under the old name are moved to the new name.
	            String query_history = "UPDATE oz_user_history " +
	            					   "   SET user_id         =  '"+dbHelper.escape(new_name)+"' " +
	            					   " WHERE user_id = '"+dbHelper.escape(name)+"' ";
	            dbHelper.executeUpdate(stmt, query_history);
	        }
	        
			// Returns the sanity-checked name, which can differ from the newName argument after
			// trimming and slash removal.
			return new_name;
		}
		catch(Exception e) {
			// Every failure, including the duplicate, guest and permission checks thrown inside
			// the try, ends here and leaves with the rename error code after rollback is
			// requested.
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_UPDATENAME, e.getMessage());
		}
		finally {
			// Failures while closing are ignored so the connection is still released on the next
			// line.
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
	}
	
	
	/** 
	 * Changes the user password.
	 * @param userInf	user information
	 * @param name		user name
	 * @param pwd		not used
	 * @param encodedpwd	new password, either plain or marked as encrypted by the client
	 * @param ip		user IP
	 **/

	public boolean changePassword(Object userInf, String name, String pwd,
			String encodedpwd, String ip) throws OZRepositoryException {

		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_UPDATEPWD, "User must have WRITE permission");
		}
		
		Statement          stmt    = null;
		String             query   = null;
		ResultSet          rs      = null;
		OZConnection          conn    = null;
		try {
			//* get a user id info.
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			// Only the target id is needed here; the pwd argument is never read by this method.
			int target_id = dbHelper.getUserIds(stmt, name)[0];
			
			//* the guest password can not be changed.
			if (target_id == 1048577) {
				// Guest passwords are fixed; this exception is caught below and rewrapped with the
				// password error code.
				throw new OZRepositoryException(
						"Guest account can not change the password.");
			}
			// The length rule applies only to values without the marker: the trimmed length must
			// lie between the manager's minimum and maximum, both ends included. With bounds 4 and
			// 16, "abc" is refused and "abcd" accepted.
			if (!(encodedpwd.indexOf("encripted_") >= 0)) {
				if ((encodedpwd.trim().length() < adapterManager.min_passwd_length) || (encodedpwd.trim().length() > adapterManager.max_passwd_length)) {
					throw new OZRepositoryException("password must be larger than " + adapterManager.min_passwd_length + " and smaller than " +  adapterManager.max_passwd_length + " characters");
				}
			}
			
			String encodedPassword = null;
			
			//* already encrypted in the client.
			if (encodedpwd.indexOf("encripted_") >= 0) {
				// A value with the marker counts as encrypted by the client: the text after the
				// first marker is Base64-decoded and stored as is, and anything before the marker
				// is dropped.
				int pos = encodedpwd.indexOf("encripted_");
				String str = encodedpwd.substring(pos+"encripted_".length());
				encodedPassword = new String(Base64.decode(str));
			}
			else { //* encrypt the password in the server.
				// Plain values are encrypted with the adapter's shared crypto, the same call
				// checkUserPwd makes, so a later login compares values produced the same way.
				encodedPassword = OZRDBRepositoryAdapter.crypto.encrypt(encodedpwd);
			}
			
			//* check permission for group user.
			requireGroupPermission(userInf, stmt,
					"To modify group user must have GROUPADMIN or ADMIN permission to group", 
					dbHelper.getUserIds(stmt, userInf.toString())[2], name); 
					
			//* update user info.
			query = "UPDATE oz_user " +
					"   SET passwd = '"+dbHelper.escape(encodedPassword)+"' "+
					", update_time =  "+dbHelper.toSqlDate(new Date())+
					" WHERE id = "+target_id;
			// The permission check runs before this update, so a refused caller changes nothing.
			dbHelper.executeUpdate(stmt, query);					

			//* insert a new auditlog.
            int op_role = dbHelper.getUserIds(stmt, userInf.toString())[2];
            
            // Category 13 audit row naming the target, written only when the caller holds the
            // administrator role.
            if (op_role == 1048576) {
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
	            ","+13+",'"+dbHelper.escape(name)+"','"+dbHelper.escape(ip)+"','"+
	            dbHelper.escape(userInf.toString())+"')";
	            dbHelper.executeUpdate(stmt, audit_query);
	        }
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_UPDATEPWD, e.getMessage());
		}
		finally {
	        try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
		// Success is signalled only by returning; every failure path throws instead of returning
		// false.
		return true;
	
	}


	/**
	 * Modify the description of the user and returns boolean.
	 * @param userInf user information
	 * @param name user name
	 * @param sDesc new user description
	 * @return boolean
	 **/

	public boolean modifyUserDesc(Object userInf,
			String name, String sDesc) throws OZRepositoryException {

		
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_CHANG_DESC, "User must have WRITE permission");
		}

		String             query   = null;
		OZConnection          conn    = null;
		Statement          stmt    = null;

		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			// The update below is keyed by this id, not by name.
			int user_id = dbHelper.getUserIds(stmt, name)[0];
			
			//* check permission for group user.
			requireGroupPermission(userInf, stmt,
					"To modify group user must have GROUPADMIN or ADMIN permission to group", 
					dbHelper.getUserIds(stmt, userInf.toString())[2], name); 
			
			//* update user info.
			query = " update oz_user set description = '"+dbHelper.escape(sDesc)+"' "+
					", update_time =  "+dbHelper.toSqlDate(new Date())+
					" where id = "+user_id;
	        // No audit row is written for a description change, unlike the other writing methods.
	        dbHelper.executeUpdate(stmt, query);
		} 
		catch (Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
				OZErrorCode.MNGR_REPOSITORY_USER_CHANG_DESC, e.getMessage());
		} 
		finally {
			try {
				if (stmt != null) stmt.close();
			} 
			catch (Exception ee) {;} 
			stmt = null; 
			dbHelper.releaseConnection(conn);
		}
		return true;

	}
	
	/**
	 * Deletes a user row, then clears references to its id in the order permissions, group
	 * memberships, item, category and group references, and finally writes an audit row for
	 * administrator callers.
	 */
	public boolean removeUser(Object userInf, String name, String ip)
			throws OZRepositoryException {
		OZConnection          conn            = null;
		Statement		   stmt            = null;
		ResultSet          rs              = null;
		try {
			String query;
			conn   = dbHelper.getConnection();
			stmt   = conn.createStatement();
			
			//* operation id 
			int[] op_ids      = dbHelper.getUserIds(stmt, userInf.toString());
	        int op_user_id    = op_ids[0];
			int op_role = op_ids[2];
			
			//* get user information.
			String target_name  = name;
			int[]  target_ids   = dbHelper.getUserIds(stmt, target_name);
			int    user_id   = target_ids[0]; 			
			
			// Accounts holding the administrator role cannot be deleted; the check reads the role
			// element of the target's ids.
			if (target_ids[2] == 1048576) {
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_DELETE, "deleting 'admin' account is not allowed");
			}
			// A caller cannot delete its own account; the comparison is by id.
			if (op_user_id == user_id) {
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_DELETE, "deleting self account is not allowed.");
			}
			
			//* check permission for group user.
			requireGroupPermission(userInf, stmt,
					"To delete group user must have GROUPADMIN or ADMIN permission to group", 
					dbHelper.getUserIds(stmt, userInf.toString())[2], target_name); 

			//* delete user.
			int user_count = dbHelper.deleteRowById(stmt, "oz_user", ""+user_id);
			
			// Zero deleted rows means no row had that id, and throwing here skips all of the
			// clean-up below.
			if (user_count == 0) {
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_DELETE, OZErrorCode.makeMsgCannotFindAhasB("a user", "an id", ""+user_id));
			}
			
			//* delete the user from perm_item and perm_category tables.
			String[] permission_tables     = {"oz_perm_item", "oz_perm_category"};
			// Permission rows for this id are removed from both per-object permission tables.
			int    permission_cleared = user_count + dbHelper.deleteRowsInTables(stmt, permission_tables, ""+user_id);
			
			//* delete the user information from perm_user and perm_group tables.
			String[] group_user_tables = {"oz_perm_user", "oz_perm_group"};
			int    group_user_cleard = permission_cleared + dbHelper.deleteRowsInTablesByIds(stmt, group_user_tables, ""+user_id, ""+user_id);

			//* update checkout user information and modified user information.
			String[] reference_tables  = {"oz_item", "oz_category", "oz_group"};
			// Item, category and group rows are kept; clearRefsInTables is given the id so their
			// references to the deleted user can be cleared.
			int             update_count = group_user_cleard + dbHelper.clearRefsInTables(stmt, reference_tables, ""+user_id);

			//* save an history information in case by manager.
            if (op_role == 1048576) {
	            // Category 10 audit row naming the deleted user.
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
	            						 ","+10+",'"+dbHelper.escape(target_name)+"','"
	            						 +dbHelper.escape(ip)+"','"+
	            						 dbHelper.escape(userInf.toString())+"')";
	
	            dbHelper.executeUpdate(stmt, audit_query);
            }
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_DELETE, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
		return true;
	}
	
	
	/**
	 * Looks up one user by the name column and maps the row to OZUserInfoImpl; the guest name is
	 * answered by RdbQueryHelper without touching the database.
	 */
	public IOZUserInfo getUserInfo(Object userInf,
				String nameOrId) throws OZRepositoryException {
		Statement 			stmt 	= null;
		String 				query 	= null;
		OZConnection			conn 	= null;
		ResultSet 			rs 		= null;

		if (RdbQueryHelper.isGuest(nameOrId)) {
			return RdbQueryHelper.createGuestUserInfo();
		}
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();

			// Joined with oz_group on p_id so the group's full path and name come back as gpath
			// and gname; a user whose p_id matches no group is not found. With several matches,
			// the row with the oldest update_time is used.
			query = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group " +
					" where oz_user.name = '"+dbHelper.escape(nameOrId)+"' and " +
					" oz_group.id = oz_user.p_id " +
					" order by oz_user.update_time";

			log.debug(query);
			rs = stmt.executeQuery(query);
			
			OZUserInfoImpl ui = new OZUserInfoImpl();
			
			if (rs.next()) {
				// Both the user ID and the user name are filled from the name column.
				ui.setUserID(rs.getString("name"));
				ui.setUserName(rs.getString("name"));

				ui.setDesc(rs.getString("description"));
				ui.setGroupID(rs.getString("gpath"));
				ui.setGroupName(rs.getString("gname"));
				// getTimestamp gives null for an SQL NULL, so a user without last_login_time or
				// update_time makes this method throw.
				ui.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ui.setLoggedin(rs.getInt("is_logged_in") == 1);
				ui.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ui.setLoginIP(rs.getString("login_ip"));
				ui.setPassword(rs.getString("passwd"));
				ui.setSessionID(rs.getString("user_session"));
				ui.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				// A NULL allow_ip is reported as an empty string.
				ui.setAllowip(rs.getString("allow_ip") == null ? "" : rs.getString("allow_ip"));
			} else {
				// Thrown inside the try, so the catch below rewraps it with the same code.
				throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_EXIST_NAME,
					nameOrId + " is not exist");
			}
			return ui;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_EXIST_NAME, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);			

		}	

	
	}
			
	
	
	/**
	 * 사용자를 검증한다.
	 */
	public boolean checkUserPwd(Object userInf, String userId,
			String pwd) throws OZRepositoryException {
		// The guest passes without a password only while RDB guest access is enabled; otherwise it
		// is checked against the table like any other name.
		if (RdbQueryHelper.isGuest(userId) && OZRDBRepositoryAdapter.isRDBGuestAccess()) {
			return true;
		}
		OZConnection		conn = null;
		Statement		stmt = null;
		String	  		querySt = null;
			
		ResultSet		rs = null;

		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();

			// The password is encrypted here and compared with the stored passwd, so a match needs
			// the stored value to equal the encrypt output for pwd, which is what changePassword
			// stores for plain passwords.
			querySt = "select id from oz_user WHERE name = '" +
					  dbHelper.escape(userId)+"' AND passwd = '"+
					  dbHelper.escape(OZRDBRepositoryAdapter.crypto.encrypt(pwd))+"'";
			rs = stmt.executeQuery(querySt);

			if (rs.next()) { //* login success.
				return true;
			} //* login fail : no record returned.
			else {
				log.error("fail to check passwd.");
			} 
			// A wrong password or unknown name returns false; only database or encryption errors
			// throw.
			return false;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_CHECK_PWD, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
	}
	
	public boolean logoutUser(Object userInf, String name, String ip) throws OZRepositoryException {
		// No row is touched for the guest, so logging it out always succeeds.
		if (RdbQueryHelper.isGuest(name)) {
			return true;
		}
		OZConnection		conn = null;
		Statement		stmt = null;
		
		try {
			String query;
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			//* update oz_user info.
			query = "UPDATE oz_user " +
					"   SET user_session = 0, " +
					"       is_logged_in = 0, " +
					"       login_ip = '' "      +
					"WHERE name = '"+dbHelper.escape(name)+"'";
		    // Clears session, logged-in flag and login IP by name; the returned row count is not
		    // checked.
		    dbHelper.executeUpdate(stmt, query);
            
			//* insert a new auditlog.
            int op_role = dbHelper.getUserIds(stmt, userInf.toString())[2];
            // Category 2 audit row naming the logged-out user; the caller in userInf can differ
            // from that user.
            if (op_role == 1048576) {
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
	            						","+2+",'"+dbHelper.escape(name)+"','"+
	            						dbHelper.escape(ip)+"','"+dbHelper.escape(userInf.toString())+"')";
	            dbHelper.executeUpdate(stmt, audit_query);
            }
            
            return true;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_LOGOUT, e.getMessage());
		}
		finally {
			try {
				if (stmt != null) stmt.close();
					stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
	}
	
	/**
	 * Marks a user as logged in by name, setting session, flag, IP and last login time; it takes
	 * no caller and writes no audit row.
	 */
	public boolean loginUser(String userName, String sessionID, String userIP)
	throws OZRepositoryException {
		
		if (RdbQueryHelper.isGuest(userName)) {
			return true;
		}
		OZConnection		conn    = null;
		Statement		stmt    = null;
		
		try {
			String query;
			conn  = dbHelper.getConnection();
			stmt  = conn.createStatement();
			
			// The session id is inlined through toNumericLiteral, so a non-numeric sessionID
			// throws before the update runs and is reported with the login error code.
			query = "UPDATE oz_user " +
					"   SET user_session = "+toNumericLiteral(sessionID)+", " +
					"       is_logged_in = 1, "  +
					"       login_ip = '"+dbHelper.escape(userIP)+"', "  +
					"       last_login_time = "+dbHelper.toSqlDate(new Date())+
					" WHERE name = '"+dbHelper.escape(userName)+"'";
			dbHelper.executeUpdate(stmt, query);
            
            return true;			

		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_LOGIN, e.getMessage());
		}
		finally {
			try {
				if (stmt != null) stmt.close();
					stmt = null;
			}
			catch (Exception ee) {;}

			dbHelper.releaseConnection(conn);
		}
	}
	
	public IOZUserInfoList getUserInfoList(Object userInf) throws OZRepositoryException {
		OZUserInfoListImpl uihList = new OZUserInfoListImpl();
		Statement 			stmt 	= null;
		String 				query 	= null;
		OZConnection			conn 	= null;
		ResultSet 			rs 		= null;
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();

			// Rows with id -1 are excluded, users whose p_id matches no group drop out of the
			// join, and the list is ordered by update_time.
			query = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group " +
					" where oz_user.id <> -1 and " +
					" oz_group.id = oz_user.p_id " +
					" order by oz_user.update_time";

            log.debug(query);
			rs = stmt.executeQuery(query);
			
			while (rs.next()) {
				OZUserInfoImpl ui = new OZUserInfoImpl();
				
				String userName = rs.getString("name");
				ui.setUserID(userName);
				ui.setUserName(userName);
				ui.setDesc(rs.getString("description"));
				ui.setGroupID(rs.getString("gpath"));
				ui.setGroupName(rs.getString("gname"));
				ui.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ui.setLoggedin(rs.getInt("is_logged_in") == 1);
				ui.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ui.setLoginIP(rs.getString("login_ip"));
				ui.setPassword(rs.getString("passwd"));
				ui.setSessionID(rs.getString("user_session"));
				ui.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				ui.setAllowip(rs.getString("allow_ip"));
				// The second call overrides the first, so a NULL allow_ip ends up as an empty
				// string.
				ui.setAllowip(rs.getString("allow_ip") == null ? "" : rs.getString("allow_ip"));
				uihList.addUserInfo(ui);
			}
			
			// A guest caller also gets a guest entry, appended after the table rows.
			if (RdbQueryHelper.isGuest(userInf.toString())) {
				uihList.addUserInfo(RdbQueryHelper.createGuestUserInfo());
			}
			
			return uihList;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_LIST_IN_GROUP, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);			

		}		
	}	
	
	
	public boolean isCheckAdmin(Object userInf, String userName)
			throws OZRepositoryException {
		// The guest is never an administrator, and no query is made for it.
		if (RdbQueryHelper.isGuest(userName)) {
			return false;
		}
		OZConnection		conn 	= null;
		Statement		stmt 	= null;
		String	  		querySt = "";
		ResultSet		rs 		= null;
	    
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
	
			// Administrator status comes from admin_id, the column grantAdmin and revokeAdmin set.
			querySt = "select admin_id from oz_user WHERE name = '" +
					  dbHelper.escape(userName)+"'";
			rs      = stmt.executeQuery(querySt);
			int adminId = -1;
			
			if (rs.next()) {
				adminId = rs.getInt(1);
			} else {
				// An unknown name throws with the password-check code, and the catch below rewraps
				// it with the generic user code.
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_CHECK_PWD,
						"fail to check passwd.");
			}
			
			if (1048576 == adminId) {
				return true;
			} else {
				return false;
			}
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
	}
	
	/**
	 * True only when the adapter-wide static flag is set and the adapter holds an external login
	 * object; no database access.
	 */
	public boolean isExternalLoginActive()
		throws OZRepositoryException {
		
		if(OZRDBRepositoryAdapter._externalLoginActive && adapter.getExternalLogin() != null) {
		  return true;
		}
	
	  return false;
	}
	
	/**
	 * Throws unless the operator has the administrator role or is the group admin of the target
	 * user's group or of a group above it.
	 */
	private void requireGroupPermission(Object userInf, Statement stmt, String exception_message, int operatorRole, String target) throws OZRepositoryException {
		boolean ok = false;
		// For other roles both tests must pass; && skips the tree query when the caller owns no
		// group. The tree check receives the caller's id and element 1 of the target's ids.
		if (operatorRole != 1048576) {
			ok = isGroupAdmin(stmt, userInf.toString())
				&& adapter.dbtree.isGroupTreeAdmin(stmt, dbHelper.getUserIds(stmt, userInf.toString())[0], dbHelper.getUserIds(stmt, target)[1]);
		}
		else {
			ok = true;
		}
		
		if (!ok) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_DELETE, exception_message);
		}
	}
	
	/**
	 * Returns the given value as a plain SQL numeric literal.
	 */
	private static String toNumericLiteral(String value) {
		// Only numeric text parses, so the result can be inlined into SQL unquoted: " 42 " gives
		// "42" and "1e3" gives "1000", while "abc" throws NumberFormatException and null fails in
		// trim.
		return new java.math.BigDecimal(value.trim()).toPlainString();
	}
	
	/**
	 * whether the user with the given name is the admin of a group.
	 */
	private boolean isGroupAdmin(Statement stmt, String userName) throws OZRepositoryException {
		try {
			// Runs on the caller's statement, so it shares that connection. A user counts as group
			// admin when at least one oz_group row has its id in u_id and its own oz_user row
			// exists.
			int user_id = dbHelper.getUserIds(stmt, userName)[0];
			
			String              check_query = "SELECT * FROM oz_user, oz_group WHERE " +
					 							" oz_user.id  = "+user_id+" and " +
					 							"oz_group.u_id = "+user_id;
			Vector<Object>           rows  = dbHelper.queryList(stmt, check_query);
			
			if (rows.size() > 0) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			String exception_message = "fail to check if the user is group admin: ";
			
			// Only non-repository exceptions are logged here; all are rethrown with the prefix
			// added to their message.
			if (!(e instanceof OZRepositoryException)) log.error(exception_message, e);
			throw new OZRepositoryException(
				OZErrorCode.MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN, exception_message + e.getMessage());
		}				
	}
	
	
	/**
	 * get a list of user information that belong to the group,
	 * including its sub groups if b_recursive is set.
	 */
	public IOZUserInfoList getUserInfoListByGroup(Object userInf, String c_group_name, boolean b_recursive)
			throws OZRepositoryException {
		OZUserInfoListImpl uihList = new OZUserInfoListImpl();
		Statement 			stmt 	= null;
		String 				query 	= null;
		OZConnection			conn 	= null;
		Vector<Object>            collected  = null;
		ResultSet 			rs 		= null;
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			//* get the ids that belong to the group.
			int parent_id = dbHelper.getIdsByPath(stmt, c_group_name, "oz_group")[0];
			String    idCondition = null;
			// Without recursion only the named group's id is used; with it the id seeds a list
			// that dbtree expands through getDescendantIds over oz_group.
			if (!b_recursive) {
				collected  = new Vector<Object>();
				collected.add(new Integer(parent_id));
			}
			else {
				Vector<Object> ids = new Vector<Object>();
				ids.addElement(new Integer(parent_id));
				collected = adapter.dbtree.getDescendantIds(stmt, "oz_group", ids);
			}
			// makeIdCondition turns the collected ids into a condition on oz_group.id, which is
			// appended to the join after "and".
			idCondition = dbHelper.makeIdCondition(collected, "oz_group.id");
			
			query = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group " +
					" where oz_user.id <> -1 and " +
					" oz_group.id = oz_user.p_id " +
					" and " +
					idCondition +
					" order by oz_user.update_time";

			log.debug(query);
			rs = stmt.executeQuery(query);
			
			while (rs.next()) {
				OZUserInfoImpl ui = new OZUserInfoImpl();
				
				String userName = rs.getString("name");
				ui.setUserID(userName);
				ui.setUserName(userName);
				ui.setDesc(rs.getString("description"));
				ui.setGroupID(rs.getString("gpath"));
				ui.setGroupName(rs.getString("gname"));
				ui.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ui.setLoggedin(rs.getInt("is_logged_in") == 1);
				ui.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ui.setLoginIP(rs.getString("login_ip"));
				ui.setPassword(rs.getString("passwd"));
				ui.setSessionID(rs.getString("user_session"));
				ui.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				// allow_ip is passed through as read, so a NULL stays null here, and no guest
				// entry is added.
				ui.setAllowip(rs.getString("allow_ip"));
				uihList.addUserInfo(ui);
			}
			
			return uihList;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_LIST_IN_GROUP, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);			

		}		
	}
	
	
	
	public boolean setAllowedIp(Object userInf, String userName,
			String allowIP, String ip) throws OZRepositoryException {
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_CHANG_IP, "User must have WRITE permission");
		}
		
		OZConnection              conn   = null;
		Statement              stmt   = null;
		String                 query  = "";
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			//* get a user id info.
			int user_id = dbHelper.getUserIds(stmt, userName)[0];

	        //* check permission for group admin.
			requireGroupPermission(userInf, stmt,"User must have WRITE permission", dbHelper.getUserIds(stmt, userInf.toString())[2], userName); 
	        
        	//* save the ip info. to db.
			query = " update oz_user set allow_ip = '"+dbHelper.escape(allowIP)+"' " +
					", update_time =  "+dbHelper.toSqlDate(new Date())+
					" where id = "+user_id;
	        // Like the description update, this one is keyed by the id resolved above.
	        dbHelper.executeUpdate(stmt, query);
	        
	        
        	//* save an audit log information if needed.
            int op_role = dbHelper.getUserIds(stmt, userInf.toString())[2];
            

            // Category 29 audit row naming the target user.
            if (op_role == 1048576) { //* operator is admin
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
	            						","+29+",'"+dbHelper.escape(userName)+"','"
	            						+dbHelper.escape(ip)+"','"+dbHelper.escape(userInf.toString())+"')";
	
	            dbHelper.executeUpdate(stmt, audit_query);
            }
	        
        	return true;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			
			log.error(e.getMessage(), e);
			// The original message is only logged; the caller receives this fixed text.
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_CHANG_IP,
					"Fail to change allowed IP.");
		}
		finally {
			try {
				if (stmt != null) stmt.close();
					stmt = null;
			}
			catch (Exception ee) {;}

			dbHelper.releaseConnection(conn);
		}		
}
	
	
	public boolean grantAdmin(Object userInf, String userName, String ip) throws OZRepositoryException {
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_ADD_ADMIN, "User must have WRITE permission");
		}
		
		OZConnection              conn   = null;
		Statement              stmt   = null;
		String                 query  = "";
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			//* get a user id info.
			int op_role   = dbHelper.getUserIds(stmt, userInf.toString())[2];
			int user_id = dbHelper.getUserIds(stmt, userName)[0];
			
			// Only administrators may grant the role; guests were already refused before the
			// connection was borrowed.
			if (op_role != 1048576) {
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_ADD_ADMIN, "User must have WRITE permission");
			}
			
	        //* give the user the administrator role.
			query = " update oz_user set admin_id = 1048576 , "+
					"update_time =  "+dbHelper.toSqlDate(new Date())+ 
					", description =  " + "'the administrator of OZServer'"+
					" where id = "+user_id;
	        // Granting also overwrites the user's description with a fixed text, which revokeAdmin
	        // empties again.
	        dbHelper.executeUpdate(stmt, query);	
	        
        	//* save an audit log information if needed.

            if (op_role == 1048576) { //* operator is admin
	            // Always true at this point because other roles were rejected above; the row uses
	            // category 27.
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
	            						","+27+",'"+dbHelper.escape(userName)+"','"
	            						+dbHelper.escape(ip)+"','"+dbHelper.escape(userInf.toString())+"')";
	
	            dbHelper.executeUpdate(stmt, audit_query);
            }
	        return true;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_ADD_ADMIN, e.getMessage());
		}
		finally {
			try {
				if (stmt != null) stmt.close();
					stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}		
	}
	
	
	public boolean revokeAdmin(Object userInf, String userName, String ip) throws OZRepositoryException {
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_REMOVE_ADMIN, "User must have WRITE permission");
		}
		
		OZConnection              conn   = null;
		Statement              stmt   = null;
		String                 query  = "";
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			//* get a user id info.
			int op_role    = dbHelper.getUserIds(stmt, userInf.toString())[2];
			int user_id = dbHelper.getUserIds(stmt, userName)[0];
			
			if (op_role != 1048576) {
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_REMOVE_ADMIN, "User must have WRITE permission");
			}
			
			//* take the administrator role from the user.
			query = " update oz_user set admin_id = -1 , "+
					"update_time =  "+dbHelper.toSqlDate(new Date())+ 
					", description =  " + "''"+
					" where id = "+user_id;
	        // Resets admin_id to -1 and empties the description, whatever it held before.
	        dbHelper.executeUpdate(stmt, query);
	
	        
        	//* save an audit log information if needed.

            if (op_role == 1048576) { //* operator is admin
	            // Category 28 audit row; always written, since non-administrators were rejected
	            // above.
	            String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
	            						","+28+",'"+dbHelper.escape(userName)+"','"
	            						+dbHelper.escape(ip)+"','"+dbHelper.escape(userInf.toString())+"')";
	
	            dbHelper.executeUpdate(stmt, audit_query);
            }
              
	        return true;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_REMOVE_ADMIN, e.getMessage());
		}
		finally {
			try {
				if (stmt != null) stmt.close();
					stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}		
}
	
	
	/**
	 * Counts users whose admin_id holds the administrator role. Guests and other non-administrator
	 * callers are refused, both with the remove-admin code. The result is 0 when the count query
	 * returns no row.
	 */
	public int countAdmins(Object userInf)
			throws OZRepositoryException {
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_REMOVE_ADMIN, "User must have WRITE permission");
		}
		
		int admin_count = 0;
		OZConnection              conn   = null;
		Statement              stmt   = null;
		String                 query  = "";
		ResultSet              rs     = null;
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			
			//* get a user id info.
			int op_role = dbHelper.getUserIds(stmt, userInf.toString())[2];
			
			if (op_role != 1048576) {
				throw new OZRepositoryException(
						OZErrorCode.MNGR_REPOSITORY_USER_REMOVE_ADMIN, "User must have WRITE permission");
			}
			
			//* count the admin users.
			query = " SELECT count(*) FROM oz_user WHERE admin_id = 1048576";
	        rs = stmt.executeQuery(query);
	        
	        if (rs.next()) {
	        	admin_count = rs.getInt(1);
	        }
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_REMOVE_ADMIN, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}		
		return admin_count;
}

	
	
	@Override
	public String modifyUserName(Object userInf, String name,
			String newName) throws OZRepositoryException {
		// Delegates with an empty IP, so any audit row written records an empty ip column.
		return renameUser(userInf, name, newName, "");
	}
	@Override
	public boolean modifyUserPwd(Object userInf, String userId, String pwd, String encodedpwd)
			throws OZRepositoryException {
		// Same delegation with an empty IP; pwd is passed on but not read there.
		return changePassword(userInf, userId, pwd, encodedpwd, "");
	}
	@Override
	public boolean deleteUser(Object userInf, String userId)
			throws OZRepositoryException {
		// Same delegation with an empty IP for the audit row.
		return removeUser(userInf, userId, "");
	}
	
	/**
	 * Parses the begin and end day strings of getUserHistory in year-month-day form.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public IOZUserHistoryInfoList getUserHistory(Object userInfo, String userid,
			String begindate, String enddate, String action, String ip)
			throws OZRepositoryException {
		OZUserHistoryInfoListImpl uhList = new OZUserHistoryInfoListImpl();
		Statement 			stmt 	= null;
		String                 query      = "";
		ResultSet              rs     = null;
		OZConnection				conn = null;
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();

			StringBuffer buffer = new StringBuffer();
			buffer.append("select * from oz_user_history ");
			
			// havewhere stays true until the first condition is written, so that condition starts
			// with "where" and later ones with "and". With an empty userid, action "2" and an ip,
			// the text becomes " where  task_category =2 and  ip ='…'".
			boolean havewhere = true;
			if (!StringUtil.isEmpty(userid)) {
				havewhere=false;
				buffer.append(" where user_id ='" + dbHelper.escape(userid) + "'");
			}
			if (!StringUtil.isEmpty(action)) {
				buffer.append(havewhere ? " where " : " and ");
				buffer.append(" task_category =" + toNumericLiteral(action));
				havewhere=false;
			}
			if (!StringUtil.isEmpty(ip)) {
				buffer.append(havewhere ? " where " : " and ");
				buffer.append(" ip ='" + dbHelper.escape(ip) + "'");
				havewhere=false;
			}
			// The date range applies only when both ends are given and covers the begin day
			// through 23:59:59 of the end day; a malformed day throws ParseException, reported
			// with the history error code.
			if (!StringUtil.isEmpty(begindate)&&!StringUtil.isEmpty(enddate)) {
				buffer.append(havewhere ? " where " : " and ");
				buffer.append("(" + " create_date >=" + dbHelper.toSqlDate(dateFormat.parse(begindate)));
				buffer.append(" and create_date <=" + dbHelper.toSqlDateTime(dateFormat.parse(enddate), "23","59","59"));
				buffer.append(" )");
			}
				
			// Newest entries first.
			buffer.append(" order by create_date desc");
			log.debug(buffer);
			rs = stmt.executeQuery(buffer.toString());
			
			while(rs.next()) {
				OZUserHistoryInfoImpl uhi = new OZUserHistoryInfoImpl();
				// The category is returned as text; it holds the numeric codes written by the
				// audit inserts in this class.
				uhi.setCreateDate(rs.getTimestamp("create_date").getTime());
				uhi.setTaskCategory(rs.getString("task_category"));
				uhi.setTaskContent(rs.getString("task_content"));
				uhi.setIp(rs.getString("ip"));
				uhi.setUserid(rs.getString("user_id"));
				uhList.addUserHistoryInf(uhi);
			}
			
			return uhList;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_HISTORY_LIST, e.getMessage());
		}
		finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);			
		}		
	}

	/**
	 * get a list of admin users.
	 */
	public IOZUserInfoList getAdminUserInfoList(Object userInf)
	throws OZRepositoryException {
		OZUserInfoListImpl uihList = new OZUserInfoListImpl();
		Statement 			stmt 	= null;
		String 				query 	= null;
		OZConnection			conn 	= null;
		ResultSet 			rs 		= null;
		
		try {
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();

			// Same join as getUserInfoList, limited to admin_id holding the administrator role and
			// ordered by name.
			query = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group " +
					" where oz_user.id <> -1 and " +
					" oz_group.id = oz_user.p_id " +
					" and admin_id =1048576" +
					" order by oz_user.name ASC";

			log.debug(query);
			rs = stmt.executeQuery(query);
			
			while (rs.next()) {
				OZUserInfoImpl ui = new OZUserInfoImpl();
				
				String userName = rs.getString("name");
				ui.setUserID(userName);
				ui.setUserName(userName);
				ui.setDesc(rs.getString("description"));
				ui.setGroupID(rs.getString("gpath"));
				ui.setGroupName(rs.getString("gname"));
				ui.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ui.setLoggedin(rs.getInt("is_logged_in") == 1);
				ui.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ui.setLoginIP(rs.getString("login_ip"));
				ui.setPassword(rs.getString("passwd"));
				ui.setSessionID(rs.getString("user_session"));
				ui.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				ui.setAllowip(rs.getString("allow_ip"));
				ui.setAllowip(rs.getString("allow_ip") == null ? "" : rs.getString("allow_ip"));
				uihList.addUserInfo(ui);
			}
			
			// A guest caller also gets a guest entry after the administrators.
			if (RdbQueryHelper.isGuest(userInf.toString())) {
				uihList.addUserInfo(RdbQueryHelper.createGuestUserInfo());
			}
			return uihList;
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER, e.getMessage());
		} finally {
			try {
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
					rs = null; stmt = null;
			}
			catch (Exception ee) {;}
			dbHelper.releaseConnection(conn);
		}
	}

	/**
	 * Always throws, because createUserWithDescription is not supported here.
	 */
	public String createUser(Object userInf, String name, String passwd, String description)
			throws OZRepositoryException {
		return createUserWithDescription(userInf, name, passwd, description, "");
	}
	
	/**
	 * Writes a category 1 audit row for an administrator caller, with the caller's name in both
	 * the user and operator columns; guests and other roles write nothing.
	 */
	public void recordUserHistory(Object userInf, String ip)
			throws OZRepositoryException {
		if (RdbQueryHelper.isGuest(userInf.toString())) {
			return;
		}
		
		Statement stmt 				= null;
		OZConnection    conn    		= null;
		
		
		try {
			conn  = dbHelper.getConnection();
			stmt  = conn.createStatement();
			
			int op_role = dbHelper.getUserIds(stmt, userInf.toString())[2];
			if (op_role == 1048576) { //* for admin only.
				String audit_query = "INSERT INTO oz_user_history VALUES("+dbHelper.toSqlDate(new Date())+
									","+1+",'"+dbHelper.escape(userInf.toString())+"','"+dbHelper.escape(ip)+"','"+
									dbHelper.escape(userInf.toString())+"')";	
	            dbHelper.executeUpdate(stmt, audit_query);			
			}
		}
		catch(Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(
					OZErrorCode.MNGR_REPOSITORY_USER_LOGIN, e.getMessage());
		}
		finally {
			try {
				if (stmt != null) stmt.close();
					stmt = null;
			}
			catch (Exception ee) {;}

			dbHelper.releaseConnection(conn);
		}
	}

}
