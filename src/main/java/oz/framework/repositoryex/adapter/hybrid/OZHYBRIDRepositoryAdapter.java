/*
 * Configures and opens a repository whose metadata sits in relational tables reached through a DB
 * alias, while item and category content goes to a separate hybrid file directory. setProperty
 * must run first. It reads the paths and tuning values, creates the directories, builds the query
 * helper and tree store, and decides on guest access and external login. openRepository then uses
 * that helper on one statement to create or upgrade the schema and seed rows into tables reported
 * as new. Finally it wires the category, item, history, user, group, permission, multi-login and
 * external-login handlers, pointing the file-based ones at the hybrid directory.
 */
package oz.framework.repositoryex.adapter.hybrid;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RdbItemRepository;
import oz.framework.repositoryex.adapter.rdb.RdbQueryHelper;
import oz.framework.repositoryex.adapter.rdb.RDBPermissionConstants;
import oz.framework.repositoryex.adapter.rdb.RDBPermissionAuth;
import oz.framework.repositoryex.adapter.rdb.DbTreeStore;
import oz.framework.repositoryex.adapter.rdb.FileStorage;
import oz.framework.repositoryex.adapter.rdb.MultiLoginUserRepository;
import oz.framework.repositoryex.adapter.rdb.RdbUserRepository;
import oz.framework.repositoryex.adapter.rdb.RDBGroupUserRepository;
import oz.framework.repositoryex.adapter.rdb.RdbRepositoryUserManager;
import oz.framework.repositoryex.adapter.rdb.RDBCategoryRepository;
import oz.framework.repositoryex.adapter.rdb.RdbItemHistoryHandler;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.util.SortProperties;
import oz.util.StringUtil;

public class OZHYBRIDRepositoryAdapter extends OZRDBRepositoryAdapter {

    /**
     * Static, so every instance shares one hybrid directory and the last setProperty call on any
     * instance decides it.
     */
    private static String HYBRID_PATH;
    
    /**
     * Any failure inside the main block, including the missing-alias check, is logged and rethrown
     * as MNGR_REPOSITORY_DATAHANDLE with the original message, so callers see that code rather
     * than the configuration code. Each path value is passed through replaceOZHOME before use.
     */
    public void setProperty(SortProperties properties) throws OZRepositoryException {
  		ROOT_PATH = PathProperties.getInstance().replaceOZHOME(properties.getProperty("REPOSITORY_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH));
  		HYBRID_PATH = PathProperties.getInstance().replaceOZHOME(properties.getProperty("REPOSITORY_HYBRID_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH));
  		cat.debug("Repository Root path is "+ ROOT_PATH);
  		cat.debug("Repository Hybrid path is "+ HYBRID_PATH);
  		// temp directory 지정
		if (OZServer.isBareStandAlone) {
			OZRepositoryAdapterManager.setTempDirectory(ROOT_PATH);
		} else {
  			OZRepositoryAdapterManager.setTempDirectory(PathProperties.getInstance().replaceOZHOME(properties.getProperty("REPOSITORY_TEMP_DIRECTORY", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_TEMP_DIRECTORY)));
		}
  		cat.debug("Repository Temp directory: '" + OZRepositoryAdapterManager.getTempDirectory() + "' ");
  		
  		// The trailing slash lets later code append names directly; for example "/data/repo"
  		// becomes "/data/repo/".
  		if(!ROOT_PATH.endsWith("/")) ROOT_PATH = ROOT_PATH +"/";
  		if(!HYBRID_PATH.endsWith("/")) HYBRID_PATH = HYBRID_PATH +"/";
  		try {
  			repositoryType   = properties.getProperty("REPOSITORY_TYPE");
  			ALIAS            = properties.getProperty("REPOSITORY_DB_ALIAS");
  			// An empty or absent alias stops configuration, because the RdbQueryHelper built below
  			// needs it to reach the database.
  			if (ALIAS == null || "".equals(ALIAS)) { throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CONFIG_INVALID_SETTING, "fatal: repository type is 'USER' but db alias name is not set.\nplease check 'REPOSITORY_USER_ALIAS' in repository.properites");}
  			String itemNumberProperty = properties.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", defaultITEM_NUMBER_PER_DIRECTORY+"");
			try {
				// A non-numeric value such as "abc" falls back to the default instead of failing
				// the whole setup; the history-days value below is handled the same way.
				ITEM_NUMBER_PER_DIRECTORY = Integer.parseInt(itemNumberProperty);
			} catch (Exception e) {
				ITEM_NUMBER_PER_DIRECTORY = defaultITEM_NUMBER_PER_DIRECTORY;
				cat.warn("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY can't parse Integer, so setting default value 500.");
			}
  			
  			String value = properties.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", defaultHISTORY_ITEM_VALID_DAYS+"");
  			try{   
				HISTORY_ITEM_VALID_DAYS = Integer.parseInt(value);
  			}catch(Exception e) {
 				HISTORY_ITEM_VALID_DAYS = defaultHISTORY_ITEM_VALID_DAYS;
				cat.warn("REPOSITORY_HISTORY_ITEM_VALID_DAYS can't parse Integer, so setting default value 30.");  
  			}
  			value = properties.getProperty("REPOSITORY_CHECK_USER_PERMISSION", defaultREPOSITORY_CHECK_USER_PERMISSION+"");
  			// Only the text "false", in any letter case, turns the permission check off; any other
  			// value yields the default.
  			if(value.equalsIgnoreCase("false")) REPOSITORY_CHECK_USER_PERMISSION = false;
  			else REPOSITORY_CHECK_USER_PERMISSION = defaultREPOSITORY_CHECK_USER_PERMISSION;
  	
  			// The helper is shared by the tree store and by openRepository, so it must exist
  			// before openRepository runs.
  			db           = new RdbQueryHelper(cat, ALIAS);
  			dbtree       = new DbTreeStore(cat, db);
  			// If the configured root neither exists nor can be created, the default path is
  			// resolved and created instead, and FileStorage is built on that root.
  			if (!(new File(ROOT_PATH)).exists() && !((new File(ROOT_PATH)).mkdirs()) ) {
  				cat.warn("Fail to Make Repository Directory ["+ROOT_PATH+"] So use default path : "+OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
				ROOT_PATH = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
				(new File(ROOT_PATH)).mkdirs();
  			}
  			fileStorage  = new FileStorage(cat, ROOT_PATH, ITEM_NUMBER_PER_DIRECTORY, BUFFER);

			if (!(new File(HYBRID_PATH)).exists() && !((new File(HYBRID_PATH)).mkdirs())) {
  				cat.warn("Fail to Make Repository Directory ["+HYBRID_PATH+"] So use default path : "+OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
				HYBRID_PATH = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
  				(new File(HYBRID_PATH)).mkdirs();
				// The properties object receives the unresolved default name, so later readers see
				// which hybrid path is in use.
				properties.setProperty("REPOSITORY_HYBRID_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
			}
			
			// Built-in guest access follows REPOSITORY_RDB_BUILTIN_GUEST_ACCESS (on unless "false").
			// openRepository may switch it off if a guest row already exists.
			_accessRDBGuest = !"false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true"));
			// Writes back the normalised value, so any setting other than "false" is recorded as
			// "true".
			properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", String.valueOf(_accessRDBGuest));
      	  
			_externalLoginActive = false;
			String externalLoginClass = "";
			String externalLoginActive = properties.getProperty("OZ_EXTERNAL_LOGIN.Active");
			// External login is on unless Active is "false", and then only if a class name is
			// given; a missing Active property therefore counts as on.
			if ("false".equalsIgnoreCase(externalLoginActive)) {
				_externalLoginActive = false;
			} else {
				_externalLoginActive = true;
				externalLoginClass = properties.getProperty("OZ_EXTERNAL_LOGIN.Class");
				if (StringUtil.isEmpty(externalLoginClass)) { _externalLoginActive = false; }
			} 

			if (_externalLoginActive) {
				try {
					// The class is loaded by name and created through its no-argument constructor.
					// Any failure, including a class that is not an OZRepositoryExternalLogin,
					// disables external login instead of aborting setup.
					externalLogin = (OZRepositoryExternalLogin) (Class.forName(externalLoginClass)).newInstance();
				} catch (Exception e) {
					cat.error("OZ ExternalLogin class loading error : "+e.getMessage(), e);
					_externalLoginActive = false;
				}
			}
  		
  		} catch (Exception e) {
  			cat.error(e.getMessage(), e);
  			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_DATAHANDLE, e.getMessage());
  		}

    }
    
	/**
	 * Uses one connection and one statement for all schema work. On any error it rolls back, logs
	 * and throws MNGR_REPOSITORY_FAIL_TO_INIT, so the handlers at the end are installed only after
	 * the schema step succeeds. Requires db from setProperty.
	 */
	public void openRepository() throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		try {
			Vector tablelist = null;
			try {
				// The table list is read once and passed to every checkTable call below.
				tablelist = db.getTableNames(); 
			} catch (Exception e) {
				cat.error("fail to get repository table list", e);
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, "fail to get repository table list:" + e.getMessage());
			}

			// Database 신규 생성 및 Version 처리
			String upgradeVersion = "";
			boolean upgrade50 = false;
			boolean upgrade51 = false;
			boolean upgrade52 = false;
			conn = db.getConnection();
			stmt = conn.createStatement();
			// Throughout this method, a true result from checkTable is followed by seeding rows,
			// while false leads to upgrade or repair work on the existing table.
			if (db.checkTable(stmt, RDBPermissionConstants.SYSTEM_TABLE, tablelist)) {
				
				db.executeUpdate(stmt, "INSERT INTO oz_system VALUES('5.2.0101 20180814 15:30')");
			} else {
				Vector versionList=db.selectColumnValues(stmt, "SELECT version FROM oz_system");
				String currentVersion = null;
				if (versionList.size() > 0) {
					currentVersion = (String)versionList.elementAt(0);
				}    
				// The flags come from the stored string's prefix. Empty, or a first digit below 5,
				// sets upgrade50 only. "5.0..." parses to 5.0 and sets upgrade51 and upgrade52.
				// "5.1..." sets only upgrade52, and "5.2..." sets none.
				if (StringUtil.isEmpty(currentVersion)) {
					upgrade50 = true;
				} else if (StringUtil.toInt(currentVersion.substring(0,1)) < 5) {
					upgrade50 = true;
				} else {
					if (Double.parseDouble(currentVersion.substring(0,3)) < 5.1) {
						upgrade51 = true;
					}
					if (Double.parseDouble(currentVersion.substring(0,3)) < 5.2) {
						upgrade52 = true;
					}
				}
				// Every upgrade rewrites the stored version row, so the next open does not upgrade again.
				if (upgrade50 || upgrade51 || upgrade52) {
					db.executeUpdate(stmt, "UPDATE oz_system SET version = '5.2.0101 20180814 15:30'");
				}
			}
			// Adds the checkout comment column only to an existing item table whose stored version
			// was below 5.1.
			if (!db.checkTable(stmt, RDBPermissionConstants.ITEM_TABLE, tablelist) && (upgrade51)) {
				//ver 5.0 -> 5.1. oz_item add checkout_comment column
				String ddl = "";
				// BuiltIn repositories use the ADD COLUMN form, and other databases the shorter
				// ADD form.
				if ("BuiltIn".equalsIgnoreCase(repositoryType))       { ddl = "ALTER TABLE oz_item ADD COLUMN chkout_cmt VARCHAR(1000)";}
				else                                                 { ddl = "ALTER TABLE oz_item ADD chkout_cmt VARCHAR(1000)"; }
				
				db.executeUpdate(stmt, ddl);
				cat.info("Success to oz_item table added 'chkout_cmt' column.");
			}
			
			if( db.checkTable(stmt, RDBPermissionConstants.HISTORY_TABLE, tablelist)) {
				// nothing more to do when the history table was missing
			}
			
			// Runs only for a repository below version 5, when checkTable with the extra false
			// argument returns false. The SELECT * relies on the legacy table's columns lining up
			// with the five listed here. A failed copy is only logged, and opening continues.
			if (upgrade50 && !db.checkTable(stmt, RDBPermissionConstants.LEGACY_HISTORY_TABLE, tablelist, false)) {
				cat.info("Copying legacy history information. ");
				try {
					String sql = "INSERT INTO "+RDBPermissionConstants.HISTORY_TABLE[0]+
						        " (id, version, chkin_user_name, chkin_time, chkin_folder) "+
						        " SELECT * FROM "+RDBPermissionConstants.LEGACY_HISTORY_TABLE[0];
					db.executeUpdate(stmt, sql);
					cat.info("Success to copy legacy history informations. ");
				} catch ( OZRepositoryException re ) {
					cat.error("Failed to copy legacy history informations. ", re);
				}
			}
		
			// A category table reported as new gets the root category with id 0, parent -1 and
			// path "/".
			if (db.checkTable(stmt, RDBPermissionConstants.CATEGORY_TABLE, tablelist)) {
				String sql = "INSERT INTO oz_category VALUES(0,-1,'/','/','base category', "+
					         db.toSqlDate(new Date())+","+
					         "1,"+
					         "-1,"+
					         "1,"+ 			
					         "2 "+
					         ")";  
				db.executeUpdate(stmt, sql);
			}
      
			if (db.checkTable(stmt, RDBPermissionConstants.GROUP_TABLE, tablelist)) {
				String sql = "  INSERT INTO oz_group VALUES(0,-1,'/','/', 'root group',"+
					         db.toSqlDate(new Date())+","+
					         "1,"+
					         "-1,"+
					         "1,"+ 
			   	         "4)";
				db.executeUpdate(stmt, sql);
			} else {
				// Repairs an existing root group whose name was stored empty by setting it to "/".
				String sql = "update oz_group set name = '/' where full_path = '/' and name = ''";
				db.executeUpdate(stmt, sql);
			}
      
			// Within this class, accountInit is set to true only on this branch; the first seeded
			// row uses id -1.
			if (db.checkTable(stmt, RDBPermissionConstants.USER_TABLE, tablelist)) {
				accountInit = true;
				String sql1 = "INSERT INTO oz_user VALUES(-1,-1,'','','dummy user',"+
					          db.toSqlDate(new Date())+", "+
					          "1,"+
					          "'',"+
					          "0,"+
					          "0,"+
					          "'',"+
					          "0,"+
					          db.toSqlDate(new Date(0))+","+
					          "'',"+
					          "-1)";
				db.executeUpdate(stmt, sql1);
				String guestSql = "INSERT INTO oz_user VALUES(1048577,0,'guest','/guest','the anonymous account',"+
						          db.toSqlDate(new Date())+","+
						          "1,"+
						          "'"+getCryptography().encrypt("guest")+"',"+
						          "0,"+
						          "0,"+
						          "'',"+
						          "1,"+
						          db.toSqlDate(new Date(0))+","+
						          "'',"+ 
						          "-1)";
				// The guest row uses id 1048577, the same id later queried to detect an existing
				// guest. It is inserted only when isRDBGuestAccess() returns false.
				if(!isRDBGuestAccess()) db.executeUpdate(stmt, guestSql);
				// the everybody account statement is built but not executed
				String everybodySql = "  INSERT INTO oz_user VALUES(1048578,0,'everybody','/everybody','representative account of all users',"+
						       db.toSqlDate(new Date())+","+
						       "1,"+
						       "'"+crypto.encrypt("everybody")+"',"+
						       "0,"+
						       "0,"+
						       "'',"+
						       "1,"+
						       "'',"+
						       "-1)";
			}else {
				// Upgrading to 5.2 adds the allow_ip and admin_id columns, then sets admin_id on
				// the row with id 1048576 to that same id.
				if (upgrade52) {
			       	if ("BuiltIn".equalsIgnoreCase(repositoryType)) { 
			       		db.executeUpdate(stmt, "ALTER TABLE oz_user ADD COLUMN allow_ip VARCHAR(255)");
			       		db.executeUpdate(stmt, "ALTER TABLE oz_user ADD COLUMN admin_id INT");
			       	} else {
			       		db.executeUpdate(stmt, "ALTER TABLE oz_user ADD allow_ip VARCHAR(255)"); 
						db.executeUpdate(stmt, "ALTER TABLE oz_user ADD admin_id INT");
			       	}

					cat.info("Success to oz_user table added 'allowip,admin_id' column.");
			       	String sql = "UPDATE oz_user SET admin_id = 1048576 where ID = 1048576";
			       	db.executeUpdate(stmt, sql);
				}
				
				// The stored name of the row with id 1048576 is passed to OZCompatiblizer under
				// the key "admin".
				ResultSet rs = db.executeQuery(stmt, "select * from oz_user where ID = 1048576");

				if (rs.next()) {
				    OZCompatiblizer.updateUserID("admin", rs.getString("NAME"));
				}
				rs.close();
				
				// The check uses the id rather than the name, so a guest row with any name still
				// switches built-in guest access off for this instance.
				if (_accessRDBGuest) {
					rs = db.executeQuery(stmt,"select * from oz_user where ID = 1048577");
					if (rs.next()) {
						// 이름이 아닌 id 값으로 guest 계정 존재 여부 확인
						cat.warn("Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS has been operating the property to false.");
						_accessRDBGuest = false;
					}
					rs.close();					
				}
			}
			
			// PERMISSION_TABLE is a shared array whose first element is rewritten so one
			// definition serves four tables. Each write must stay paired with its checkTable call,
			// and the array is left holding "oz_perm_group".
			RDBPermissionConstants.PERMISSION_TABLE[0] = "oz_perm_item";
			db.checkTable(stmt, RDBPermissionConstants.PERMISSION_TABLE, tablelist);
			RDBPermissionConstants.PERMISSION_TABLE[0] = "oz_perm_category";
			db.checkTable(stmt, RDBPermissionConstants.PERMISSION_TABLE, tablelist);
			RDBPermissionConstants.PERMISSION_TABLE[0] = "oz_perm_user";
			db.checkTable(stmt, RDBPermissionConstants.PERMISSION_TABLE, tablelist);
			RDBPermissionConstants.PERMISSION_TABLE[0] = "oz_perm_group";
			db.checkTable(stmt, RDBPermissionConstants.PERMISSION_TABLE, tablelist);
			
			db.checkTable(stmt, RDBPermissionConstants.EXTRA_TABLE, tablelist);
		} catch (OZRepositoryException e) {
			if (conn != null) conn.rollback();
			String errorMessage = "fail to init repository tables '" + ALIAS + "':";
			cat.error(errorMessage, e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, errorMessage+e.getMessage());
        } catch(Exception e) {
			if (conn != null) conn.rollback();
			String errorMessage = "fail to init repository tables '" + ALIAS + "':";
			cat.error(errorMessage, e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, errorMessage+e.getMessage());
        } finally {
			// Closing the statement and releasing the connection happen on both success and
			// failure. A close error is ignored so the release still runs.
			if (stmt != null) { try { stmt.close(); } catch (SQLException ig) {} stmt = null; }
			db.releaseConnection(conn);
        }
		
        // The category, item and history handlers receive ROOT_PATH at construction. They are then
        // pointed at the hybrid directory and set either to use local files or to copy into it.
        RDBCategoryRepository rc = new RDBCategoryRepository(this, cat, ROOT_PATH,BUFFER);
		rc.setStorageDir(getHybridPath());
		rc.useLocalFiles = true;
        setRepositoryCategory(rc);

		RdbItemRepository ri = new RdbItemRepository(this, cat, ROOT_PATH, BUFFER);
		ri.setStorageDir(getHybridPath());
		ri.useLocalFiles = true;
        setRepositoryItem(ri);

		RdbItemHistoryHandler rh = new RdbItemHistoryHandler(this, cat, ROOT_PATH, BUFFER);
		rh.setLatestDir(getHybridPath());
		rh.copyToLatest = true;
        setRepositoryItemHistory(rh);

        setRepositoryUser(new RdbUserRepository(this, cat)); 
		
		setRepositoryGroup(new RDBGroupUserRepository(this, cat));

        setRepositoryAuth(new RDBPermissionAuth(this, cat)); 
		   
        setRepositoryMultiLoginUser(new MultiLoginUserRepository(this, cat)); 
		   
        setRepositoryExternalLogin(new RdbRepositoryUserManager(this, cat, externalLogin));
	}

    /**
     * Ignores its argument; within this class accountInit changes only in openRepository.
     */
    public void setAccountInitialize(boolean t) { }

	/**
	 * @return HYBRID path
	 */
	public String getHybridPath() {
		return HYBRID_PATH;
	}
    
}
