/*
 * Manages categories and items for a repository stored in relational tables (oz_category, oz_item,
 * oz_item_history_ex, oz_perm_category, oz_perm_item, oz_user_history). Item content goes to the
 * adapter's file storage, and when useLocalFiles is set it is also mirrored into a directory tree
 * under storageDir. The mutating public operations take a user object whose toString() is the user
 * name, reject guests, resolve paths to numeric ids through RdbQueryHelper, and check write
 * permission unless the user's admin id is 1048576. Each operation borrows a connection from
 * db.getConnection and gives it back with releaseConnection; on any exception it rolls that
 * connection back and rethrows an OZRepositoryException. Batch methods record per-element failures
 * in caller-supplied arrays, and the interface methods at the end delegate to the *Impl methods
 * with an empty auth comment.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.IOZCategoryAdapter;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.local.LocalFileStore;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.util.PathUtil;
import oz.util.StringUtil;
import oz.util.file.FilePathUtil;


public class RDBCategoryRepository implements IOZCategoryAdapter {
	/**
	 * Owning adapter; it supplies the query helper, the permission checker (authImpl), the tree
	 * helper (dbtree), the file storage, path helpers and the per-user auth repositories that
	 * every operation here calls into.
	 */
	private OZRDBRepositoryAdapter adapter=null;
	public OZLog log = null;
	/**
	 * These three are static, so every instance shares them: each constructor call overwrites
	 * basePath and bufferSize, and setStorageDir changes the local mirror root for all instances
	 * at once.
	 */
	public static String basePath="";
	public static int bufferSize=8192;
	public static String storageDir="";
	/**
	 * Query helper taken from the adapter in the constructor; every method gets and releases its
	 * connections through it and uses it to escape strings, format dates and resolve paths to ids.
	 */
	RdbQueryHelper db=null;
	/**
	 * When true, item creation, category creation, rename, delete and both transfers also change
	 * the matching files and directories under storageDir; when false only the database and the
	 * adapter's file storage are touched.
	 */
	public boolean useLocalFiles=false;
	/**
	 * Bookkeeping for files written under the local mirror; writeItemFile registers new files with
	 * it and deleteCategoryDirectory asks it to empty a directory.
	 */
	private LocalFileStore localStore=null;

	/**
	 * The adapter must already hold its query helper, because db is copied from adapter.db here
	 * and is not re-read later. The basePath passed in also seeds the LocalFileStore.
	 */
	public RDBCategoryRepository(OZRDBRepositoryAdapter adapter,OZLog log,String basePath,int bufferSize) {
		this.adapter=adapter;
		this.log = log;
		RDBCategoryRepository.basePath=basePath;
		RDBCategoryRepository.bufferSize=bufferSize;
		this.db=this.adapter.db;
		this.localStore=new LocalFileStore(basePath);
	}

	@Override
	public IOZRepository getOZRepository() {
		return adapter;
	}

	/**
	 * storageDir starts as an empty string, so a File built from it resolves relative paths
	 * against the process working directory until this is called.
	 */
	public void setStorageDir(String storageDir) {
		RDBCategoryRepository.storageDir=storageDir;
	}

    public int getAccessTypeCategory() {
        return 127983;
    }

    /**
     * Creates items in batch. The i-th entries of itemDescs, categoryIds and streams belong to
     * itemNames[i], and errorCodes and errorMessages must be at least as long as itemNames. A
     * failed item gets "" in the result and its code and message at the same index; the remaining
     * items are still attempted.
     */
    public String[] createItemsInCategoryImpl(
        Object user,
        String itemNames[],
        String itemDescs[],
        String categoryIds[],
        InputStream streams[],
        String comment,
        int errorCodes[],
        String errorMessages[],
        String authComment
    ) throws OZRepositoryException {


		if(itemNames == null) {
			throw new OZRepositoryException("ERROR : Item Name is null.");
		}

		// The guest check runs before any connection is taken, so a guest fails the whole batch
		// with one exception rather than per-item errors.
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,"To create Item in category user must have WRITE permission to category.");
		}

		String cName = "";
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String res[] = null;
		String userId = user.toString();
		String u_name=userId;
		
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			// The outer connection serves only this user lookup: element 0 is used as the
			// permission subject and element 2 as the admin id. Each createItemImpl call takes a
			// connection of its own.
			int[] user_info = db.getUserIds(stmt,userId);
			int p_id = user_info[0];
			int a_id = user_info[2];
			// admin id 1048576 marks the system administrator
			boolean isRoot = a_id == 1048576;
			res = new String[itemNames.length];
			for(int i = 0 ; i < itemNames.length ; i++) {
				try {
				    // u_name equals userId, so the same user name goes in both as the auth user
				    // name and as the name written to the item history.
				    res[i] = createItemImpl(user,itemNames[i],itemDescs[i],p_id,categoryIds[i],isRoot,userId,u_name,streams[i],comment,authComment);
				} catch(OZRepositoryException ore) {
				    // Only OZRepositoryException is caught per item. createItemImpl wraps all its
				    // failures in that type, so in practice a single bad item does not stop the
				    // loop.
				    res[i] = "";
				    errorCodes[i] = ore.getErrorCode();
				    errorMessages[i] = ore.getMessage();
				}
			}
		} catch (Exception e) {
			String errMsg = "fail to create item: ";
			// Reached only for failures outside the per-item loop, such as the user lookup,
			// because per-item errors are caught above.
			if (conn != null) conn.rollback();
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return res;
	}

	/**
	 * Creates one item and returns its full path. The steps run in order: check permission on the
	 * target category, find the category's full path, reject a duplicate name, allocate an id from
	 * the new full path, insert the item and history rows, store the content twice through file
	 * storage, grant the creator rights, mirror the file locally, and log admin actions. The int
	 * userId is the permission subject id from getUserIds, while userName and historyUserName are
	 * name strings.
	 */
	public String createItemImpl(
        Object user,
        String itemName,
        String itemDesc,
        int userId,
        String categoryId,
        boolean isRoot,
        String userName,
        String historyUserName,
        InputStream stream,
        String comment,
        String authComment
    ) throws OZRepositoryException {
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,"To create Item in category user must have WRITE permission to category.");
		}
		OZConnection conn = null;
		Statement stmt = null;
		String createFullName = "";
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			// The name is normalised before it is used in the full path, the duplicate query and
			// the insert, so all three see the same value.
			itemName = adapter.trimAndSanityCheck(itemName,"can't create item","item");

			// getIdsByPath turns the category path into its numeric id; element 0 is the id of the
			// path's last segment.
			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];

			// isRoot comes from the caller, so a root user skips the category write check here as
			// well as the per-item auth grant below.
			if( !isRoot && !adapter.authImpl.checkExecuterAuth(userId, adapter.makePermMask((byte)4,1), cID)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To create Item in category user must have WRITE permission to category");
			}

			String q = "SELECT * FROM oz_category WHERE id = " + cID;
			rs = db.executeQuery(stmt,q);
			String parentFN = "";
			if(rs.next()) {
				// Column 4 of the category row is taken as the parent's full path and joined with
				// the item name. For example, category "/reports" and name "a.ozr" give the item
				// path that makeFullPath builds from those two.
				parentFN = rs.getString(4);
			} else {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("category","an id",""+categoryId));
			}

			createFullName = adapter.makeFullPath(parentFN,itemName);

			rs.close();

			// The duplicate check compares names within the same parent id only, so the same item
			// name may exist under different categories.
			q = "SELECT id FROM oz_item WHERE p_id = "+cID+" AND name = '"+db.escape(itemName)+"'";
			Vector authList = db.queryList(stmt,q);
			if(authList.size() > 0) {
				throw new OZRepositoryException("item '"+createFullName+"' "+"already exists");
			}


			// The id is derived from the escaped full path: makeIdCandidates proposes candidate
			// ids and allocateId picks one that is free in oz_item. Because the id depends on the
			// path, moving or renaming a category later has to reassign ids.
			int newId[] = db.makeIdCandidates(db.escape(createFullName));

			int id = db.allocateId(stmt,"oz_item",newId);
			// The row is inserted positionally, so its value order must match the oz_item column
			// order. The item type comes from the file name through OZItemInfoImpl.getItemType.
			q = "INSERT INTO oz_item VALUES("+id+", "
					+cID
					+", "+"'"+db.escape(itemName)+"',"
					+"'"+db.escape(createFullName)+"',"
					+"'"+db.escape(itemDesc)+"',"
					+db.toSqlDate(new Date())+", "
					+"1, "
					+"-1,"
					+OZItemInfoImpl.getItemType(itemName) + ", "
					+"0, "
					+"'', "
					+"-1, "
					+"0,  "
					+"'' )";

			int ret = db.executeUpdate(stmt,q);

			// The first history row is written with version 0. It matches the version-0 file
			// stored below and the version join used by getItemListInCategory.
			q = "INSERT INTO oz_item_history_ex VALUES("+id+", "
					+"0, "
					+"'"+db.escape(historyUserName)+"', "
					+db.toSqlDate(new Date())+", "
					+"'"+db.escape(createFullName)+"',"
					+"'"+db.escape(comment)+"',"
					+"null )";
			ret += db.executeUpdate(stmt,q);

			// The content is first saved at the location for (id, 0), and that file is then copied
			// to the location for (id, -1). modifyCategoryNameImpl later moves every location from
			// -1 up to the current version, so both copies must exist under the same id.
			String[] dir_info = adapter.fileStorage.getItemFileLocation(id,0);
			adapter.fileStorage.saveItemFile(dir_info[0],dir_info[1],stream,dir_info[0]+"/"+dir_info[1]);

			String temp_path =dir_info[0]+"/"+dir_info[1];
			String[] an_info = adapter.fileStorage.getItemFileLocation(id,-1);
			adapter.fileStorage.copyFile(temp_path,an_info[0]+"/"+an_info[1]);

			// Non-root creators receive auth value 7 on the new item through the item auth
			// repository.
			if(!isRoot) {
				adapter.getRepositoryAuthUserItem().modifyItemUserAuth(user,userName,createFullName,7,authComment);
			}
			// This runs after saveItemFile has already read the stream; writeItemFile rewinds it
			// with reset() before copying.
			if(useLocalFiles) {
				writeItemFile(itemName,categoryId,stream);
			}
            // Only root users get an oz_user_history row here, with action code 18, the item path,
            // the auth comment and the user name.
            if ( isRoot ) {
                q = "INSERT INTO oz_user_history VALUES("
                    +db.toSqlDate(new Date()) + ","
                    +"18,"
                    +"'"+db.escape(createFullName)+"',"
                    +"'"+db.escape(authComment)+"',"
                    +"'"+db.escape(user.toString())+"')";
                ret = db.executeUpdate(stmt,q);
            }

		} catch (Exception e) {
			String errMsg = "fail to create item: ";
			if (conn != null) conn.rollback();
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,errMsg+e.getMessage());
		} finally {

			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}

			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return createFullName;
	}

	/**
	 * Copies the item content to storageDir/categoryId/itemName in bufferSize chunks, creating the
	 * category directory first. The file is opened with append=false, so an existing file of that
	 * name is overwritten.
	 */
	private void writeItemFile(String itemName,String categoryId,InputStream stream) throws OZRepositoryException {
		BufferedOutputStream bos 			= null;
		int					  readBytes		= 0;
		byte				  bytes[]		= new byte[RDBCategoryRepository.bufferSize];
		// categoryId is a slash-separated category path, so the mirror directory tree has the same
		// shape as the category tree, with storageDir as its root.
		File categoryDir = new File(RDBCategoryRepository.storageDir,categoryId);
		File itemFile = new File(categoryDir,itemName);
		try {
			// reset() returns the stream to its last mark so that content already consumed by the
			// storage step can be read again. InputStream.reset throws IOException on streams that
			// do not support it, and that ends up here as an OZRepositoryException.
			stream.reset();
			categoryDir.mkdirs();
			bos = new BufferedOutputStream(new FileOutputStream(itemFile.getAbsolutePath(), false));
			while (true) {
				// The loop stops when read returns -1 at end of stream. With bufferSize 8192, a
				// 20000-byte stream is written as 8192, 8192 and 3616 bytes.
				if (stream == null || (readBytes = stream.read(bytes)) < 0) break;
				bos.write(bytes, 0, readBytes);
			}
			// The file is registered only after a full copy; a failed copy skips registration and
			// the finally block closes the output.
			localStore.registerFile(RDBCategoryRepository.storageDir,itemFile);
		} catch (Exception e) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE, e.getMessage());
		} finally {
			if (bos != null) {try{bos.close();}catch(IOException e){}}
		}
	}

    /**
     * Creates categories in batch. categoryNames[i] is created under categoryPaths[i], and a
     * missing parent is created first. All work shares one connection, and the first failure rolls
     * it back and aborts the batch, so errorCodes and errorMessages are not filled per element
     * here. The input array categoryNames is overwritten with the created full paths and returned.
     */
    public String[] createCategoriesImpl(
        Object user,
        String categoryNames[],
        String categoryPaths[],
        String comment,
        int[] errorCodes,
        String[] errorMessages,
        String authComment
    ) throws OZRepositoryException {
		if(categoryNames == null) {
			throw new OZRepositoryException("ERROR : Category Name is null.");
		}
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CREATE,"To create category user must have WRITE permission.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		String fullPath = "";
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();

			String msg = "can't create category";
			String tableName = "category";
			String userName="";
			int user_id = 0;
			int admin_id = 0;

			int[] user_info = db.getUserIds(stmt, user.toString());
			int p_id = user_info[0];
			admin_id = user_info[2];

			for(int i = 0 ; i < categoryNames.length ; i++) {
				// Only one leading slash is removed; "/abc" becomes "abc" before the sanity check.
				if(categoryNames[i].startsWith("/")) {
					categoryNames[i] = categoryNames[i].substring(1);
				}

				categoryNames[i] = adapter.trimAndSanityCheck(categoryNames[i], msg,tableName);

				// A parent path that does not resolve yields Integer.MIN_VALUE as element 0; that
				// value is handled below by creating the parent.
				int parentId = db.getIdsByPath(stmt,categoryPaths[i],"oz_category")[0];
				// Non-admin users are checked against parentId before a missing parent is created,
				// so the check is made against the unresolved id value.
				if (admin_id != 1048576 ) {
    			if(!adapter.authImpl.checkExecuterAuth(p_id,adapter.makePermMask((byte)4,1),parentId)) {
    				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To create category in category user must have WRITE permission to category");
    			}
				}

				// A missing parent is created on the same connection through
				// createCategoriesOnConnection, which recurses further up as needed. The path is
				// then resolved again, so parentId holds a real id before the insert.
				if(parentId == Integer.MIN_VALUE) {

					String parentName = PathUtil.getParentPath(categoryPaths[i]);
					String parentName_parentPath = PathUtil.getName(categoryPaths[i]);
				    this.createCategoriesOnConnection(conn,user,new String[]{parentName_parentPath},new String[]{parentName},comment,errorCodes,errorMessages, authComment);
					parentId = db.getIdsByPath(stmt,categoryPaths[i],"oz_category")[0];
				}

				// checkDuplicateName is expected to throw when the name already exists under
				// parentId, which aborts the whole batch.
				db.checkDuplicateName(stmt,"oz_category",msg,tableName,parentId,categoryNames[i]);

				// dbtree.insertNode adds the node to the category tree under parentId and returns
				// its new id; the empty last argument is passed through unchanged.
				int newId = adapter.dbtree.insertNode(stmt,"oz_category","category",parentId,categoryNames[i],"");

				// getPathAndName returns the full path at index 0 and the name at index 1. The
				// path replaces the input name in the returned array, and the name is used for the
				// mirror directory.
				String[] id_name_path = db.getPathAndName(stmt,newId,"oz_category");
				categoryNames[i] = id_name_path[0];

				// The user row is read again by name to get id, admin_id and the stored name used
				// for the auth grant.
				String sql = "SELECT id, name,admin_id FROM oz_user WHERE name = '"+db.escape(user.toString())+"'";
				rs = db.executeQuery(stmt,sql);

				if(rs.next()) {
					user_id=rs.getInt("id");
					int user_admin_id=rs.getInt("admin_id");
					userName = rs.getString("name");
					// Auth value 7 on the new category is granted unless the user's admin id is
					// 1048576 or the user id is 1048577.
					if (user_admin_id != 1048576 &&
					    user_id != 1048577) {
						adapter.getRepositoryAuthUserCategory().modifyCategoryUserAuth(
                            user,
                            userName,
                            categoryNames[i],
                            7, authComment);
					}
				}

				// The mirror directory is created as storageDir/categoryPaths[i]/name.
				if(useLocalFiles) {
					createCategoryDirectory(id_name_path[1],categoryPaths[i]);
				}
                // Admin users get an oz_user_history row with action code 14 and the new
                // category's full path.
                if ( admin_id == 1048576 ) {
                    String q = "INSERT INTO oz_user_history VALUES("
                        +db.toSqlDate(new Date()) + ","
                        +"14,"
                        +"'"+db.escape(categoryNames[i])+"',"
                        +"'"+db.escape(authComment)+"',"
                        +"'"+db.escape(user.toString())+"')";
                    int ret = db.executeUpdate(stmt,q);
                }
			}
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = e.getMessage();
			log.error(errMsg, e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CREATE,errMsg);
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}

			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		// The caller's array comes back with its entries replaced by full paths; entries after a
		// failing index are not reached, because the exception leaves the method.
		return categoryNames;
	}
	
    /**
     * Recursive helper for createCategoriesImpl that creates categories on a connection the caller
     * owns. It does not roll back, release the connection or check write permission, and it writes
     * no oz_user_history row; all of these are left to the caller. Exceptions are rewrapped with
     * the category-create code.
     */
    private String[] createCategoriesOnConnection(OZConnection conn, Object user,String categoryNames[], String categoryPaths[], String comment,int[] errorCodes,String[] errorMessages,String authComment) throws OZRepositoryException {
		if(categoryNames == null) {
			throw new OZRepositoryException("ERROR : Category Name is null.");
		}
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CREATE,"To create category user must have WRITE permission.");
		}

		Statement stmt = null;
		String fullPath = "";
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			String msg = "can't create category";
			String tableName = "category";
			String userName="";

			int user_id = 0;
			int admin_id = 0;

			for(int i = 0 ; i < categoryNames.length ; i++) {
				if(categoryNames[i].startsWith("/")) {
					categoryNames[i] = categoryNames[i].substring(1);
				}
				categoryNames[i] = adapter.trimAndSanityCheck(categoryNames[i], msg,tableName);

				int parentId = db.getIdsByPath(stmt,categoryPaths[i],"oz_category")[0];
            // An unresolved parent (Integer.MIN_VALUE) triggers a recursive call one level up.
            // Each call moves one path segment toward the root, so the recursion ends at the first
            // ancestor that already exists.
            if ( parentId == Integer.MIN_VALUE ) {

                    String parentName = PathUtil.getParentPath(categoryPaths[i]);
                    String parentName_parentPath = PathUtil.getName(categoryPaths[i]);
                    this.createCategoriesOnConnection(conn,user,new String[]{parentName_parentPath},new String[]{parentName},comment,errorCodes,errorMessages, authComment);
                    parentId = db.getIdsByPath(stmt,categoryPaths[i],"oz_category")[0];
                }
				
                db.checkDuplicateName(stmt,"oz_category",msg,tableName,parentId,categoryNames[i]);

				int newId = adapter.dbtree.insertNode(stmt,"oz_category","category",parentId,categoryNames[i],"");

				String[] id_name_path = db.getPathAndName(stmt,newId,"oz_category");
				categoryNames[i] = id_name_path[0];
				String sql = "SELECT id, name, admin_id FROM oz_user WHERE name = '"+db.escape(user.toString())+"'";
				rs = db.executeQuery(stmt,sql);

 				// Here the mirror directory is created before the user row is inspected, so it
 				// exists even when no oz_user row matches the name.
 				if(useLocalFiles) {
 					createCategoryDirectory(id_name_path[1],categoryPaths[i]);
 				}
				
				// The same auth-grant rule applies as in createCategoriesImpl: value 7 unless
				// admin_id is 1048576 or the user id is 1048577.
				if(rs.next()) {
					user_id=rs.getInt("id");
					userName = rs.getString("name");
					admin_id=rs.getInt("admin_id");
					if (admin_id != 1048576 &&
					    user_id != 1048577) {
						adapter.getRepositoryAuthUserCategory().modifyCategoryUserAuth(
                            user,
                            userName,
                            categoryNames[i],
                            7,
                            authComment);
					}
				}
			}
		} catch (Exception e) {
			String errMsg = e.getMessage();
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CREATE,errMsg);
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			rs = null;
			stmt = null;
			conn = null;
		}
		return categoryNames;
	}

	/**
	 * Creates storageDir/to/name together with any missing parents. The check is done with
	 * exists() rather than the result of mkdirs, because mkdirs returns false for a directory that
	 * is already there; a directory that already exists therefore counts as success.
	 */
	private void createCategoryDirectory(String name,String to) throws OZRepositoryException {
		File file = null;
		try {
			file = new File(new File(RDBCategoryRepository.storageDir,to),name);
			file.mkdirs();
			boolean ret = file.exists();
			if(!ret) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CREATE,"Failed to create category : "+name);
		} catch (Exception e) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CREATE,e.getMessage());
		} finally {
			file = null;
		}
	}


    /**
     * Renames a category and rewrites everything keyed to it. Ids are derived from full paths, so
     * the category, every descendant category and every descendant item get new ids. Child p_id
     * values, permission rows and item history rows are then updated to those ids, and the item
     * files are moved to the locations for the new ids. The new full path is returned. The
     * description parameter is not written by this method.
     */
    public String modifyCategoryNameImpl(Object user,String categoryId,String newName,String description, String authComment) throws OZRepositoryException {

		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"To modify category user must have WRITE permission.");
		}
		String strFullPath = "";
		OZConnection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		ResultSet rs = null;
		Hashtable fileMove_old=new Hashtable();
		Hashtable fileMove_new=new Hashtable();
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();

			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			// Id 0 is treated as the root category, and renaming it is refused before any other
			// work.
			if( cID == 0 ) {
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"Illegal operation: Could not change the name of root category.");
			}

			int[] user_info = db.getUserIds(stmt, user.toString());
			int p_id = user_info[0];
			int a_id = user_info[2];

			// Admins (admin id 1048576) skip the write check; everyone else needs the write mask
			// on the category itself.
			if( a_id != 1048576 && !adapter.authImpl.checkExecuterAuth(p_id,adapter.makePermMask((byte)4,1),cID) ) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To modify category name in category user must have WRITE permission to category");
			}

			// A second statement is needed because the loops below run updates while the result
			// set from stmt is still being iterated; running those updates on stmt would close
			// that result set.
			stmt1 = conn.createStatement();

			if(newName.startsWith("/")) {
				newName = newName.substring(1);
			}
			// One leading slash is removed and the name is passed through trimAndSanityCheckPath,
			// which is the path variant of the check used when creating.
			newName = adapter.trimAndSanityCheckPath(newName, "can't update category","category");

			String q = "SELECT id, p_id, name, full_path FROM oz_category WHERE id = "+cID;
			rs = db.executeQuery(stmt,q);
			int oldID=0;
			int parent_ID =0;
			String oldName = "";
			String parentFullPath = "";
			String oldFullPath = null;
			if(rs.next()) {
				oldID = rs.getInt(1);
				parent_ID = rs.getInt(2);
				oldName = rs.getString(3);
				oldFullPath = rs.getString(4);
			} else {
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"category has id '"+cID+"' not found");
			}
			rs.close();

			// The name clash is checked among siblings, meaning rows with the same p_id. Renaming
			// to the current name also hits this check, because the category's own row matches.
			q = "SELECT id FROM oz_category WHERE p_id = "+parent_ID+" AND name = '"+db.escape(newName)+"'";
			rs = db.executeQuery(stmt,q);
			if(rs.next()) {
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"category has name '"+newName+"' "+"already exists under category has id '"+oldID);
			}
			rs.close();

			int newId[] = null;
			int id = 0;
			// The parent path is everything before the last slash. For oldFullPath "/a/b" it is
			// "/a"; for a top-level "/b" it is "", which makes the new path "/" + newName once
			// joined.
			parentFullPath = oldFullPath.substring(0,oldFullPath.lastIndexOf("/"));
			String fullPath = adapter.makeFullPath(parentFullPath,newName);

			newId = db.makeIdCandidates(db.escape(fullPath));

			id = db.allocateId(stmt,"oz_category",newId);

			// This statement changes the category's primary key. The three updates that follow
			// move children, items and permission rows from cID to the new id before anything else
			// reads them.
			q = "UPDATE oz_category ";
			q += "   SET id          = "+id+",";
			q += "       name        = '"+db.escape(newName)+"'"+",";
			q += "       full_path   = '"+db.escape(fullPath)+"',";
			q += "       update_time =  "+db.toSqlDate(new Date())+" ";
			q += " WHERE id = "+cID;
		    int ret = 0;
			ret = db.executeUpdate(stmt,q);

			q = "UPDATE oz_category ";
			q += "   SET p_id          = "+id;
			q += " WHERE p_id = "+cID;
			ret = db.executeUpdate(stmt,q);

			q = "UPDATE oz_item ";
			q += "   SET p_id  = "+id;
			q += " WHERE p_id  = "+cID;
			ret = db.executeUpdate(stmt,q);

			q = "UPDATE oz_perm_category ";
			q += "   SET object_id  = "+id;
			q += " WHERE object_id  = "+cID;
			ret = db.executeUpdate(stmt,q);

			// Descendant categories are found by path prefix, and the row that was just renumbered
			// is excluded by its new id.
			q = "SELECT id, name, full_path FROM oz_category WHERE full_path like  '"+db.escape(oldFullPath)+"/%'"+" AND id <> "+id;
			rs = db.executeQuery(stmt,q);
			id= 0;
			while(rs.next()) {
				int sub_cID = rs.getInt(1);
				String sub_name = rs.getString(2);
				String sub_fullpath = rs.getString(3);
				// The old prefix is cut off in two steps. With parent "/a", old name "b" and a
				// descendant "/a/b/x/y": removing "/a/" leaves "b/x/y", and dropping up to the
				// first slash leaves "x/y", which is joined to "/a/" + newName.
				sub_fullpath = sub_fullpath.substring(parentFullPath.length()+1);
				sub_fullpath = sub_fullpath.substring(sub_fullpath.indexOf("/")+1);
				sub_fullpath = adapter.makeFullPath(parentFullPath+"/"+newName,sub_fullpath);
				newId = db.makeIdCandidates(db.escape(sub_fullpath));
				id = db.allocateId(stmt1,"oz_category",newId);

				q = "UPDATE oz_category ";
				q += "   SET id          = "+id+",";
				q += "       full_path   = '"+db.escape(sub_fullpath)+"'";
				q += " WHERE id = "+sub_cID;
				ret = db.executeUpdate(stmt1,q);

				q = "UPDATE oz_category ";
				q += "   SET p_id          = "+id;
				q += " WHERE p_id = "+sub_cID;
				ret = db.executeUpdate(stmt1,q);

				q = "UPDATE oz_item ";
				q += "   SET p_id  = "+id;
				q += " WHERE p_id  = "+sub_cID;
				ret = db.executeUpdate(stmt1,q);

				q = "UPDATE oz_perm_category ";
				q += "   SET object_id  = "+id;
				q += " WHERE object_id  = "+sub_cID;
				ret = db.executeUpdate(stmt1,q);
			}

			// Items are matched by their old path prefix. The item rows still hold their old full
			// paths at this point, because only p_id was changed above, so this match still finds
			// them.
			q = "SELECT id, name, full_path, version, item_type FROM oz_item WHERE full_path like  '"+db.escape(oldFullPath)+"/%'";
			rs = db.executeQuery(stmt,q);
			id = 0;
			String oldItemPath = "";
			int max_version = 0;
			int item_type = 0;
			while(rs.next()) {
				int sub_id = rs.getInt(1);
				String sub_name = rs.getString(2);
				String sub_fullpath = rs.getString(3);
				max_version = rs.getInt(4);
				item_type = rs.getInt(5);
				sub_fullpath = sub_fullpath.substring(parentFullPath.length()+1);
				sub_fullpath = sub_fullpath.substring(sub_fullpath.indexOf("/")+1);
				sub_fullpath = adapter.makeFullPath(parentFullPath+"/"+newName,sub_fullpath);
				newId = db.makeIdCandidates(db.escape(sub_fullpath));

				id = db.allocateId(stmt1,"oz_item",newId);

				q = "UPDATE oz_item ";
				q += "   SET id          = "+id+",";
				q += "       full_path   = '"+db.escape(sub_fullpath)+"'";

				q += " WHERE id = "+sub_id;
				ret = db.executeUpdate(stmt1,q);

				q = "UPDATE oz_item_history_ex ";
				q += "   SET id = "+id;
				q += " WHERE id = "+sub_id;
				ret = db.executeUpdate(stmt1,q);

				q = "UPDATE oz_perm_item ";
				q += "   SET object_id = "+id;
				q += " WHERE object_id = "+sub_id;
				ret = db.executeUpdate(stmt1,q);

				// Every stored copy is moved, from version -1 (the copy made at creation) up to
				// the current version. For version 2 that means four moves: -1, 0, 1 and 2.
				for (int j=-1 ; j<=max_version ; j++){
					String oldDir_info[] = adapter.fileStorage.getItemFileLocation(sub_id,j);
					String old_Path =oldDir_info[0]+"/"+oldDir_info[1];

					String newDir_info[] = adapter.fileStorage.getItemFileLocation(id,j);
					String new_Path =newDir_info[0]+"/"+newDir_info[1];

					adapter.fileStorage.moveItemFile(old_Path,new_Path,item_type);
					// Each successful move is recorded right away, keyed by the old path and
					// holding the new path and the item type, so the catch block can move exactly
					// these files back.
					fileMove_old.put(old_Path,new_Path);
					fileMove_new.put(old_Path,item_type+"");
				}
			}


			// The local mirror is renamed last, after all database and file-storage updates have
			// succeeded.
			if(useLocalFiles) {
				renameCategoryDirectory(categoryId, newName);
			}

            // Admins get an oz_user_history row with action code 16 that holds the old and new
            // paths.
            if ( a_id == 1048576 ) {
                String hist_data = "Before : "+categoryId + ", After : "+fullPath;
                String history = db.escape(hist_data);
                q = "INSERT INTO oz_user_history VALUES("
                    +db.toSqlDate(new Date()) + ","
                    +"16,"
                    +"'"+history+"',"
                    +"'"+db.escape(authComment)+"',"
                    +"'"+db.escape(user.toString())+"')";
                ret = db.executeUpdate(stmt,q);
            }
            strFullPath = fullPath;
            
		} catch (Exception e) {
			// move the already relocated item files back
			try {
				// The file moves are undone before the database rollback, and any error while
				// undoing is ignored so that the rollback and the rethrow still happen.
				Enumeration fileMove_Keys = fileMove_old.keys();
				while ( fileMove_Keys.hasMoreElements() ){

					String old_fullPath=(String)fileMove_Keys.nextElement();
					String new_fullPath=(String)fileMove_old.get(old_fullPath);
					String str_item_type=(String)fileMove_new.get(old_fullPath);
					adapter.fileStorage.moveItemFile(new_fullPath,old_fullPath,Integer.parseInt(str_item_type));
				}
			} catch (Exception ew4) {
			}
			if (conn != null) conn.rollback();
			String errMsg = "fail to update category name: ";
			log.error(errMsg , e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (stmt1 != null) stmt1.close();
			} catch (Exception e) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			stmt1 = null;
			conn = null;
		}
		return strFullPath;

	}


	/**
	 * Renames the mirror directory storageDir/from to a sibling called `to` under the same parent.
	 * For from "/a/b" and to "c", the target is storageDir/a/c. The method fails if the source is
	 * missing, if the target already exists, or if renameTo returns false.
	 */
	private void renameCategoryDirectory(String from, String to) throws OZRepositoryException {
		boolean isRenamed = false;
		if(from == null || "".equals(from)) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"ERROR : Category ID is null.");
		if(to == null || "".equals(to)) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"ERROR : New Category Name is null.");
		File srcCategoryDir = new File(storageDir,from);
		boolean ret = srcCategoryDir.exists();
		if(!ret) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"ERROR : Source file name is not exists.");

		String parentDir = PathUtil.getParentPath(from);
		File fileTo  = new File(new File(storageDir,parentDir),to);
		ret = fileTo.exists();
		if(ret) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"ERROR : Target file name is exists.");
		isRenamed = srcCategoryDir.renameTo(fileTo);
		if(!isRenamed) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME, "Category change failed. If you are using will not be able to change in another program.");
		log.debug(from+" rename  "+to+"="+isRenamed);
	}

	/**
	 * Deletes categories one by one through deleteCategoryImpl, which uses a connection and
	 * transaction of its own for each. A failure sets false at that index and fills the error
	 * arrays there, and the loop then continues with the next id.
	 */
	public boolean[] deleteCategoriesImpl(Object user,String categoryIds[],boolean options[],String comment,int[] errorCodes,String[] errorMessages, String authComment) throws OZRepositoryException {
		if(categoryIds == null) {
			throw new OZRepositoryException("ERROR : Category ID is null.");
		}
		boolean[] result = new boolean[categoryIds.length];
		for(int i = 0 ; i < categoryIds.length ; i++) {
			try {
			    result[i] = deleteCategoryImpl(user,categoryIds[i],authComment);
			} catch(OZRepositoryException ore) {
			    result[i] = false;
			    errorCodes[i] = ore.getErrorCode();
			    errorMessages[i] = ore.getMessage();
			}
		}
		return result;
	}

	/**
	 * Empties and removes the mirror directory for a category, but keeps the mirror root when the
	 * id is "/". Any failure is logged and not rethrown, so the database delete that called it is
	 * not undone.
	 */
	private void deleteCategoryDirectory(String categoryId) throws OZRepositoryException {
		if(categoryId == null) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_DELETE,"ERROR : Category ID is null.");
		File categoryDir = null;
		try {
		    categoryDir = new File(RDBCategoryRepository.storageDir,categoryId);
		    localStore.clearDirectory(categoryDir);
			if(!StringUtil.isEqual("/",categoryId) && !categoryDir.delete()) {
				String errMsg = "[File : "+categoryDir.getPath()+"] Removing file failed.\n" + "check if the file is used by another process";
				throw new IOException(errMsg);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			categoryDir = null;
		}
	}

	/**
	 * Deletes a category subtree. Permission rows for every node in the subtree are deleted first,
	 * then the tree node, then the items whose parent is any of the descendant ids, then the
	 * permission rows of the items that were actually removed. Returns true or throws.
	 */
	protected boolean deleteCategoryImpl(Object user,String categoryId,String authComment) throws OZRepositoryException {

		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_DELETE,"To delete category user must have WRITE permission.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		String fullPath = "";
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			String deleteQuery = "";
			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];

			int[] user_info = db.getUserIds(stmt, user.toString());
			int p_id = user_info[0];
			int a_id = user_info[2];
			if( a_id != 1048576 && !adapter.authImpl.checkExecuterAuth(p_id,adapter.makePermMask((byte)4,1),cID) ) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To delete category in category user must have WRITE permission to category");
			}

			Vector categoryIds = new Vector();
			categoryIds.addElement(new Integer(cID));
			// The descendant ids are collected before deleteNode runs, because they are needed
			// afterwards to find the items under the removed categories. An empty list means the
			// id did not resolve.
			Vector list = adapter.dbtree.getDescendantIds(stmt,"oz_category",categoryIds);
			if (list.size() == 0) {
			    throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_DELETE,OZErrorCode.makeMsgCannotFindAhasB("a category","an id",""+categoryId));
			}


            // The tree is stored as nested sets; every node in the subtree has lft and rgt inside
            // the root's bounds. For a root with lft 2 and rgt 9, a child with lft 3 and rgt 4
            // matches the query.
            String topQuery = "SELECT distinct lft, rgt from oz_category where id = " + cID;
            rs = db.executeQuery(stmt,topQuery);
            if ( !rs.next() ) {
                throw new OZRepositoryException(cID+" is not found. Can't delete Category.");
            }
            int lft = rs.getInt(1);
            int rgt = rs.getInt(2);
            Vector nodeInfos = new Vector();
            String sql = "SELECT id from oz_category  where lft >= " + lft +" and rgt <= "+rgt;
            rs = null;
            rs = db.executeQuery(stmt,sql);
            if ( rs.next() ) {
                do {
                    nodeInfos.add(rs.getString(1));
                } while ( rs.next() );
            } else {
                throw new OZRepositoryException("Something is wrong... Can't delete Category.");
            }
            int affectedRows = 0;
            // Permission rows are deleted row by row for each subtree id before the tree node is
            // removed, while the ids can still be listed.
            for( int i=0; i<nodeInfos.size(); i++ ) {
                deleteQuery = "DELETE FROM oz_perm_category  WHERE object_id = " + nodeInfos.get(i);
                int ret = db.executeUpdate(stmt,deleteQuery);
            }
            
            affectedRows += adapter.dbtree.deleteNode(stmt,"oz_category","category",cID);

            // makeIdCondition turns the descendant id list into a condition on p_id; the same
            // condition is used for the select, the delete and the follow-up select.
            String sql1 = db.makeIdCondition(list,"p_id");
            sql = "SELECT distinct id FROM oz_item WHERE "+sql1;
            Vector items = db.queryList(stmt,sql);
            if(items.size() >0){
                deleteQuery = "DELETE FROM oz_item WHERE "+db.makeIdCondition(items,"id")+" AND "+sql1;
                int ret = db.executeUpdate(stmt,deleteQuery);
                affectedRows += ret;
            }
            sql = "SELECT distinct id FROM oz_item WHERE "+sql1;
            Vector items1 = db.queryList(stmt,sql);
            // The follow-up select finds items that still exist, and removing them from the list
            // leaves only the items actually deleted. Permission rows are then deleted only for
            // those.
            items.removeAll(items1);
            if(items.size() >0){
                deleteQuery = "DELETE FROM oz_perm_item  WHERE "+db.makeIdCondition(items,"object_id");
                int itemAuthDeleteNums=0;
                itemAuthDeleteNums += db.executeUpdate(stmt,deleteQuery);
            }

            // The mirror directory is removed after the database changes; failures there are only
            // logged.
            if(useLocalFiles) {
                deleteCategoryDirectory(categoryId);
            }
            // Admins get an oz_user_history row with action code 15 and the deleted category path.
            if ( a_id == 1048576 ) {
                String q = "INSERT INTO oz_user_history VALUES("
                    +db.toSqlDate(new Date()) + ","
                    +"15,"
                    +"'"+db.escape(categoryId)+"',"
                    +"'"+db.escape(authComment)+"',"
                    +"'"+db.escape(user.toString())+"')";
                int ret = db.executeUpdate(stmt,q);
            }
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = "fail to delete category: ";
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_DELETE,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return true;
	}

	public boolean[] unDeleteCategory(Object user,String categoryIds[],String targetCategoryId,int[] errorCodes,String[] errorMessages) throws OZRepositoryException {
		throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_NOT_SUPPORT, "Not supported.");
	}

	/**
	 * Despite the name, this only checks whether the item path resolves to a row in oz_item; the
	 * category and the user are not consulted.
	 */
	public boolean hasTheItemInCategory(Object user,String itemId) throws OZRepositoryException {
		if(itemId == null) throw new OZRepositoryException("ERROR : Item ID is null.");

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();

			int id = db.getIdsByPath(stmt,itemId,"oz_item")[0];
			// Integer.MIN_VALUE is the not-found value from getIdsByPath, so any other id means
			// the item exists.
			if(id != Integer.MIN_VALUE) {
				return true;
			}

		} catch (Exception e) {
			if (conn != null) conn.rollback();
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_EXIST_CHECK,e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return false;
	}

	/**
	 * Counts the items whose parent is the category; subcategories and their items are not
	 * included.
	 */
	public int getItemCountInCategory(Object user,String categoryId) throws OZRepositoryException {
		
		if(categoryId == null) {
			throw new OZRepositoryException("ERROR : Category ID is null.");
		}
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		// Stays -1 only if the count query returns no row.
		int itemCount=-1;
		
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			String sql="SELECT count(id) FROM oz_item WHERE p_id = "+cID;
			rs=stmt.executeQuery(sql);
		  	if(rs.next()) {
		  		itemCount=rs.getInt(1);
		  	}
			
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_EXIST_CHECK,e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return itemCount;
	}

	/**
	 * Builds an item info list for the category's direct items in two steps: it collects the item
	 * ids, then joins those items with the checkout user, the owning user, the category and the
	 * history row for the current version. When the category has no items, an empty list is
	 * returned without running the join.
	 */
	public IOZItemInfoList getItemListInCategory(Object user,String categoryId) throws OZRepositoryException {

		if(categoryId == null) {
			throw new OZRepositoryException("ERROR : Category ID is null.");
		}

		String sql="";

		OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        OZItemInfoListImpl iil = new OZItemInfoListImpl();

        try {
			conn = db.getConnection();
			stmt = conn.createStatement();

			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			String itemIdQuery = "SELECT distinct id FROM oz_item WHERE p_id = "+cID;
			Vector itemIds = db.queryList(stmt,itemIdQuery);

			if(itemIds.size() > 0) {
				// Because these are inner joins, an item is listed only if its chkout_uid and u_id
				// both match oz_user rows and an oz_item_history_ex row exists for its current
				// version.
				sql += "SELECT oz_item.*, "
					+"       oz_user1.name chkout_user_name, "
					+"       oz_category.name category_name, "
					+"       oz_category.full_path category_full_path "
					+", chkin_cmt "
					+"  FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category"
					+" ,oz_item_history_ex "
					+" WHERE "
					+ db.makeIdCondition(itemIds,"oz_item.id")
					+"   AND oz_category.id = oz_item.p_id "
					+"   AND oz_user1.id = oz_item.chkout_uid "
					+"   AND oz_user2.id = oz_item.u_id"
					+ " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";
				rs = db.executeQuery(stmt,sql);
				iil = adapter.makeItemInfoList(iil,rs,(byte)0,"" ,new Vector() , new Hashtable() );
			}
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg ="fail to get item list in category: ";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_ITEM_LIST,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return iil;
	}

	/**
	 * Returns the full path of the item's parent category, found by joining on p_id and matching
	 * the item's full path. Returns null when no item has that path.
	 */
	public String getCategoryIdOfItem(Object user,String itemId) throws OZRepositoryException {
		if(itemId == null || "".equals(itemId)) {
			throw new OZRepositoryException("ERROR : Item ID :"+itemId);
		}

		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String fullPath = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();


			rs = stmt.executeQuery(" select oz_category.full_path from oz_item, oz_category  where oz_item.p_id = oz_category.id  and oz_item.full_path = '"+db.escape(itemId)+"'");

			if(rs.next()) {
				fullPath = rs.getString(1);
			}

		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg ="fail to get category id of item: ";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GETID,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return fullPath;
	}

	/**
	 * Builds a category info for the path, including its parent and the caller's permission. The
	 * permission is 7 for admins and for users directly under the root user, 3 for guests, and
	 * otherwise whatever the category auth repository reports for the user and path.
	 */
	public IOZCategoryInfo getCategoryInfo(Object user,String categoryId) throws OZRepositoryException {

		if(categoryId==null || "".equals(categoryId)) {
			throw new OZRepositoryException("ERROR : Category ID :"+categoryId);
		}

		OZConnection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		ResultSet rs = null;

		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();

			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			String name = user.toString();
			int[] user_info = db.getUserIds(stmt, name);
			int p_id = user_info[0];
			int a_id = user_info[2];

			OZCategoryInfoImpl ii = new OZCategoryInfoImpl();

			String q = "";
			q += "SELECT oz_category.* " ;
			q += "  FROM oz_category "; 
			q += " WHERE oz_category.id = "+cID;
			q += " ORDER BY oz_category.update_time";

		    rs = db.executeQuery(stmt,q);


			if(rs.next()) {
				ii.setCategoryID(rs.getString("full_path"));
				ii.setCategoryName(rs.getString("name"));
				ii.setComment("");
				ii.setCreateUserID("");
				ii.setCreateUserName("");
				ii.setDesc(rs.getString("description"));
				int parent_id = rs.getInt("p_id");
				// A p_id of -1 is taken to mean the category has no parent, and the parent fields
				// are then set to "".
				if( parent_id != -1 ) {
					String[] parent = db.getPathAndName(stmt1,parent_id,"oz_category");
					ii.setParentCategoryID(parent[0]);
					ii.setParentCategoryName(parent[1]);
				}else{
					ii.setParentCategoryID("");
					ii.setParentCategoryName("");
				}
				// isUserUnderRoot opens its own connection, so this check briefly uses a second
				// connection.
				if( a_id == 1048576 || isUserUnderRoot(p_id) ) {
					ii.setPerm(7);
				} else if(RdbQueryHelper.isGuest(user.toString())) {
					ii.setPerm(3);
				} else {
					int auth_id = adapter.getRepositoryAuthUserCategory().getUserAuthToCategory(user, name, categoryId);
					ii.setPerm(auth_id);
				}
				// The stored update_time is reported as epoch milliseconds.
				ii.setUpdateTime(rs.getTimestamp("update_time").getTime());
			} else {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category","an id",""+categoryId));
			}
			return ii;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg ="fail to get category info: ";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_INFO,errMsg+e.getMessage());
		} finally{
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (stmt1 != null) stmt1.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			stmt1 = null;
			conn = null;
		}
	}

	/**
	 * Reads one category on a statement the caller supplies and fills in only the category id,
	 * which is the full path. It does not close the statement. getCategoryInfos uses it to read
	 * many categories on one statement.
	 */
	private IOZCategoryInfo getCategoryInfoOnStatement(Statement stmt,int cID) throws OZRepositoryException {

		ResultSet rs = null;

		try {
			OZCategoryInfoImpl ii = new OZCategoryInfoImpl();

			String q = "";
			q += "SELECT oz_category.* " ;
			q += "  FROM oz_category "; 
			q += " WHERE oz_category.id = "+cID;
			q += " ORDER BY oz_category.update_time";

		    rs = db.executeQuery(stmt,q);


			if(rs.next()) {
				ii.setCategoryID(rs.getString("full_path"));
			} else {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("a category","an id",""+cID));
			}
			return ii;
		} catch (Exception e) {
			String errMsg ="fail to get category info: ";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_INFO,errMsg+e.getMessage());
		} finally{
			try {
			if (rs != null) rs.close();
			} catch (Exception e1) {}
			rs = null;
		}
	}

	/**
	 * True when the user's oz_user row has p_id 0; getCategoryInfo treats such users like admins
	 * when it sets the permission.
	 */
	public boolean isUserUnderRoot(int user_id) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		String sql = "";
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();

			sql = "SELECT p_id FROM oz_user WHERE id = "+user_id+" AND p_id = " + 0;
			Vector ret = db.queryList(stmt,sql);
			if(ret.size() > 0) {
				return true;
			}

		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = e.getMessage();
			log.error(errMsg,e);
			throw new OZRepositoryException(errMsg);
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return false;
	}

    /**
     * With recursive set, selects the category and its descendants through dbtree, joined to
     * oz_user on u_id, and builds the info list from that result. Without it, returns the category
     * itself plus its direct children through getChildCategoriesWithSelf, which uses a connection
     * of its own.
     */
    public IOZCategoryInfoList getCategoryListInCategory(Object user,String categoryId, boolean recursive) throws OZRepositoryException {

		if(categoryId == null || "".equals(categoryId)) {
			throw new OZRepositoryException("ERROR : Category ID :"+categoryId);
		}
		OZConnection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();

			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			Vector categoryIds = new Vector();
			categoryIds.addElement(new Integer(cID));
			if(recursive) {
				// The extra select column, table and join fragments are passed into dbtree's
				// descendant query, so each row also carries the owner's user name.
				rs = adapter.dbtree.selectDescendants(stmt,"oz_category",categoryIds,", oz_user.name",", oz_user"," AND P1.u_id = oz_user.id ");

				Vector categoryAuthList = new Vector();
				OZCategoryInfoListImpl retList = new OZCategoryInfoListImpl();

				IOZCategoryInfoList allTree=adapter.makeCategoryInfoList(stmt1,retList,rs,categoryAuthList,(byte)(1|2|4),new Vector() ,new Hashtable() );
				return allTree;
			}else{
				return getChildCategoriesWithSelf(user,categoryId);
			}
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = "fail to get child categories of category has id '"+categoryId+"': ";
			log.error(errMsg+e.getMessage(),e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_CHILD,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (stmt1 != null) stmt1.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			stmt1 = null;
			conn = null;
		}
    }

	/**
	 * Lists the direct children of a category and does not include the category itself.
	 * transferCategoryImpl uses it to check for a sibling name clash at the target.
	 */
	protected IOZCategoryInfoList getChildCategories(Object user,String categoryId) throws OZRepositoryException {

	    if(categoryId == null || "".equals(categoryId)) {
	        throw new OZRepositoryException("ERROR : Category ID :"+categoryId);
	    }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        try {
            conn = db.getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();

            int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
            String sql = "select * from oz_category where p_id = "+cID;
            rs = db.executeQuery(stmt,sql);
            OZCategoryInfoListImpl retList = new OZCategoryInfoListImpl();
            IOZCategoryInfoList childTree=adapter.makeCategoryInfoList(stmt1,retList, rs, null,(byte)(1|2|4),new Vector() ,new Hashtable() );
            return childTree;
			} catch (Exception e) {
				if (conn != null) conn.rollback();
				String errMsg = "fail to get child categories of category has id '"+categoryId+"': ";
				log.error(errMsg+e.getMessage(),e);
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_CHILD,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (stmt1 != null) stmt1.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			stmt1 = null;
			conn = null;
		}
	}
	
	/**
	 * Same as getChildCategories, except the query also matches the category's own row, so the
	 * parent comes back together with its children.
	 */
	private IOZCategoryInfoList getChildCategoriesWithSelf(Object user,String categoryId) throws OZRepositoryException {

	    if(categoryId == null || "".equals(categoryId)) {
	        throw new OZRepositoryException("ERROR : Category ID :"+categoryId);
	    }

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        try {
            conn = db.getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();

            int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
            String sql = "select * from oz_category where p_id = "+cID+" or id = "+cID;
            rs = db.executeQuery(stmt,sql);
            OZCategoryInfoListImpl retList = new OZCategoryInfoListImpl();
            IOZCategoryInfoList childTree=adapter.makeCategoryInfoList(stmt1,retList, rs, null,(byte)(1|2|4),new Vector() ,new Hashtable() );
            return childTree;
			} catch (Exception e) {
				if (conn != null) conn.rollback();
				String errMsg = "fail to get child categories of category has id '"+categoryId+"': ";
				log.error(errMsg+e.getMessage(),e);
				throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_CHILD,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (stmt1 != null) stmt1.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			stmt1 = null;
			conn = null;
		}
	}	


	public IOZItemInfoList getDeletedItemListInCategory(Object user,String categoryId) throws OZRepositoryException {
		throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_NOT_SUPPORT, "Not supported.");
	}

	public IOZItemInfoList getSearchItemListInCategory(Object user,String categoryId,String searchType,long startTime,long endTime,int condType,String dir,String keyword) throws OZRepositoryException {
		throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_NOT_SUPPORT, "Not supported.");
	}

    /**
     * Moves items to another category by changing their full_path and p_id while keeping their
     * ids. The caller needs write permission on the target, and non-admins also need permission on
     * each source item. The first name clash or denied item aborts the whole batch and rolls
     * everything back.
     */
    public boolean transferItemsImpl(Object user,String[] sourceIds, String targetCategoryId, String comment) throws OZRepositoryException {
		if(targetCategoryId == null || "".equals(targetCategoryId)) {
			throw new OZRepositoryException("ERROR : Target Category ID :"+targetCategoryId);
		}
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY,"To transfer item, you must have WRITE permission.");
		}
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = db.getConnection();
			stmt = conn.createStatement();

			Vector sql_list = new Vector();

			int[] user_info = db.getUserIds(stmt, user.toString());
			int a_id = user_info[2];
			int p_id = db.getIdsByPath(stmt,targetCategoryId,"oz_category")[0];
			if( a_id != 1048576 && !adapter.authImpl.checkExecuterAuth(user_info[0],adapter.makePermMask((byte)4,1),p_id) ) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To transfer item to category user must have WRITE permission to category");
			}

			for(int i = 0 ; i < sourceIds.length ; i++) {
				String originPath = sourceIds[i];
				// The source item check goes through the path and the user name with
				// makePermMask((byte)4,0), unlike the id-based category check above.
				if( a_id != 1048576 && !adapter.authImpl.checkUserAuth(user.toString(),adapter.makePermMask((byte)4,0),originPath) ) {
					throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W,"To transfer item user must have WRITE permission to item");
				}

				String resourceName = PathUtil.getName(originPath);
				// The new path is the target path plus the item's last segment, normalised. For
				// example, target "/r/t" and item "/r/s/a.ozr" give "/r/t/a.ozr".
				String newPath =  FilePathUtil.normalizePath(targetCategoryId+"/"+resourceName);
				String query = "select * from oz_item where full_path ='"+db.escape(newPath)+"'";
				rs = db.executeQuery(stmt,query);

				// An existing item at the target path aborts before any row of this item is
				// changed.
				if (rs.next()) throw new Exception ("Same item name exist under the target category :"+newPath);
				rs.close();


				String q = "update oz_item set full_path = '"+db.escape(newPath)+"',"
						+" p_id = "+p_id+", "
						+"update_time =  "+db.toSqlDate(new Date())
						+" where full_path  = '"+db.escape(sourceIds[i])+"'";
				stmt.executeUpdate(q);
				sql_list.add(q);
				if(a_id == 1048576) {
					String hist_data = "Before : "+sourceIds[i] + ", After : "+newPath;
					String history = db.escape(hist_data);
					q = "INSERT INTO oz_user_history VALUES("
							+db.toSqlDate(new Date()) + ","
							+"21,"
							+"'"+history+"',"
							+"'"+db.escape(comment)+"',"
							+"'"+db.escape(user.toString())+"')";
					db.executeUpdate(stmt,q);
				}
			}

			// The executed update statements are collected in order and passed to registerQueries
			// only after every item has been moved.
			db.registerQueries(sql_list);

			// Mirror files are moved after all database updates have succeeded.
			if(useLocalFiles) {
				moveItemFiles(sourceIds,targetCategoryId);
			}

			return true;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = "fail to transfer item target category(cID:"+targetCategoryId+") ";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
	}

  /**
   * Moves each mirrored item file storageDir/from[i] into storageDir/to, keeping its file name.
   * Only an exception makes the result false; the boolean returned by renameTo is not examined.
   */
  private boolean moveItemFiles(String[] from,String to) throws OZRepositoryException {
		if(from == null) throw new OZRepositoryException("ERROR : Item ID is null.");
		File categoryFrom = null;
		File fileTo = null;
		String resourceName = null;
		for(int i = 0 ; i < from.length ; i++) {
			categoryFrom = new File(RDBCategoryRepository.storageDir,from[i]);
			resourceName = categoryFrom.getName();
			try {
				fileTo = new File(new File(RDBCategoryRepository.storageDir,to),resourceName);
				categoryFrom.renameTo(fileTo);
			}catch(Exception e) {
				log.error(e.getMessage(),e);
				return false;
			}
		}
		return true;
    }

	/**
	 * Moves a category subtree under a new parent. A sibling with the same name at the target
	 * (compared case-insensitively) is rejected, and non-admins need write permission on both the
	 * source and the target. The tree node is moved, then the stored paths of every moved category
	 * are rewritten, then the mirror directory is moved.
	 */
	public boolean transferCategoryImpl(Object user,String sourceId, String targetCategoryId, String authComment) throws OZRepositoryException {

		if(sourceId == null || "".equals(sourceId)) throw new OZRepositoryException("ERROR : Category ID :"+sourceId);

		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY,"To transfer category, you must have WRITE permission.");
		}


		OZConnection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		ResultSet rs = null;

		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();

				int[] user_info = db.getUserIds(stmt, user.toString());
				int a_id = user_info[2];

				// getChildCategories opens a connection of its own, so the name check reads data
				// outside this method's connection.
				IOZCategoryInfoList targetChildren = getChildCategories(user,targetCategoryId);
				String thisName = PathUtil.getName(sourceId);
				for(int i =0 ; i < targetChildren.getSize(); i++) {
					if(thisName.equalsIgnoreCase(targetChildren.getCategoryInfo(i).getCategoryName())) throw new Exception("Same category name exist under the target category.");
				}

				int sourceID = db.getIdsByPath(stmt,sourceId,"oz_category")[0];
				int target_parentID = db.getIdsByPath(stmt,targetCategoryId,"oz_category")[0];
				if( a_id != 1048576 && !(adapter.authImpl.checkExecuterAuth(user_info[0],adapter.makePermMask((byte)4,1),sourceID)
						&& adapter.authImpl.checkExecuterAuth(user_info[0],adapter.makePermMask((byte)4,1),target_parentID)) ) {
					throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To transfer category user must have WRITE permission to both categories");
				}



				Vector categoryIds = new Vector();
				categoryIds.addElement(new Integer(sourceID));
				// The subtree ids are collected before moveNode, and their infos are read after it
				// on the same statement. updateMovedPaths receives the ids together with those
				// infos.
				Vector movedIds = adapter.dbtree.getDescendantIds(stmt,"oz_category",categoryIds);
				int affectedRows =  adapter.dbtree.moveNode(stmt,"oz_category","category",sourceID, target_parentID);
				affectedRows+=adapter.dbtree.updateMovedPaths(stmt1,movedIds ,getCategoryInfos(movedIds,stmt));
		  	if(useLocalFiles) {
		  		moveCategoryDirectory(sourceId,targetCategoryId);
		  	}

            if ( a_id == 1048576 ) {
                // The history row needs the new path, so it is read back after the move; admins
                // get action code 17 with the before and after paths.
                String newCategoryId = db.getPathAndName(stmt,sourceID,"oz_category")[0];
                String hist_data = "Before : "+sourceId + ", After : "+newCategoryId;
                String history = db.escape(hist_data);
                String q = "INSERT INTO oz_user_history VALUES("
                    +db.toSqlDate(new Date()) + ","
                    +"17,"
                    +"'"+history+"',"
                    +"'"+db.escape(authComment)+"',"
                    +"'"+db.escape(user.toString())+"')";
                int ret = db.executeUpdate(stmt,q);
            }

			return true;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = "fail to update target category(cID:"+targetCategoryId+") "
					 +"of given category(cID:"+sourceId+")";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (stmt1 != null) stmt1.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			stmt1 = null;
			conn = null;
		}
	}

	/**
	 * Moves storageDir/from into storageDir/to, keeping the last segment of the name; it reports
	 * false only when an exception is thrown.
	 */
	private boolean moveCategoryDirectory(String from,String to) throws OZRepositoryException {
		if(from == null)
			throw new OZRepositoryException("ERROR : category ID is null.");
		File categoryFrom = new File(RDBCategoryRepository.storageDir,from);
		String resourceName = categoryFrom.getName();
		File fileTo = new File(new File(RDBCategoryRepository.storageDir,to),resourceName);
		try {
			categoryFrom.renameTo(fileTo);
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
			return false;
		}
		return true;
	}


	/**
	 * Reads each category id in the Vector (it must hold Integer elements) into an info on the
	 * given statement. The result has the same length and order as the input, and the first id
	 * that is missing throws.
	 */
	protected IOZCategoryInfo[] getCategoryInfos(Vector dirs,Statement stmt) throws OZRepositoryException {
		IOZCategoryInfo[] infos = new IOZCategoryInfo[dirs.size()];
		for(int i = 0 ; i < infos.length ; i++) {
			infos[i] = this.getCategoryInfoOnStatement(stmt,((Integer)dirs.elementAt(i)).intValue());
		}
		return infos;
	}

	/**
	 * Batch item creation that works like createItemsInCategoryImpl, but creation time times[i] is
	 * applied to item i. times must be at least as long as itemNames, and per-item failures are
	 * recorded in the error arrays.
	 */
	public String[] createItemsAtTimesImpl(Object user,String itemNames[],String itemDescs[],String categoryIds[],InputStream streams[],String comment,long times[],int errorCodes[],String[] errorMessages) throws OZRepositoryException {
		if(itemNames == null) {
			throw new OZRepositoryException("ERROR : Item Name is null.");
		}

		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,"To create Item in category user must have WRITE permission to category.");
		}

		OZConnection conn = null;
		Statement stmt = null;
		String conType = "";
		ResultSet rs = null;
		String res[] = null;
		String userId = user.toString();
		String u_name=userId;

		
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			int[] user_info = db.getUserIds(stmt,user.toString());
			int p_id = user_info[0];
			int a_id = user_info[2];
			boolean isRoot = a_id == 1048576;
			res = new String[itemNames.length];
			for(int i = 0 ; i < itemNames.length ; i++) {
			  try {
			    res[i] = createItemAtTimeImpl(user,itemNames[i],itemDescs[i],p_id,categoryIds[i],isRoot,userId,u_name,streams[i],comment,times[i]);
			  } catch(OZRepositoryException ore) {
                res[i] = "";
                errorCodes[i] = ore.getErrorCode();
                errorMessages[i] = ore.getMessage();
              }
            }
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = "fail to create item: ";
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,errMsg+e.getMessage());
		} finally {

			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return res;
	}    


	/**
	 * Works like createItemImpl, but the item row and its first history row carry the given
	 * epoch-millisecond time instead of the current time. The auth grant uses an empty comment,
	 * and no oz_user_history row is written even for root.
	 */
	public String createItemAtTimeImpl(Object user,
			String itemName,
			String itemDesc,
			int userId,
			String categoryId,
			boolean isRoot,
			String userName,
			String historyUserName,
			InputStream stream,
			String comment,
			long time) throws OZRepositoryException {
				
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,"To create Item in category user must have WRITE permission to category.");
		}
		OZConnection conn = null;
		Statement stmt = null;
		String createFullName = "";
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			itemName = adapter.trimAndSanityCheck(itemName,"can't create item","item");

			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			
			if( !isRoot && !adapter.authImpl.checkExecuterAuth(userId, adapter.makePermMask((byte)4,1), cID)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W,"To create Item in category user must have WRITE permission to category");
			}
			String q = "SELECT * FROM oz_category WHERE id = " + cID;
			rs = db.executeQuery(stmt,q);
			String parentFN = "";
			if(rs.next()) {
				parentFN = rs.getString(4);
			} else {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("category","an id",""+categoryId));
			}
			createFullName = adapter.makeFullPath(parentFN,itemName);
			rs.close();

			q = "SELECT id FROM oz_item WHERE p_id = "+cID+" AND name = '"+db.escape(itemName)+"'";
			Vector authList = db.queryList(stmt,q);
			if(authList.size() > 0) {
				throw new OZRepositoryException("item '"+createFullName+"' "+"already exists");
			}			
			int newId[] = db.makeIdCandidates(db.escape(createFullName));

			int id = db.allocateId(stmt,"oz_item",newId);
			// The value order must match the oz_item columns exactly as in createItemImpl; only
			// the date expression differs.
			q = "INSERT INTO oz_item VALUES("+id+", "
				+cID
				+", "+"'"+db.escape(itemName)+"',"
				+"'"+db.escape(createFullName)+"',"
				+"'"+db.escape(itemDesc)+"',"
				+db.toSqlDate(new Date(time)) + ", "
				+"1, "
				+"-1,"
				+OZItemInfoImpl.getItemType(itemName) + ", "
				+"0, "
				+"'', "
				+"-1, "
				+"0,  "
				+"'' )";
			int ret = db.executeUpdate(stmt,q);

			q = "INSERT INTO oz_item_history_ex VALUES("+id+", "
				+"0, "
				+"'"+db.escape(historyUserName)+"', "
				+db.toSqlDate(new Date(time))+", "
				+"'"+db.escape(createFullName)+"',"
				+"'"+db.escape(comment)+"',"
				+"null )";
			ret += db.executeUpdate(stmt,q);

      String[] dir_info = adapter.fileStorage.getItemFileLocation(id,0);
			adapter.fileStorage.saveItemFile(dir_info[0],dir_info[1],stream,dir_info[0]+"/"+dir_info[1]);

			String temp_path =dir_info[0]+"/"+dir_info[1];
			String[] an_info = adapter.fileStorage.getItemFileLocation(id,-1);
			adapter.fileStorage.copyFile(temp_path,an_info[0]+"/"+an_info[1]);

			if(!isRoot) {
				adapter.getRepositoryAuthUserItem().modifyItemUserAuth(user,userName,createFullName,7,"");
			}
			if(useLocalFiles) {
				writeItemFile(itemName,categoryId,stream);
			}
            
		} catch (Exception e) {
			String errMsg = "fail to create item: ";
			if (conn != null) conn.rollback();
			log.error(errMsg+e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE,errMsg+e.getMessage());
		} finally {

			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e1) {}

			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return createFullName;
	}

	/**
	 * Sets the description and update_time of one category after the usual guest and write checks.
	 * It returns true or throws; its errors use the same error code as a rename.
	 */
	public boolean updateCategoryDescription(Object user,String categoryId,String description) throws OZRepositoryException {
		if(RdbQueryHelper.isGuest(user.toString())) {
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,"To modify category user must have WRITE permission.");
		}
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = db.getConnection();
			stmt = conn.createStatement();
			int cID = db.getIdsByPath(stmt,categoryId,"oz_category")[0];
			int[] user_info = db.getUserIds(stmt, user.toString());
			int p_id = user_info[0];
			int a_id = user_info[2];
			if( a_id != 1048576 && !adapter.authImpl.checkExecuterAuth(p_id,adapter.makePermMask((byte)4,1),cID) ) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W, "To modify category name in category user must have WRITE permission to category");
			}
			String q = "UPDATE oz_category ";
			q += "SET        description        = '"+db.escape(description)+"',";
			q += "       update_time =  "+db.toSqlDate(new Date())+" ";
			q += " WHERE id = "+cID;
			db.executeUpdate(stmt,q);
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			String errMsg = "fail to update category name: ";
			log.error(errMsg , e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_UPDATENAME,errMsg+e.getMessage());
		} finally {
			try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			} catch (Exception e) {}
			db.releaseConnection(conn);
			rs = null;
			stmt = null;
			conn = null;
		}
		return true;
	}
	
	@Override
	public String[] createItemInCategory(Object context, String[] itemName, String[] itemDesc, String[] categoryId,
			InputStream[] stream, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException {
		// The interface methods pass "" as the auth comment, so admin history rows written through
		// them have an empty comment.
		return this.createItemsInCategoryImpl(context, itemName, itemDesc, categoryId, stream, comment, errorCode, errorMessage, "");
	}
	
	@Override
	public String[] createCategory(Object context, String[] categoryName, String[] categoryPath, String comment,
			int[] errorCode, String[] errorMessage) throws OZRepositoryException {
		return this.createCategoriesImpl(context, categoryName, categoryPath, comment, errorCode, errorMessage, "");
	}

	@Override
	public String modifyCategoryName(Object context, String categoryId, String newCategoryName, String comment)
			throws OZRepositoryException {
		return this.modifyCategoryNameImpl(context, categoryId, newCategoryName, comment, "");
	}

	@Override
	public boolean[] deleteCategory(Object context, String[] categoryId, boolean[] preview, String comment,
			int[] errorCode, String[] errorMessage) throws OZRepositoryException {
		return this.deleteCategoriesImpl(context, categoryId, preview, comment, errorCode, errorMessage, "");
	}
	
	@Override
	public boolean transferItem(Object context, String[] sourceId, String targetCategoryId)
			throws OZRepositoryException {
		return this.transferItemsImpl(context, sourceId, targetCategoryId, "");
	}
	
	@Override
	public boolean transferCategory(Object context, String sourceId, String targetCategoryId)
			throws OZRepositoryException {
		return this.transferCategoryImpl(context, sourceId, targetCategoryId, "");
	}
	
}
