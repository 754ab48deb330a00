/*
 * Manages groups and users stored in relational tables by building SQL strings and running them
 * through the query helper taken from the adapter, with the tree helper adapter.dbtree maintaining
 * parent links and descendant lists. Most public methods follow one path: open a connection and
 * statements, resolve the caller with getUserIds and the target paths with getIdsByPath, check
 * permission, run the queries, and for some callers add a row to oz_user_history. On any exception
 * they roll the connection back, rethrow as OZRepositoryException, close statements quietly and
 * release the connection in finally. The remark-less methods at the end pass an empty remark to
 * their remark-taking counterparts.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.IOZGroupUserAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.util.file.FilePathUtil;

/**
 * RDB 저장소의 그룹/사용자 관리 기능을 구현한다.
 */
public class RDBGroupUserRepository implements IOZGroupUserAdapter{
	/**
	 * Owner of the query helper, the tree helper, path building, name sanity checks and the
	 * external-login hooks used throughout this class.
	 */
	private OZRDBRepositoryAdapter adapter = null;
	/**
	 * Supplies min_passwd_length and enable_login_when_user_create to insertUser; stays null when
	 * the factory call in the constructor throws, because that exception is swallowed.
	 */
	private OZRepositoryAdapterManager adapterManager = null;
	public OZLog log = null;
	
	/**
	 * All SQL in this class runs through this helper, copied from the adapter once at
	 * construction.
	 */
	RdbQueryHelper database = null;
	
	public RDBGroupUserRepository(OZRDBRepositoryAdapter adapter, OZLog log) {
		this.adapter = adapter;
		this.log = log;
		
		// Captures the adapter's current db reference; later changes to adapter.db are not seen by
		// this object.
		this.database = this.adapter.db;
		
		// Any failure to obtain the manager is ignored so that construction always completes.
		try{
			this.adapterManager = OZRepositoryAdapterFactory.getInstance();
		}catch(Exception e){
		}
	}

	/**
	 * Returns a fixed access-type value that depends on no state.
	 */
	public int getAccessTypeGroup() {
		return 131071;
	}
	
	/**
	 * get the OZ RDB Repository Adapter
	 * @return the OZ RDB Repository Adapter
	 */
	public IOZRepository getOZRepository() throws OZRepositoryException {
		return this.adapter;
	}

	/**
	 * 그룹을 생성한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param groupName 그룹 이름
	 * @param parentgroup 상위 그룹 경로
	 * @param desc 그룹 설명
	 * @param remark 이력 비고
	 * @return String 생성된 그룹의 전체 경로
	 */
	public String insertGroup(Object caller, String groupName, String parentgroup, String desc, String remark) throws OZRepositoryException
	{
		OZConnection con = null;
		Statement stmt = null;
		ResultSet rs = null;
	
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			// getUserIds returns an id array: element 0 is used as the user's id, element 1 as its
			// group id (see moveUser) and element 2 as an access value compared with 1048576.
			int[] caller_info = this.database.getUserIds(stmt, caller.toString());
			int caller_id = caller_info[0];
			int caller_access = caller_info[2];
			
			boolean isOK = false;
			// Callers whose access value is not 1048576 must admin at least one group and pass
			// isGroupTreeAdmin for the parent group; && short-circuits, so the tree check runs
			// only when the first test passes.
			if(caller_access != 1048576){
				isOK = this.checkGroupAdmin(stmt, caller.toString()) && this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_id, this.database.getIdsByPath(stmt, parentgroup, "oz_group")[0]);
			}else{
				isOK = true;
			}
			if(!isOK) throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To create group user must have GROUPADMIN or ADMIN permission to group");
			
			// The name is trimmed and validated before it is used in the duplicate lookup and the
			// insert.
			groupName = this.adapter.trimAndSanityCheck(groupName, "can't create group", "group");
			
			int cid = this.database.getIdsByPath(stmt, parentgroup, "oz_group")[0];
			
			// Names are unique only among siblings: creating "x" under /a and under /b both
			// succeed, while a second "x" under /a is rejected here.
			String query = "SELECT id FROM oz_group WHERE p_id = " + cid + " and name = '" + this.database.escape(groupName) + "'";
			rs = this.database.executeQuery(stmt, query);
			if(rs.next()){
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_CREATE, "group has name '" + groupName + "' already exists.");					
			}
			
			// insertNode returns the new group's id, which is then used to read back its stored
			// full path.
			int p_id = this.adapter.dbtree.insertNode(stmt, "oz_group", "group", cid, groupName, desc);
			
			// Element 0 of getPathAndName is the full path; element 1 is the name, as the
			// group-info readers below use it.
			String fullpath = this.database.getPathAndName(stmt, p_id, "oz_group")[0];
	
			if(isOK){
				String shortfullname = this.database.escape(fullpath);
				String shortremark = this.database.escape(remark);
				// History rows are positional: time, action code (5 here), target text, remark,
				// caller name.
				query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 5
					 + ",'" + shortfullname + "','" + shortremark + "','"
					 + this.database.escape(caller.toString()) + "')";
				this.database.executeUpdate(stmt, query);
			}
			
			return fullpath;
		}catch(Exception e){
			// Every failure, including the permission and duplicate checks, is rolled back and
			// rewrapped with the create code; only the original message is carried over.
			if (con != null) con.rollback();
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_CREATE, e.getMessage());
		}finally{
			// Close failures are swallowed so that releaseConnection below still runs.
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;	stmt = null;
			}catch(Exception e){
			}
    		this.database.releaseConnection(con);
		}
	}

	/**
	 * 그룹의 이름을 변경하고, 하위 그룹과 사용자의 경로도 함께 변경한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param oldGroup 변경할 그룹의 경로
	 * @param newGroup 새 그룹 이름
	 * @param remark 이력 비고
	 * @exception OZRepositoryException 
	 * @return String 변경된 그룹의 전체 경로
	 */
	public String renameGroup(Object caller, String oldGroup, String newGroup, String remark) throws OZRepositoryException
	{
		OZConnection con = null;
		Statement stmt = null;
		// A second statement is needed because updates run while a result set from stmt is still
		// being read; executing on stmt itself would close that open result set under JDBC rules.
		Statement stmt2 = null;
		
		String newName = newGroup;
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			stmt2 = con.createStatement();
			
			int[] caller_info = this.database.getUserIds(stmt, caller.toString());
			int caller_id = caller_info[0];
			int caller_access = caller_info[2];
			
			boolean isOK = false;
			// The tree-admin test is made against the group being renamed.
			if(caller_access != 1048576){
				isOK = this.checkGroupAdmin(stmt, caller.toString()) && this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_id, this.database.getIdsByPath(stmt, oldGroup, "oz_group")[0]);
			}else{
				isOK = true;
			}
			if(!isOK) throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To create group user must have GROUPADMIN or ADMIN permission to group");
			
			int cid = this.database.getIdsByPath(stmt, oldGroup, "oz_group")[0];
	
			// Id 0 is refused with a root-group message before any row is read.
			if (cid == 0) {
				throw new OZRepositoryException
					("Illegal operation: Root group could't change name.");
			}
			
			// p_id drives the sibling duplicate check and full_path gives the parent prefix for
			// every rewritten path.
			String query = "SELECT id, p_id, name, full_path FROM oz_group WHERE id = " + cid;
			
			ResultSet rs = this.database.executeQuery(stmt, query);
			
			if(!rs.next()){
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATENAME, "group has id '" + cid + "' not found");
			}
			int id = rs.getInt(1);
			int p_id = rs.getInt(2);
			String oldGroupname = rs.getString(3);
			String old_path = rs.getString(4);
				
			// A single leading slash is stripped, so "/new" and "new" give the same name.
			if (newName.startsWith("/"))  newName = newName.substring(1); // remove starting '/'
			newName = adapter.trimAndSanityCheck(newName, "can't update groupname", "group");
			
			query = "SELECT id FROM oz_group WHERE p_id = " + p_id + " and name = '" + this.database.escape(newName) + "'";
			
			if(this.database.executeQuery(stmt, query).next()){
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATENAME, "group has name '" + newName  + "' already exists.");
			}
			
			// Parent prefix of the old path: "/a/b" gives "/a", and a top-level "/b" gives ""
			// because lastIndexOf returns 0.
			String p_path = old_path.substring(0, old_path.lastIndexOf("/"));
			String finalfullpath = adapter.makeFullPath(p_path, newName);

			// 그룹정보테이블에서 하위그룹을 구해, 하위그룹리스트로 저장한다.
			Vector idlist = new Vector();
			
			// The descendant lookup is seeded with the renamed group; its own row is renamed in
			// the loop only if the returned list includes this seed.
			idlist.addElement(new Integer(cid));
			
			Vector sublist = this.adapter.dbtree.getDescendantIds(stmt, "oz_group", idlist);
			
			for(int i=0; i < sublist.size(); i++){
				query = "SELECT id, name, full_path FROM oz_group WHERE id = " + sublist.elementAt(i);
				
				ResultSet rs1 = this.database.executeQuery(stmt, query);
				if(rs1.next()){
					int id1 = rs1.getInt(1);
					String name1 = rs1.getString(2);
					String full_path1 = rs1.getString(3);					
					// Relative path below the parent prefix. Example with p_path "/a": "/a/b/c/d"
					// becomes "b/c/d", child_path "c/d", new path makeFullPath("/a/new", "c/d").
					full_path1 = full_path1.substring(p_path.length() + 1);
					
					String child_path = full_path1.substring(full_path1.indexOf("/") + 1);
					// For the renamed group itself "/a/b" becomes "b", indexOf returns -1,
					// substring(0) is "b" again, so child_path is set to "" to mark this row.
					if(full_path1.equals(child_path)) child_path = "";
					
					String new_full_path1 = adapter.makeFullPath(p_path + "/" + newName, child_path);
					
					// Only the renamed group's row gets the new name; descendants keep their names
					// and only get a new full_path and update_time.
					if("".equals(child_path)){
						query = "UPDATE oz_group SET " +
							"       name = '" + this.database.escape(newName) + "'," +
							"       full_path   = '" + this.database.escape(new_full_path1) + "'" +
							", update_time =  " + this.database.toSqlDate(new Date()) +
							" WHERE id = " + id1;
					}else{
						query = "UPDATE oz_group SET " +
							"       full_path   = '" + this.database.escape(new_full_path1) + "'" +
							", update_time =  " + this.database.toSqlDate(new Date())+
							" WHERE id = " + id1;
					}
					
					// Runs on stmt2 so the next query on stmt does not interfere with this update.
					this.database.executeUpdate(stmt2, query);
					//관련된 사용자도 찾아 사용자패스를 업데이트한다.
					query = "SELECT id, name, full_path FROM oz_user WHERE p_id = " + sublist.elementAt(i);
					
					ResultSet rs2 = this.database.executeQuery(stmt, query);
					while(rs2.next()){
						int user_id = rs2.getInt(1);
						String user_name = rs2.getString(2);
						String user_path = rs2.getString(3);
						user_path = user_path.substring(p_path.length() + 1);
						child_path = user_path.substring(user_path.indexOf("/") + 1);
						String new_user_path = adapter.makeFullPath(p_path + "/" + newName, child_path);
						
						query = "UPDATE oz_user SET " +
							"       full_path   = '" + this.database.escape(new_user_path) + "'" +
							" WHERE id = " + user_id;
						
						// Updates go on stmt2 because rs2, opened on stmt, is still being
						// iterated.
						this.database.executeUpdate(stmt2, query);
					}
				}
			}
			
			// History (code 7) is written only for callers with access value 1048576 and records
			// old and new names rather than paths.
			if(caller_access == 1048576){
				String shortstrlog = "Before : " + oldGroupname + ", After : " + newName;
				String shortremark = this.database.escape(remark);
				query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 7
					 + ",'" + this.database.escape(shortstrlog) + "','" + shortremark + "','"
					 + this.database.escape(caller.toString()) + "')";
				this.database.executeUpdate(stmt, query);
			}
	
			return finalfullpath;
		}catch(Exception e){
			if (con != null) con.rollback();
			
			String msg = "fail to update group name: ";
			// OZRepositoryException failures such as the permission or duplicate checks are not
			// logged; other exceptions are logged with their stack before rewrapping.
			if(!(e instanceof OZRepositoryException)) this.log.error(msg, e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATENAME, msg +e.getMessage());
		}finally{
			try{
				if(stmt != null) stmt.close();
				if(stmt2 != null) stmt2.close();
				stmt = null;
				stmt2 = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
	}

	/**
	 * 그룹의 설명을 변경한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param groupName Groupname
	 * @param desc groupDesc
	 * @exception OZRepositoryException
	 * @return boolean
	 */
	public boolean modifyGroupDesc(Object caller, String groupName, String desc) throws OZRepositoryException
	{
		OZConnection con = null;
		Statement stmt = null;
		
		// Guest callers are rejected before any connection is taken.
		if(RdbQueryHelper.isGuest(caller.toString())) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATENAME, "To modify group description, you must have WRITE permission.");
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			
			// Description and update_time change together in one statement keyed by the id
			// resolved from the path.
			String query = " update oz_group set description = '" + this.database.escape(desc) + "' "
				 + ", update_time =  " + this.database.toSqlDate(new Date()) + "  where id = " + gid;
			
			this.database.executeUpdate(stmt, query);
			
		}catch(Exception e){
			// The original exception is logged and only its message is rethrown, without an error
			// code.
			if (con != null) con.rollback();
			log.error(e.getMessage(),e);
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return true;
	}
	
	/**
	 * 그룹과 하위 그룹, 그 안의 사용자 및 관련 권한을 삭제한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param groupName Groupname
	 * @param remark 이력 비고
	 * @exception OZRepositoryException
	 * @return boolean
	 */
	public boolean removeGroup(Object caller, String groupName, String remark) throws OZRepositoryException
	{
		OZConnection con = null;
		Statement stmt = null;
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			int[] caller_info = this.database.getUserIds(stmt, caller.toString());
			int caller_id = caller_info[0];
			int caller_access = caller_info[2];
			
			boolean isOK = false;
			if(caller_access != 1048576){
				// Permission is checked against the group being removed.
				isOK = this.checkGroupAdmin(stmt, caller.toString()) && this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_id, this.database.getIdsByPath(stmt, groupName, "oz_group")[0]);
			}else{
				isOK = true;
			}
			if(!isOK) throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To create group user must have GROUPADMIN or ADMIN permission to group");
			
			int group_cid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
	
			// Id 0 is refused before anything is deleted.
			if(group_cid == 0){
				throw new OZRepositoryException("deleting administrator group is not allowed.");
			}
			if(group_cid == 0){
				throw new OZRepositoryException("deleting root group is not allowed.");
			}
			
			// 그룹정보테이블에서 하위그룹을 구해, 하위그룹리스트로 저장한다.
			Vector idlist = new Vector();
			idlist.addElement(new Integer(group_cid));
			
			// Ids of the subtree under the group; every later delete uses this list.
			Vector sub_group_list = this.adapter.dbtree.getDescendantIds(stmt, "oz_group", idlist);
			
			// An empty descendant list is taken to mean the group does not exist.
			if(sub_group_list.size() == 0){//해당 그룹이 존재하지 않음.
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_DELETE, 
						OZErrorCode.makeMsgCannotFindAhasB("a group", "an id", group_cid+""));
			}
			
			//oz_group 테이블에 해당 그룹삭제
			int total_record_delete = this.adapter.dbtree.deleteNode(stmt, "oz_group", "group", group_cid);
			// Comma-joined group ids for the IN (...) clauses below.
			String group_list = this.database.joinIds(sub_group_list);
			
			// User ids are collected before deletion so they can later be purged from the
			// permission tables.
			Vector user_list = this.database.queryList(stmt, "SELECT distinct id FROM oz_user WHERE p_id IN (" + group_list + ")");
			String user_list_str = "";
			
			if(user_list.size() > 0){
				//sub_group_list 정보로 oz_user 테이블에 해당 사용자정보 삭제
				user_list_str = this.database.joinIds(user_list);
				// The delete is limited both to the collected ids and to the subtree groups.
				total_record_delete += this.database.executeUpdate(stmt, 
						"DELETE FROM oz_user WHERE id IN (" + user_list_str + ") "
						+ " AND p_id IN (" + group_list + ")");
			}

			// 아직 남아 있는 사용자를 빼서, 실제로 삭제된 사용자만 남긴다.
			user_list.removeAll(this.database.queryList(stmt, "SELECT distinct id FROM oz_user WHERE p_id IN (" + group_list + ")"));

			// Ids whose permission rows must go: the deleted users' joined ids, then ", ", then
			// the group ids; with no deleted users only the group ids, which avoids an empty list.
			String executer_list;
			if(user_list.size() > 0){
				executer_list = this.database.joinIds(user_list) + ", " + group_list;
			}else{
				executer_list = group_list;
			}
			
			//oz_perm_item 테이블에서 삭제된 사용자/그룹의 권한 모두 삭제
			String query = "DELETE FROM oz_perm_item  WHERE executer_id IN (" + executer_list + ")";
			
			// Removes item permissions held by any deleted user or group.
			total_record_delete += this.database.executeUpdate(stmt, query);
			
			//oz_perm_category 테이블에서 삭제된 사용자/그룹의 권한 모두 삭제
			query = "DELETE FROM oz_perm_category  WHERE executer_id IN (" + executer_list + ")";
			
			// Removes category permissions held by any deleted user or group.
			total_record_delete += this.database.executeUpdate(stmt, query);

			//oz_perm_user 테이블에서 삭제된 사용자/그룹의 권한 모두 삭제
			if(user_list.size() > 0){
				// Deleted users can appear as object or as executer in oz_perm_user; with no
				// deleted users only the executer clause is used, since user_list_str would be
				// empty.
				query = "DELETE FROM oz_perm_user  WHERE object_id IN (" + user_list_str + ") "
					+ "    OR executer_id IN (" + executer_list + ")";
			}else{
				query = "DELETE FROM oz_perm_user  WHERE executer_id IN (" + executer_list + ")";
			}
			
			total_record_delete += this.database.executeUpdate(stmt, query);
			
			//oz_perm_group 테이블에서 삭제된 사용자/그룹의 권한 모두 삭제
			query = "DELETE FROM oz_perm_group  WHERE object_id IN (" + group_list + ") " +
				"    OR executer_id IN (" + executer_list + ") ";
			
			// Subtree groups are cleared both as permission objects and as executers.
			total_record_delete += this.database.executeUpdate(stmt, query);
			
			// History code 6 records the path the caller passed in, not a resolved path.
			if(caller_access == 1048576){
				String shortfullname = this.database.escape(groupName);
				String shortremark = this.database.escape(remark);
				query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 6
					 + ",'" + shortfullname + "','" + shortremark + "','"
					 + this.database.escape(caller.toString()) + "')";
				this.database.executeUpdate(stmt, query);
			}
		}catch(Exception e){
			if (con != null) con.rollback();
			
			String msg = "fail to delete group: ";
			// Unlike renameGroup, every failure is logged here, including repository exceptions.
			log.error(msg,e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_DELETE, msg + e.getMessage());
		}finally{
			try{
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return true;
	}

	/**
	 * 그룹 안에 사용자를 생성한다.
	 *<br>
	 * @param caller 실행객체가 된다. (사용자를 만드는 객체)
	 * @param userID 사용자ID
	 * @param userPswd 패스워드
	 * @param gID 그룹 경로
	 * @param user_fpath_suffix 사용자 설명
	 * @param remark 이력 비고
	 * @return String 사용자ID
	 */
	public String insertUser(Object caller, String userID, String userPswd, String gID, String user_fpath_suffix, String remark) throws OZRepositoryException
	{
		// With external login active and configured, creation is delegated wholesale and none of
		// the local checks below run.
		if(OZRDBRepositoryAdapter._externalLoginActive && this.adapter.getExternalLogin() != null)
			return this.adapter.getRepositoryExternalLogin().createGroupUser(caller, userID, userPswd, gID, user_fpath_suffix, remark);
			
		// The validated name is what gets stored; the unmodified userID is still used for the
		// guest test and as the return value.
		String name = this.adapter.trimAndSanityCheck(userID, "create user", "user");
		
		// The trimmed password length is compared with the manager minimum: with a minimum of 4, "
		// ab " trims to length 2 and is rejected before any connection is opened.
		if(userPswd.trim().length()< this.adapterManager.min_passwd_length){
			throw new OZRepositoryException("password must be larger than "+ this.adapterManager.min_passwd_length +" characters");
		}else if(RdbQueryHelper.isGuest(userID.toString())){
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_CREATE,"Guest user can not added.");
		}
			
		OZConnection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
	
			int[] caller_info = this.database.getUserIds(stmt, caller.toString());
			int caller_id = caller_info[0];
			int caller_access = caller_info[2];
			
			boolean isOK = false;
			// The tree-admin test targets the group that will receive the user.
			if(caller_access != 1048576){
				isOK = this.checkGroupAdmin(stmt, caller.toString()) && this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_id, this.database.getIdsByPath(stmt, gID, "oz_group")[0]);
			}else{
				isOK = true;
			}
			if(!isOK) throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To create group user must have GROUPADMIN or ADMIN permission to group");
	
			// User names are checked across the whole oz_user table, unlike group names, which are
			// checked only among siblings.
			String query = "SELECT id FROM oz_user WHERE name = '" + this.database.escape(name) + "'";
	
			rs = this.database.executeQuery(stmt, query);
			
			if(rs.next()){
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_EXIST_NAME, "user has name '" + name + "' already exists.");						
			}else{
				rs.close();
			}
	
			int cid = this.database.getIdsByPath(stmt, gID, "oz_group")[0];
			
			String p_path = ""; int base_id = -1;
			// group path 생성
			query = "SELECT * FROM oz_group WHERE id = " + cid;
	
			rs = this.database.executeQuery(stmt, query);
	
			if(rs.next()){
				// This becomes the user's own full path: group path "/a" and name "u" give "/a/u".
				p_path = this.adapter.makeFullPath(rs.getString("full_path"), name);
				rs.close();
			}else{
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_DST_GROUP_NOT_EXISTS, OZErrorCode.makeMsgCannotFindAhasB("group", "an id", cid+""));
			}
			
			int newUserId = 0;
	
			// The path "/guest" gets the fixed id 1048577; any other path gets an id allocated
			// from candidates derived from its escaped text.
			if("/guest".equals(p_path)){
				newUserId = 1048577;
			}else{
				int[] path_result = this.database.makeIdCandidates(this.database.escape(p_path));
				
				newUserId = this.database.allocateId(stmt, "oz_user", path_result);
			}
			
			String encpwd;
			// When the marker "encripted_" occurs, the text after its first occurrence (10
			// characters are skipped) is Base64-decoded and stored without further encryption,
			// e.g. "xencripted_ABCD" decodes "ABCD"; any other input is encrypted by the adapter's
			// crypto.
			if(userPswd.indexOf("encripted_") >= 0){
				String decodePassword = userPswd.substring(userPswd.indexOf("encripted_")+10);
				encpwd = new String(Base64.decode(decodePassword));
			}else{
				encpwd = OZRDBRepositoryAdapter.crypto.encrypt(userPswd);
			}
			
			// VALUES are positional, so their order must match the oz_user columns: id, group id,
			// name, the user's full path, the user_fpath_suffix text, a timestamp, then fixed
			// values, the stored password in the eighth slot, the login-enabled flag in the
			// twelfth and a Date(0) timestamp in the thirteenth.
			query = "INSERT INTO oz_user" + " VALUES(" + newUserId + ", " + cid + ", " +
				"'" + this.database.escape(name) + "'," +
				"'" + this.database.escape(p_path) + "'," +
				"'" + this.database.escape(user_fpath_suffix) + "', " +
				this.database.toSqlDate(new Date()) + ", " +
				"" + 1 + "," +
				"'" + this.database.escape(encpwd) + "'," + // 암호화된 입력
				"-1, " +
				"0,''," +
				(this.adapterManager.enable_login_when_user_create?1:0) + "," +
				this.database.toSqlDate(new Date(0)) + "," +
				"''," +
				"-1)";
	
			this.database.executeUpdate(stmt, query);
	
			// insert log
			if(isOK){
				String sn_user = this.database.escape(name);
				String shortremark = this.database.escape(remark);
				
				query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 9
					 + ",'" + sn_user + "','" + shortremark + "','"
					 + this.database.escape(caller.toString()) + "')";
				
				this.database.executeUpdate(stmt, query);
			}
	
			// if newUserId is guest, change the value of guest_access = false
			if(newUserId == 1048577){
				OZRDBRepositoryAdapter.setRDBGuestAccess(false);
			}
		}catch(Exception e){
			if (con != null) con.rollback();
			log.error(e.getMessage(),e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_CREATE, e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;	stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}

		// Returns the argument as given, not the trimmed name that was stored.
		return userID;
	}

    /**
     * 그룹을 다른 그룹 아래로 옮긴다.
     *<br>
     * @param caller 실행객체가 된다. (그룹을 만드는 객체)
     * @param oldGroup 옮길 그룹의 경로
     * @param newGroup 대상 그룹의 경로
     * @param remark 이력 비고
     * @return boolean
     */
    public boolean moveGroup(Object caller, String oldGroup, String newGroup, String remark) throws OZRepositoryException{
    	
        // An empty or null source path is rejected before any connection is taken.
        if (oldGroup == null || "".equals(oldGroup))
            throw new OZRepositoryException("ERROR : Group ID :" + oldGroup);

        OZConnection con = null;
        Statement stmt = null;
        Statement stmt2 = null;
        ResultSet rs = null;
        
        try{
        	con = this.database.getConnection();
        	stmt = con.createStatement();
        	stmt2 = con.createStatement();
            
            int[] caller_info = this.database.getUserIds(stmt, caller.toString());
            int caller_id = caller_info[0];
            int caller_access = caller_info[2];

            boolean isOK = false;
            if(caller_access != 1048576){
            	// Callers without access value 1048576 must be tree admins of both the moved group
            	// and the target group.
            	isOK = this.checkGroupAdmin(stmt, caller.toString()) && this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_id, this.database.getIdsByPath(stmt, oldGroup, "oz_group")[0])
            		&& this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_id, this.database.getIdsByPath(stmt, newGroup, "oz_group")[0]);
            }else{
            	isOK = true;
            }
            if(!isOK) throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To create group user must have GROUPADMIN or ADMIN permission to group");
       
            int cid = this.database.getIdsByPath(stmt, oldGroup, "oz_group")[0];
            
            String query = "SELECT id, p_id, name, full_path FROM oz_group WHERE id = " + cid;

            rs = this.database.executeQuery(stmt, query);

            if(!rs.next()){
                throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATE_PARENT, "group has id '" + cid + "' not found");
            }
            
            //Move의 Target Group 아래에 생길 PATH를 만든다.
            String old_fpath = newGroup + "/" + rs.getString(3);
            
            // The result set is closed early because the sibling check below opens its own
            // connection through getSubGroupInfoList.
            if (rs != null) {
                try { rs.close(); } catch (SQLException ex) {}
            }
            rs = null;
            
            // Rejects the move when a direct child of the target already has the path newGroup +
            // "/" + name, compared ignoring case: moving "b" under "/t" clashes with an existing
            // "/T/B".
            IOZGroupInfoList rtnInfo = this.getSubGroupInfoList(caller, newGroup);
            for(int i = 0 ; i < rtnInfo.getSize() ; i++){
                if ( old_fpath.equalsIgnoreCase( rtnInfo.getGroupInfo(i).getGroupID())){
                	// A plain Exception here is turned by the catch into a GROUP_UPDATE_PARENT
                	// error.
                	throw new Exception("Same group name exist under the target group.");
                }
            }
            
            int did = this.database.getIdsByPath(stmt, newGroup, "oz_group")[0];
            int ret = 0;
            
            //oz_group에 저장
            Vector idlist = new Vector();
            idlist.addElement(new Integer(cid));
            
            // The subtree ids are gathered before moveNode so that updateMovedPaths can rewrite
            // every moved row.
            Vector sub_group_list = adapter.dbtree.getDescendantIds(stmt, "oz_group", idlist);
            
            ret += this.adapter.dbtree.moveNode(stmt, "oz_group", "group", cid, did);
            // getGroupInfos runs after moveNode returns and opens one separate connection per
            // subtree id.
            ret += this.adapter.dbtree.updateMovedPaths(stmt2, sub_group_list, this.getGroupInfos(sub_group_list));
            
            // History code 8 records the path passed in and the path read back after the move.
            if(caller_access == 1048576){
                String name = this.database.getPathAndName(stmt, cid, "oz_group")[0];
                String shortstrlog = "Before : " + oldGroup + ", After : " + name;
                String shortremark = this.database.escape(remark);
                query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 8
                     + ",'" + this.database.escape(shortstrlog) + "','" + shortremark + "','"
                     + this.database.escape(caller.toString()) + "')";
                this.database.executeUpdate(stmt, query);
            }
            
            return true;
        }catch(Exception e){
        	if (con != null) con.rollback();
            
            String msg = "fail to update target group(cID:" + newGroup + ") ";
            msg += "of given group(gID:" + oldGroup + ")";
            log.error(msg + e.getMessage(),e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATE_PARENT, msg + e.getMessage());
        }finally{
        	try{
        		if(rs != null) rs.close();
        		if(stmt != null) stmt.close();
        		if(stmt2 != null) stmt2.close();
        		rs = null;	stmt = null;	stmt2 = null;
        	}catch(Exception e){
        	}
        	this.database.releaseConnection(con);
        }
    }
    
    /**
     * Builds an array parallel to idList holding only each group's full path; elements must be
     * Integer, and each lookup opens its own connection.
     */
    private IOZGroupInfo[] getGroupInfos(Vector idList) throws OZRepositoryException{
    	IOZGroupInfo[] info = new IOZGroupInfo[idList.size()];
    	for(int i = 0 ; i < info.length ; i++){
    		info[i] = loadGroupInfo(((Integer)idList.elementAt(i)).intValue());
    	}
    	return info;
    }

    /**
     * 사용자를 다른 그룹으로 옮긴다.
     *<br>
     * @param caller 실행객체가 된다. (사용자를 옮기는 객체)
     * @param oldID 옮길 사용자ID
     * @param newGroup 대상 그룹의 경로
     * @param remark 이력 비고
     * @return boolean
     */
    public boolean moveUser(Object caller, String oldID, String newGroup, String remark) throws OZRepositoryException{
    	
        // Only the target path is checked up front; the moved user is resolved by name below.
        if (newGroup == null || "".equals(newGroup))
            throw new OZRepositoryException("ERROR : Target Group ID :" + newGroup);
        
        OZConnection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try{
        	con = this.database.getConnection();
        	stmt = con.createStatement();
        	
        	int[] caller_info = this.database.getUserIds(stmt, caller.toString());
            int caller_id = caller_info[0];
            // Element 1 of the caller's ids is used as the caller's group id for the subtree
            // tests.
            int caller_p_id = caller_info[1];
            int caller_access = caller_info[2];

            int[] user_info = this.database.getUserIds(stmt, oldID);
            int id = user_info[0];
            int p_id = user_info[1];

            int did = this.database.getIdsByPath(stmt, newGroup, "oz_group")[0];
            boolean isOK;
            if(caller_access != 1048576){
                // Callers without access value 1048576 pass only if the user's current group lies
                // in the subtree of the caller's group and the caller admins a group there, and
                // then the target group also lies in that subtree.
                isOK = this.isAdminInSubtree(stmt, caller_id, caller_p_id, p_id);
                if(isOK) isOK = this.isGroupAdminOfGroup(stmt, caller_p_id, did);
            }else{
                isOK = true;
            }
            if(!isOK) throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To create group user must have GROUPADMIN or ADMIN permission to group");
            
            // update oz_user to newGroup
            String old_fpath = this.database.getPathAndName(stmt, id, "oz_user")[0]; // log용
            
            // The new path is the target path and user name joined by "/" and normalized with
            // FilePathUtil.
            String path = FilePathUtil.normalizePath(newGroup + "/" + oldID); // full path 구성
            
            // The row is matched by name, and path, parent id and update_time change together.
            String query = "update oz_user set full_path = '" + this.database.escape(path) + "'," +
            			   " p_id = " + did +
            			   ", update_time =  " + this.database.toSqlDate(new Date()) +
            			   " where name  = '" + this.database.escape(oldID) + "'";
            
            this.database.executeUpdate(stmt, query);
            
            // History code 12 records the old and new full paths.
            if(caller_access == 1048576){
                String shortstrlog = "Before : " + old_fpath + ", After : " + path;
                String shortremark = this.database.escape(remark);
                query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 12
                     + ",'" + this.database.escape(shortstrlog) + "','" + shortremark + "','"
                     + this.database.escape(caller.toString()) + "')";
                
                this.database.executeUpdate(stmt, query);
            }
            return true;
        }catch(Exception e){
        	if (con != null) con.rollback();
            log.error("fail to transfer user target group(gID:" + newGroup + ") " + e.getMessage(),e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY, "fail to transfer user target group(gID:" + newGroup + ") " + e.getMessage());
        }finally{
        	try{
        		if(rs != null) rs.close();
        		if(stmt != null) stmt.close();
        		rs = null;	stmt = null;
        	}catch(Exception e){
        	}
        	this.database.releaseConnection(con);
        }
    }

    /**
     * 그룹에 속한 사용자 목록을 가져온다.
     *<br>
	 * @param caller 실행객체가 된다.
	 * @param groupName 그룹의 경로가 된다.
	 * @return IOZUserInfoList
     */
	public IOZUserInfoList getUserInfoListInGroup(Object caller, String groupName) throws OZRepositoryException{
		
		OZConnection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		OZUserInfoListImpl userinfoImpl = new OZUserInfoListImpl();
		
		try{
    		con = this.database.getConnection();
			stmt = con.createStatement();
			
			// Only direct members of the group are listed, not users of subgroups.
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			
			String query = " select distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname" +
				" from oz_user, oz_group " +
				" where oz_user.p_id = " + gid +
				" and oz_group.id = oz_user.p_id ";
		
			if(log.isDebugEnabled()) this.log.debug(query);
			
			rs = stmt.executeQuery(query);
			while(rs.next()){
				OZUserInfoImpl userinfo = new OZUserInfoImpl();
				userinfo.setUserID( rs.getString("name") );
				userinfo.setUserName(rs.getString("name"));
				userinfo.setDesc(rs.getString("description"));
				userinfo.setGroupID(rs.getString("gpath"));
				userinfo.setGroupName(rs.getString("gname"));
				
				// A NULL last_login_time or update_time makes getTime throw; the catch reports it
				// as an OZRepositoryException.
				userinfo.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				userinfo.setLoggedin(rs.getInt("is_logged_in") == 1);
				userinfo.setLoginEnabled(rs.getInt("login_enabled") == 1);
				userinfo.setLoginIP(rs.getString("login_ip"));
				// The stored password column is copied into each returned entry.
				userinfo.setPassword(rs.getString("passwd"));
				userinfo.setSessionID(rs.getString("user_session"));
				userinfo.setUpdateUserTime( rs.getTimestamp("update_time").getTime());
				userinfo.setAllowip(rs.getString("allow_ip"));
				
				userinfoImpl.addUserInfo(userinfo);
			}
			
			// A guest caller listing "/" also gets a synthetic guest entry, since the guest is not
			// among the rows read.
			if(RdbQueryHelper.isGuest(caller.toString())){
				if("/".equals(groupName)){
					userinfoImpl.addUserInfo(RdbQueryHelper.createGuestUserInfo());
				}
			}
			
		}catch(Exception e){
			// Even this read-only path rolls the connection back on failure.
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;	stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return userinfoImpl;
	}

	/**
	 * 그룹의 정보를 가져온다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param groupName 그룹의 경로가 된다.
	 * @return IOZGroupInfo
	 */
	public IOZGroupInfo getGroupInfo(Object caller, String groupName) throws OZRepositoryException{		
		OZConnection con = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;
		
		OZGroupInfoImpl groupinfo = null;

		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			stmt2 = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			
			// The group row is matched on its exact stored full_path string.
			String query = " select * from oz_group" + " where full_path = '" + this.database.escape(groupName) + "'";
			
			if(log.isDebugEnabled()) this.log.debug(query);
			
			rs = stmt.executeQuery(query);
			
			groupinfo = new OZGroupInfoImpl();
			
			if(rs.next()){
				groupinfo.setGroupID(rs.getString("full_path"));
				groupinfo.setGroupName(rs.getString("name"));
				groupinfo.setDesc(rs.getString("description"));
				// u_id -1 means no admin; otherwise the admin's name (element 1) is used as both
				// admin id and admin name.
				int u_id = rs.getInt("u_id");
				if(u_id != -1){
					String[] userInfo = this.database.getPathAndName(stmt2, u_id, "oz_user");
					groupinfo.addGroupAdmin(userInfo[1], userInfo[1]);
				}
				int p_id = rs.getInt("p_id");
				// p_id -1 marks a group without a parent, reported with empty parent fields.
				if(p_id != -1){
					String[] groupInfo = this.database.getPathAndName(stmt2, p_id, "oz_group");
					groupinfo.setParentGroupID(groupInfo[0]);
					groupinfo.setParentGroupName(groupInfo[1]);
				}else{
					groupinfo.setParentGroupID("");
					groupinfo.setParentGroupName("");
				}
				groupinfo.setUpdateTime(rs.getTimestamp("update_time").getTime());
			}else{
				// A path with no exact full_path match ends in this error.
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_INFO, groupName +" is not exist group");
			}
			
		}catch(Exception e){
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				if(stmt2 != null) stmt2.close();
				rs = null;	stmt = null;	stmt2 = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return groupinfo;
	}

    /**
     * Loads only the full path of one group by id on its own connection; used by getGroupInfos
     * during moveGroup.
     */
    private IOZGroupInfo loadGroupInfo(int gid) throws OZRepositoryException{	
        OZConnection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        OZGroupInfoImpl groupinfo = null;

        try{
             con = this.database.getConnection();
             stmt = con.createStatement();

             String query = " select * from oz_group" + " where id = " + gid;
             
             if(log.isDebugEnabled()) this.log.debug(query);
             
             rs = stmt.executeQuery(query);
             
             groupinfo = new OZGroupInfoImpl();
             
             if(rs.next()){
                 groupinfo.setGroupID(rs.getString("full_path"));
             }else{
                 // A missing id is reported with the id in the message.
                 throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_INFO, gid +" is not exist group");
             }
             
        }catch(Exception e){
             if (con != null) con.rollback();
             
             this.log.error(e.getMessage(),e);
             
             throw new OZRepositoryException(e.getMessage());
        }finally{
             try{
                  if(rs != null) rs.close();
                  if(stmt != null) stmt.close();
                  rs = null;	stmt = null;
             }catch(Exception e){
             }
             this.database.releaseConnection(con);
        }
        return groupinfo;
   }

	/**
	 * 바로 아래 단계의 하위그룹 목록을 보내준다. (recursive 하지 않다.)
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param groupName Groupname
	 * @return IOZGroupInfoList
	 */
	public IOZGroupInfoList getSubGroupInfoList(Object caller, String groupName) throws OZRepositoryException{
		
		OZConnection con = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;

        OZGroupInfoListImpl groupinfoList = null;

        try{
        	con = this.database.getConnection();
        	stmt = con.createStatement();
        	stmt2 = con.createStatement();
        	
        	// Only direct children are read, by parent id; parent and admin lookups use stmt2 so
        	// that rs stays open.
        	int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
        	
        	String query = " select * from oz_group  where p_id = " + gid;

        	if(log.isDebugEnabled()) this.log.debug(query);

        	rs = stmt.executeQuery(query);

        	groupinfoList = new OZGroupInfoListImpl();

        	while(rs.next()){
				OZGroupInfoImpl groupinfo = new OZGroupInfoImpl();
				groupinfo.setGroupID(rs.getString("full_path"));
				groupinfo.setGroupName(rs.getString("name"));
				groupinfo.setDesc(rs.getString("description"));
				int u_id = rs.getInt("u_id");
				if(u_id != -1){
					String[] userInfo = this.database.getPathAndName(stmt2, u_id, "oz_user");
					groupinfo.addGroupAdmin(userInfo[1], userInfo[1]);
				}
				int p_id = rs.getInt("p_id");
				if(p_id != -1){
					String[] groupInfo = this.database.getPathAndName(stmt2, p_id, "oz_group");
					groupinfo.setParentGroupID(groupInfo[0]);
					groupinfo.setParentGroupName(groupInfo[1]);
				}else{
					groupinfo.setParentGroupID("");
					groupinfo.setParentGroupName("");
				}
				groupinfo.setUpdateTime(rs.getTimestamp("update_time").getTime());
				groupinfoList.addGroupInfo(groupinfo);
			}
        }
        catch(Exception e){
        	if (con != null) con.rollback();

        	this.log.error(e.getMessage(),e);

        	throw new OZRepositoryException(e.getMessage());
        }finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				if(stmt2 != null) stmt2.close();
				rs = null;	stmt = null;	stmt2 = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return groupinfoList;
	}

	/**
	 * 그룹의 부모 정보만을 가져온다. (상위 경로의 정보 만을 가져온다.)
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param groupName String
	 * @exception OZRepositoryException
	 * @return IOZGroupInfo
	 */
	public IOZGroupInfo getParentGroupInfo(Object caller, String groupName) throws OZRepositoryException{
		
		OZConnection con = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;
		
		OZGroupInfoImpl groupinfo = null;
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			stmt2 = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			
			// Self-join: a is the named group and b its parent, so a group whose parent row is
			// missing ends in the not-found error.
			String query = " select b.* from oz_group a, oz_group b " +
							" where a.p_id = b.id " + " and a.id = " + gid;
			
			if(log.isDebugEnabled()) this.log.debug(query);

			rs = stmt.executeQuery(query);
			
			groupinfo = new OZGroupInfoImpl();
			
			if(rs.next()){
				groupinfo.setGroupID(rs.getString("full_path"));
				groupinfo.setGroupName(rs.getString("name"));
				groupinfo.setDesc(rs.getString("description"));

				int u_id = rs.getInt("u_id");
				if(u_id != -1){
					String[] userInfo = this.database.getPathAndName(stmt2, u_id, "oz_user");
					groupinfo.addGroupAdmin(userInfo[1], userInfo[1]);
				}
				int p_id = rs.getInt("p_id");
				if(p_id != -1){
					String[] groupInfo = this.database.getPathAndName(stmt2, p_id, "oz_group");
					groupinfo.setParentGroupID(groupInfo[0]);
					groupinfo.setParentGroupName(groupInfo[1]);
				}else{
					groupinfo.setParentGroupID("");
					groupinfo.setParentGroupName("");
				}

				groupinfo.setUpdateTime(rs.getTimestamp("update_time").getTime());
			}else{
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_INFO, groupName +" is not exist group");
			}
			
		}catch(Exception e){
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				if(stmt2 != null) stmt2.close();
				rs = null;	stmt = null;	stmt2 = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return groupinfo;
	}

	/**
	 * 사용자의 이름이 들어오면 그 사용자가 속한 그룹의 경로를 돌려 받을 수 있다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param userName User&#44;s name
	 * @exception OZRepositoryException 
	 * @return String Group path
	 */
	public String getGroupIdOfUser(Object caller, String userName) throws OZRepositoryException{
		
		// A guest name maps to "/" without touching the database.
		if(RdbQueryHelper.isGuest(userName)) return "/";
		
		OZConnection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String fullpath = "";
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			String query = " select oz_group.* from oz_user, oz_group " +
				" where oz_user.p_id = oz_group.id " +
				" and oz_user.name = '" + this.database.escape(userName) + "'";
			
			if(log.isDebugEnabled()) this.log.debug(query);
			
			rs = stmt.executeQuery(query);
			
			// group는 하나이므로...
			if(rs.next()){
				// Only the first joined row is read.
				fullpath = rs.getString("full_path");
			}else{
				// An unknown user name, or a user whose parent group row is missing, ends here.
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_INFO, userName +" is not exist group");
			}
			
		}catch(Exception e){
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;	stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}

		return fullpath;
	}

	/**
	 * group 관리자를 새롭게 만들어 주는 메소드 이다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param user 사용자ID
	 * @param groupName Groupname
	 * @param remark 이력 비고
	 * @return boolean
	 */
	public boolean grantGroupAdmin(Object caller, String user, String groupName, String remark) throws OZRepositoryException
	{
		OZConnection con = null;
		Statement stmt = null;
		int updateCount = 0;
		
		// Guest callers are rejected before a connection is taken.
		if(RdbQueryHelper.isGuest(caller.toString())) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATEADMIN, "Guest user can not add GroupAdmin.");
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			// Group id 0 cannot receive a new admin.
			if(gid == 0){
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_UPDATEADMIN, "adding new group admin to Administrators group is not allowed.");
			}
			int[] caller_ids = this.database.getUserIds(stmt, caller.toString());
			// Unlike the create and move methods, only the tree-admin test is required here,
			// without checkGroupAdmin.
			if(caller_ids[2] != 1048576 && !this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_ids[0], gid)){
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To add group admin user must have GROUPADMIN or ADMIN permission to group");
			}
			
			int id = this.database.getUserIds(stmt, user)[0];
			// Assigns the user as admin of the group through the helper with the GROUP_ADMIN
			// constant.
			updateCount = this.database.updateGroupAdmin(stmt, RDBPermissionConstants.GROUP_ADMIN, id, gid);
			
			int caller_access = caller_ids[2];
			// History code 3 records the group path and the user name.
			if(caller_access == 1048576){
				String strlog = "Group : " + groupName + ", User : " + user;
				String shortremark = this.database.escape(remark);
				String query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 3
					 + ",'" + this.database.escape(strlog) + "','" + shortremark + "','"
					 + this.database.escape(caller.toString()) + "')";
				this.database.executeUpdate(stmt, query);
			}
		}catch(Exception e){
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return true;
	}

	/**
	 * 특정 그룹의 관리자를 삭제시켜 준다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param user String
	 * @param groupName String
	 * @param remark 이력 비고
	 * @exception OZRepositoryException
	 * @return boolean
	 */
	public boolean revokeGroupAdmin(Object caller, String user, String groupName, String remark) throws OZRepositoryException
	{
		OZConnection con = null;
		Statement stmt = null;
		int updateCount = 0;
		
		if(RdbQueryHelper.isGuest(caller.toString())) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_REMOVE_ADMIN, "Guest user can not remove GroupAdmin.");
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			int[] caller_ids = this.database.getUserIds(stmt, caller.toString());
			// Permission rule as in grantGroupAdmin: access value 1048576 or tree admin of the
			// group.
			if(caller_ids[2] != 1048576 && !this.adapter.dbtree.isGroupTreeAdmin(stmt, caller_ids[0], gid)){
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN, "To remove group admin user must have GROUPADMIN or ADMIN permission to group");
			}
			
			int[] info = this.database.getUserIds(stmt, user);
			int id = info[0]; 
			// Holds the target user's access value for the next test, not the caller's.
			int caller_access = info[2];

			// A user with access value 1048576 cannot be removed as admin of group 0.
			if(caller_access == 1048576 && gid == 0){
				throw new OZRepositoryException("removing admin account from group admin of Administrators is not allowed.");
			}
			
			updateCount = this.database.updateGroupAdmin(stmt, "oz_group", id, gid);

			// Reassigned to the caller's value so history depends on the caller, as in the other
			// methods.
			caller_access = caller_ids[2];
			if(caller_access == 1048576){
				String strlog = "Group : " + groupName + ", User : " + user;
				String shortremark = this.database.escape(remark);
				// History code 4 records the group path and the user name.
				String query = "INSERT INTO oz_user_history VALUES(" + this.database.toSqlDate(new Date()) + "," + 4
					 + ",'" + this.database.escape(strlog) + "','" + shortremark + "','"
					 + this.database.escape(caller.toString()) + "')";
				this.database.executeUpdate(stmt, query);
			}
		}catch(Exception e){
			if (con != null) con.rollback();
			
			String msg = "fail to remove group admin: ";
			//security 위반시 security Exception이 던져졌으므로 별도 처리해줌(위반사항을 log에 남기지 않음)
			if(!(e instanceof OZRepositoryException)) this.log.error(msg,e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_REMOVE_ADMIN, msg+e.getMessage());
		}finally{
			try{
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception e){
			}
			
			this.database.releaseConnection(con);
		}
		return true;
	}
	
	/**
	 * 사용자가 지정된 그룹의 group 관리자인지 체크한다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param user String
	 * @param groupName String
	 * @exception OZRepositoryException
	 * @return boolean
	 */
	public boolean isUserGroupAdmin(Object caller, String user, String groupName) throws OZRepositoryException{
		
		OZConnection con = null;
		Statement stmt = null;
		try{
			boolean isgroupAdmin = false;
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];
			int id = this.database.getUserIds(stmt, user)[0];
			
			// Counts rows where the group's u_id equals the user, so this checks the named group
			// only, not its ancestors.
			String query = "SELECT count(*) FROM oz_group " +
					" WHERE id = " + gid +
					" AND u_id = " + id;
			
			Vector vt = this.database.queryList(stmt, query);
			// True only when queryList returns a first value that is an Integer above zero.
			if (vt.size() > 0 && ((Integer)vt.get(0)).intValue() >0)
				isgroupAdmin = true;
			
			return isgroupAdmin;
		}catch(Exception e){
			if (con != null) con.rollback();
			String msg = "fail to check if the user is group admin: ";
			//security 위반시 security Exception이 던져졌으므로 별도 처리해줌(위반사항을 log에 남기지 않음)
			if(!(e instanceof OZRepositoryException)) this.log.error(msg,e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN, msg+e.getMessage());
		}finally{
			try{
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception e){
			}
			
			this.database.releaseConnection(con);
		}
	}
	
	/**
	 * 사용자가 어느 그룹이든 group 관리자권한을 가지고 있는지 체크한다.
	 *@param stmt
	 *@param user
	 *@exception OZRepositoryException
	 *@return boolean
	 */
	private boolean checkGroupAdmin(Statement stmt, String user) throws OZRepositoryException{
		try{
			int id = this.database.getUserIds(stmt, user)[0];
			
			// The join is restricted only by the user id, so any group anywhere whose u_id is this
			// user makes the result non-empty.
			String query = "SELECT * FROM oz_user, oz_group" +
					" WHERE  oz_user.id  = " + id +
					" and oz_group.u_id = " + id;
			
			Vector vt = this.database.queryList(stmt, query);
			
			if (vt.size() > 0) return true;
			
			return false;
		}catch(Exception e){
			String msg = "fail to check if the user is group admin: ";
			//security 위반시 security Exception이 던져졌으므로 별도 처리해줌(위반사항을 log에 남기지 않음)
			if(!(e instanceof OZRepositoryException)) this.log.error(msg, e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN, msg + e.getMessage());
		}
	}
	
	/**
	 * gid 그룹이 uid 그룹의 하위 트리에 속하는지 체크한다.
	 *@param stmt
	 *@param uid 상위 그룹 id
	 *@param gid 찾을 그룹 id
	 *@exception OZRepositoryException
	 *@return boolean
	 */
	private boolean isGroupAdminOfGroup(Statement stmt, int uid, int gid) throws OZRepositoryException{
		try{
			Vector groupIDList = new Vector();
			
			groupIDList.addElement(new Integer(uid));
			
			// Descendants of the group passed as uid; the moveUser caller supplies a group id
			// there.
			Vector sub_group_list = this.adapter.dbtree.getDescendantIds(stmt, "oz_group", groupIDList);
			
			for(int i = 0 ; i < sub_group_list.size() ; i++)
			{
				int id = ((Integer)sub_group_list.elementAt(i)).intValue();
				// Linear scan; returns on the first match.
				if(id == gid) return true;
			}
			
			return false;
		}catch(Exception e){
			String msg = "fail to check if the user is group admin: ";
			//security 위반시 security Exception이 던져졌으므로 별도 처리해줌(위반사항을 log에 남기지 않음)
			if(!(e instanceof OZRepositoryException)) this.log.error(msg,e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN, msg + e.getMessage());
		}
	}
	
	/**
	 * 지정된 그룹이 상위 그룹의 하위 트리에 있고, 사용자가 그 트리의 group 관리자인지 체크한다.
	 *@param stmt
	 *@param uid 사용자 id
	 *@param pgid 상위 그룹 id
	 *@param cgid 하위 그룹 id
	 *@exception OZRepositoryException
	 *@return boolean
	 */
	private boolean isAdminInSubtree(Statement stmt, int uid, int pgid, int cgid) throws OZRepositoryException{
		try{
			Vector groupIDList = new Vector();
			
			groupIDList.addElement(new Integer(pgid));
			
			// Ids of the subtree under pgid, searched for cgid and then used as an IN list.
			Vector sub_group_list = this.adapter.dbtree.getDescendantIds(stmt, "oz_group", groupIDList);
			
			String group_list = "";
			int count = 0;
			for(int i=0; i< sub_group_list.size(); i++){
				int current = ((Integer) sub_group_list.elementAt(i)).intValue();
				group_list += current + ",";
				if(current == cgid) count = 1;
			}
			
			// Returning here when cgid is outside the subtree also prevents an empty IN list
			// below.
			if(count == 0) return false;
			
			// Drops the trailing comma: ids 3, 5, 8 give "3,5,8".
			group_list = group_list.substring(0, group_list.length()-1);
			
			// Passes when the user is u_id of any group in the subtree, not necessarily of cgid
			// itself.
			String query = "SELECT * FROM oz_user, oz_group" +
				" WHERE  oz_user.id  = " + uid +
				" and oz_group.u_id = " + uid +
				" and oz_group.id in (" + group_list + ")";
		
			Vector vt = this.database.queryList(stmt, query);
			
			// Counts as true only when the first value returned is an Integer above zero.
			if (vt.size() > 0 && ((Integer)vt.get(0)).intValue() >0) return true;
			
			return false;
		}catch(Exception e){
			String msg = "fail to check if the user is group admin: ";
			//security 위반시 security Exception이 던져졌으므로 별도 처리해줌(위반사항을 log에 남기지 않음)
			if(!(e instanceof OZRepositoryException)) this.log.error(msg,e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN, msg + e.getMessage());
		}
	}
	
	/**
	 * 해당 그룹에 속한 사용자 중, 그룹에 관리자가 지정되어 있을 때의 사용자들을 가져온다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param groupName Groupname
	 * @return IOZUserInfoList
	 */
	public IOZUserInfoList getUserAdminListInGroup(Object caller, String groupName) throws OZRepositoryException
	{
		OZConnection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZUserInfoListImpl userinfoImpl = new OZUserInfoListImpl();
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];

			// Members are returned only when the group has an admin assigned (u_id not -1),
			// ordered by update_time; otherwise the list is empty.
			String query = "SELECT oz_user.*, oz_group.full_path as gpath, oz_group.name as gname" +
							" FROM oz_group, oz_user " +
							" WHERE oz_group.id = oz_user.p_id " +
							" and oz_group.id = " + gid + 
							" and oz_group.u_id <> -1 " +
							" order by oz_user.update_time";
			
			if(log.isDebugEnabled()) this.log.debug(query);
			
			rs = stmt.executeQuery(query);
			while(rs.next()){
				OZUserInfoImpl userinfo = new OZUserInfoImpl();
				userinfo.setUserID( rs.getString("name") );
				userinfo.setUserName(rs.getString("name"));
				userinfo.setDesc(rs.getString("description"));
				userinfo.setGroupID(rs.getString("gpath"));
				userinfo.setGroupName(rs.getString("gname"));
				
				userinfo.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				userinfo.setLoggedin(rs.getInt("is_logged_in") == 1);
				userinfo.setLoginEnabled(rs.getInt("login_enabled") == 1);
				userinfo.setLoginIP(rs.getString("login_ip"));
				userinfo.setPassword(rs.getString("passwd"));
				userinfo.setSessionID(rs.getString("user_session"));
				// Unlike getUserInfoListInGroup, allow_ip is not copied into these entries.
				userinfo.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				
				userinfoImpl.addUserInfo(userinfo);
			}
		}catch(Exception e){
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;	stmt = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
		return userinfoImpl;
	}

	/**
	 * withUsers가 true이면 하위 그룹을 모두 포함하여 리턴하고, 아니면 바로 아래 하위그룹만 리턴한다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param groupName String
	 * @param withUsers boolean
	 * @return IOZGroupInfoList
	 */
	public IOZGroupInfoList listGroups(Object caller, String groupName, boolean withUsers) throws OZRepositoryException{
		
		OZConnection con = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;
		
		Vector idList = null;
		
		try{
			con = this.database.getConnection();
			stmt = con.createStatement();
			stmt2 = con.createStatement();
			
			int gid = this.database.getIdsByPath(stmt, groupName, "oz_group")[0];

			idList = new Vector();
			
			idList.addElement(new Integer(gid));
			
			if(withUsers){
				// The extra select, table and condition inner-join oz_user on the group's u_id, so
				// only groups whose u_id matches a user row appear.
				rs = this.adapter.dbtree.selectDescendants(stmt, "oz_group", idList, 
					", oz_user.name", ", oz_user",
					" AND P1.u_id = oz_user.id ");
				OZGroupInfoListImpl rtnGroupinfoList = new OZGroupInfoListImpl();
				
				while(rs.next()){
					OZGroupInfoImpl groupinfo = new OZGroupInfoImpl();
					groupinfo.setGroupID(rs.getString("full_path"));
					groupinfo.setGroupName(rs.getString("name"));
					groupinfo.setDesc(rs.getString("description"));
					int u_id = rs.getInt("u_id");
					if(u_id != -1){
						// stmt2 is used for the admin and parent lookups because rs from stmt is
						// still being iterated.
						String[] userInfo = this.database.getPathAndName(stmt2, u_id, "oz_user");
						groupinfo.addGroupAdmin(userInfo[1], userInfo[1]);
					}
					int p_id = rs.getInt("p_id");
					if(p_id != -1){
						String[] groupInfo = this.database.getPathAndName(stmt2, p_id, "oz_group");
						groupinfo.setParentGroupID(groupInfo[0]);
						groupinfo.setParentGroupName(groupInfo[1]);
					}else{
						groupinfo.setParentGroupID("");
						groupinfo.setParentGroupName("");
					}
					groupinfo.setUpdateTime(rs.getTimestamp("update_time").getTime());
					rtnGroupinfoList.addGroupInfo(groupinfo);
				}
				
				// Returning inside try still runs finally, which closes rs and both statements.
				return rtnGroupinfoList;
			}
			
			// Without withUsers, the call goes to getSubGroupInfoList, which opens a second
			// connection while this one is still held.
			return this.getSubGroupInfoList(caller, groupName);
		}catch(Exception e){
			if (con != null) con.rollback();
			
			this.log.error(e.getMessage(),e);
			
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_INFO, e.getMessage());
		}finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				if(stmt2 != null) stmt2.close();
				rs = null;	stmt = null;	stmt2 = null;
			}catch(Exception e){
			}
			this.database.releaseConnection(con);
		}
	}
	
	/**
	 * 그룹을 생성한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param groupName 그룹 이름
	 * @param parentgroup 상위 그룹 경로
	 * @param desc 그룹 설명
	 * @return String 생성된 그룹의 전체 경로
	 */
	public String createGroup(Object caller, String groupName, String parentgroup, String desc) throws OZRepositoryException{
		// Creates the group with an empty history remark.
		return insertGroup(caller, groupName, parentgroup, desc, "");
	}

	/**
	 * 그룹의 이름을 변경한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param oldGroup 변경할 그룹의 경로
	 * @param newGroup 새 그룹 이름
	 * @return String
	 */
	public String modifyGroupName(Object caller, String oldGroup, String newGroup) throws OZRepositoryException
	{
		// Renames with an empty history remark.
		return renameGroup(caller, oldGroup, newGroup, "");
	}

	/**
	 * 그룹을 삭제한다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 만드는 객체)
	 * @param groupName Groupname
	 * @return boolean
	 */
	public boolean deleteGroup(Object caller, String groupName) throws OZRepositoryException
	{
		// Removes the group and its subtree with an empty history remark.
		return removeGroup(caller, groupName, "");
	}

	/**
	 * 그룹 안에 사용자를 생성한다.
	 *<br>
	 * @param caller 실행객체가 된다. (사용자를 만드는 객체)
	 * @param userID 사용자ID
	 * @param userPswd 패스워드
	 * @param groupID 그룹 경로
	 * @param user_fpath 사용자 설명
	 * @return String 사용자ID
	 */
	public String createUserInGroup(Object caller, String userID, String userPswd, String groupID, String user_fpath) throws OZRepositoryException{
		// Creates the user with an empty history remark.
		return insertUser(caller, userID, userPswd, groupID, user_fpath, "");
	}

	/**
	 * 사용자를 다른 그룹으로 옮긴다.
	 *<br>
	 * @param caller 실행객체가 된다. (사용자를 옮기는 객체)
	 * @param sourceUser
	 * @param targetGroup
	 * @return boolean
	 */
	public boolean transferUser(Object caller, String sourceUser, String targetGroup) throws OZRepositoryException{
		// Moves the user with an empty history remark.
		return moveUser(caller, sourceUser, targetGroup, "");
	}

	/**
	 * 그룹을 다른 그룹 아래로 옮긴다.
	 *<br>
	 * @param caller 실행객체가 된다. (그룹을 옮기는 객체)
	 * @param sourceGroup
	 * @param targetGroup
	 * @return boolean
	 */
	public boolean transferGroup(Object caller, String sourceGroup, String targetGroup) throws OZRepositoryException{
		// Moves the group with an empty history remark.
		return moveGroup(caller, sourceGroup, targetGroup, "");
	}

	/**
	 * group 관리자를 새롭게 만들어 주는 메소드 이다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param userName
	 * @param groupName Groupname
	 * @exception OZRepositoryException
	 * @return boolean
	 */
	public boolean addGroupAdmin(Object caller, String userName, String groupName) throws OZRepositoryException{
		// Grants group admin with an empty history remark.
		return grantGroupAdmin(caller, userName, groupName, "");
	}

	/**
	 * 특정 그룹의 관리자를 삭제시켜 준다.
	 *<br>
	 * @param caller 실행객체가 된다.
	 * @param userName String
	 * @param groupName String
	 * @exception OZRepositoryException
	 * @return boolean
	 */
	public boolean removeGroupAdmin(Object caller, String userName, String groupName) throws OZRepositoryException
	{
		// Revokes group admin with an empty history remark.
		return revokeGroupAdmin(caller, userName, groupName, "");
	}
}
