/*
 * Answers version-history requests for items kept in a relational repository: rolling an item back
 * to an earlier version, reading a past version's content by version number or by check-in time,
 * listing history rows, removing one history version, and editing a version's check-in time or
 * comment. Most methods follow one path: a permission check through the adapter's user and auth
 * objects, where admins skip the per-item check, then a connection and Statement from the shared
 * query helper, then SQL over the oz_item and oz_item_history_ex tables, then file work through
 * the adapter's fileStorage. A finally block closes the statement and releases the connection.
 * repositoryPath, bufferSize and latestDir are static, so the latest constructor or setLatestDir
 * call sets them for every instance. removeHistoryItem calls getHistoryItemList first and relies
 * on that list being sorted by ascending version.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemHistoryHandler;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;

public class RdbItemHistoryHandler implements ItemHistoryHandler {
	
	/** RDBRepository Adapter **/
	private OZRDBRepositoryAdapter adapter = null;
	
	/** Log 처리 **/
	public OZLog log = null;
	
	/** 저장소 정보 **/
	public static String repositoryPath = "";
	
	/** 기본 버퍼 사이즈 **/
	public static int bufferSize = 512 * 16;
	
	/** 최신 버전을 저장한 디렉토리 **/
	public static String latestDir = "";
	
	/** 롤백시 최신버전 디렉토리에 파일을 복사한다. **/
	public boolean copyToLatest = false;
	
	/** Rdb Helper **/
	RdbQueryHelper dbHelper = null;
	
	/**
	 * 생성자 
	 */
	public RdbItemHistoryHandler(OZRDBRepositoryAdapter _adapter, OZLog _log, String _repositoryPath, int _bufferSize) {
		this.adapter = _adapter;
		repositoryPath = _repositoryPath;
		bufferSize = _bufferSize;
		dbHelper = adapter.db;
		log = _log;
	}
	
	/**
	 * 최신 버전 디렉토리를 지정한다.
	 */
	public void setLatestDir(String latestDir) { RdbItemHistoryHandler.latestDir = latestDir; }
	
	/**
	 * 해당 핸들러를 사용하는 RDBRepositroy
	 * @return
	 */
	public IOZRepository getOZRepository(){ return adapter;	}
	
	/**
	 * 접근 타입을 리턴한다.
	 * @return int : 접근 타입
	 */
	public int getAccessTypeItemHistory() {	return 503;	}
	
	/**
	 * 이전 버전으로 롤백한다. 
	 * @param		userObj				사용자 ID
	 * @param		itemPath			아이템 절대주소
	 * @param		version				이전 버전명
	 * @param		comment				롤백 설명
	 * @return									롤백 성공 여부
	 * @throws	OZRepositoryException
	 */
	public boolean rollBackItem(Object userObj, String itemPath, int version, String comment) throws OZRepositoryException {
		// A non-admin user must pass checkUserAuth on itemPath with the mask from
		// makePermMask((byte) 4, 0); otherwise the call fails before any database work.
		if (!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
			if(!adapter.getAuth().checkUserAuth(userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, userObj + " is not permission by item : " + itemPath);
			}
		}
		
		OZConnection conn = null;
		Statement stmt = null;
		String itemId = "";
		ResultSet rs = null;
		
		try {
			// 최신 버전 정보를 얻고 
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			
			// Reads the item's id and current version from the row with org = 1; itemPath is
			// escaped because it is placed inside a quoted SQL literal.
			String query = "SELECT id, version FROM oz_item "
	             + " where full_path = '" + dbHelper.escape(itemPath) + "' AND org = 1";
			
			rs = dbHelper.executeQuery(stmt, query);
			
			// ID 값이 있는지 확인한다.
			if(!rs.next()) {
				// 해당 Item정보가 없으면 Exception 처리를 한다.
				rs.close();
				// This is thrown inside the try, so the catch below logs it and rethrows it with
				// the rollback error code.
				throw new OZRepositoryException("fail to rollback item: " + "item has id '" + itemPath + "' and over version '" + version + "' not found");
			}
			
			int id = rs.getInt("id");	// oz_item 테이블의 id값
			// The version before the rollback, used as the upper bound when deleting newer version
			// files.
			int orgVersion = rs.getInt("version");
			
			rs.close();

			// 새 버전 정보를 쓰고 
			query = "UPDATE oz_item "
             + "   SET version = " + version + ", "
             + "       update_time = " + dbHelper.toSqlDate(new Date())
             + " WHERE id = " + id + "   AND org = 1";
			// The item's current version becomes the requested one, and update_time is stamped
			// with the current time.
			dbHelper.executeUpdate(stmt, query);
			
			// 현재 버전 레코드 이후 버전들을 모두 삭제한다.
			query = "DELETE   FROM oz_item_history_ex"
          + "  WHERE id = " + id + "   AND version > " + version;
			// Example: current version 5 and rollback to 3 delete history rows 4 and 5, then call
			// deleteVersionFiles(id, 4, 5) to drop their stored files.
			dbHelper.executeUpdate(stmt, query);

			// 현재 버전 이후의 버전 파일들을 모두 삭제한다.
			adapter.fileStorage.deleteVersionFiles(id, (version + 1), orgVersion);
			
			// 롤백할 버전의 파일을 현재 파일 위치(-1)에 복사한다.
			String target[] = adapter.fileStorage.getItemFileLocation(id, version);
			String source = target[0] + "/" + target[1];

			// The location for -1 is the destination; the rolled-back version's file is copied
			// there.
			target = adapter.fileStorage.getItemFileLocation(id, -1);
			adapter.fileStorage.copyFile(source, target[0] + "/" + target[1]);

			// 사용자가 원하여 최신의 버전에도 파일로 복사한다.
			if(copyToLatest) {
				// copyFile logs an IOException instead of throwing it, so a failed copy to
				// latestDir still lets the rollback return true.
				copyFile(source, itemPath);
			}
		}
		catch(Exception e) {
			String errorMsg = "fail to rollback item: ";
			// Every exception, including the not-found case above, ends here and is logged and
			// rethrown as an OZRepositoryException; files deleted or copied before the failure are
			// not restored by this block.
			if (conn != null) conn.rollback();
			this.log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_ROLLBACK, errorMsg + e.getMessage());
		}
		finally {
			try {
				// Close errors are swallowed so that releaseConnection below always runs.
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;
				stmt = null;
			}catch(Exception ignore) {
			}
			
			dbHelper.releaseConnection(conn);
		}
		// Reached only on success; every failure path throws.
		return true;
	}
	
	/**
	 * 파일을 복사한다.
	 * @param sourceFile			롤백할 버전의 파일 경로
	 * @param targetFile			최신버전 디렉토리 아래의 대상 경로
	 * @throws	OZRepositoryException
	 */
	private void copyFile(String sourceFile, String targetFile) throws OZRepositoryException {
		try {	
			// sourceFile is a full storage path, while targetFile is resolved under latestDir; the
			// loop copies 1024-byte chunks until read returns -1 at end of file.
			FileInputStream fis = new FileInputStream( sourceFile );
			FileOutputStream fos = new FileOutputStream( latestDir + File.separator + targetFile );
			
			byte[] buf = new byte[1024];
			int i = 0;
			while( (i = fis.read(buf)) >= 0 )
				fos.write( buf, 0, i );
			fis.close();
			fos.close();
		}
		catch(IOException e) {
			// The IOException is logged and not rethrown, so callers see no failure.
			log.error("fail to copy item to latest version: ", e);
		}
	}
	
	/**
	 * 이전버전 컨텐츠를 가져오기
	 * @param		userObj			사용자 ID
	 * @param		itemPath		아이템 절대주소
	 * @param		oldVersion		이전 버전 명
	 * @return							해당 버전의 컨텐트 스트림
	 * @throws	OZRepositoryException
	 */
	public InputStream getItemByVersion(Object userObj, String itemPath, int oldVersion) throws OZRepositoryException {
		// Uses the same permission mask and error code as rollBackItem.
		if (!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
			if(!adapter.getAuth().checkUserAuth(userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, userObj + " is not permission by item : " + itemPath);
			}
		}
		OZConnection conn = null;
		Statement stmt = null;
		String filePath = "";
		
		try {
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			// The first id returned for the path is taken; an empty result raises an index
			// exception, which the catch below wraps with the get-by-version code.
			int id = dbHelper.getIdsByPath(stmt, itemPath, "oz_item")[0];
			
			String targetFile[] = adapter.fileStorage.getItemFileLocation(id, oldVersion);
			filePath = targetFile[0] + "/" + targetFile[1];
			// The returned stream stays open after the statement and connection are released; the
			// caller owns it and must close it.
			return new BufferedInputStream(new FileInputStream(filePath));
		}
		catch(Exception e) {
			String errorMsg = "fail to get item at '" + filePath + "'";
			if (conn != null) conn.rollback();
			log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_GET_BY_VERSION, errorMsg + e.getMessage());
		}
		finally {
			try {
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception ignore) {
			}
			dbHelper.releaseConnection(conn);
		}
	}

	
	
	/**
	 * 아이템의 변경 이력을 가져온다.
	 * @param		userObj						사용자 ID
	 * @param		itemPath					아이템 절대주소
	 * @return									아이템 변경 이력 목록
	 * @throws	OZRepositoryException
	 */
	public IOZHistoryInfoList getHistoryItemList(Object userObj, String itemPath) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		String filePath = "";
		OZHistoryInfoListImpl list = null;
		
		try {
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			
			// This check runs inside the try, so a denial is caught below and rethrown with the
			// history-list error code, not the security code.
			if (!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
				if(!adapter.getAuth().checkUserAuth(userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
					throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, userObj + " is not permission by item : " + itemPath);
				}
			}
			
			// Joins each history row to its item by id, filters on the escaped full path and sorts
			// by ascending version, so the last element is the newest version.
			String query ="SELECT oz_item_history_ex.*, oz_item.name as iname, oz_item.full_path as ifullpath "
					+ " FROM oz_item, oz_item_history_ex "
          + " WHERE oz_item.id = oz_item_history_ex.id and oz_item.full_path = '" 
					+ dbHelper.escape(itemPath) + "'"
					+ " ORDER BY oz_item_history_ex.version";
			
			ResultSet rs = dbHelper.executeQuery(stmt, query);
			list = new OZHistoryInfoListImpl();
			
			while(rs.next()) {
				OZHistoryInfoImpl historyInfo = new OZHistoryInfoImpl();
				
				// 이력정보릐 Create Comment는 빈 값으로 한다.
				historyInfo.setHistoryCheckInComment("");
				
				// Columns are read by position from oz_item_history_ex.*: 2 is the version, 3 the
				// user, 4 the check-in time and 6 the comment, so these positions follow the
				// table's column order; a null time here throws and is wrapped below.
				historyInfo.setHistoryCheckInTime(rs.getTimestamp(4).getTime());
				historyInfo.setHistoryCheckInUser(rs.getString(3));
				historyInfo.setHistoryItemVersion(rs.getInt(2));
				
				// The item ID is set to the full path string, not the numeric id.
				historyInfo.setItemID(rs.getString("ifullpath"));
				historyInfo.setItemName(rs.getString("iname"));
				
				// Replaces the blank placeholder with column 6; a null column leaves the comment
				// null.
				historyInfo.setHistoryCheckInComment(rs.getString(6));
				list.addHistoryInfo(historyInfo);
			}
		}
		catch(Exception e) {
			String errorMsg = "fail to get item history: ";
			if (conn != null) conn.rollback();
			log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_HISTORY_LIST, errorMsg + e.getMessage());
		}
		finally {
			try {
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception ignore) {
			}
			dbHelper.releaseConnection(conn);
		}
		// An item with no history rows yields an empty list, not null.
		return list;
	}

	/**
	 * 삭제된 아이템의 정보를 가져온다.
	 * 
	 * @param		userObj						사용자 ID
	 * @param		itemPath					아이템 절대주소
	 * @return									지원하지 않음
	 * @throws	OZRepositoryException
	 */
	public IOZHistoryInfoList getDeleteHistoryItemInfo(Object userObj, String itemPath) throws OZRepositoryException {
		
		// Always throws; this repository type offers no deleted-item history.
		throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_NOT_SUPPORT,"Not supported.");
	}
	
	
	/**
	 * 버전에 해당하는 아이템 삭제
	 * @param		userObj						사용자 ID
	 * @param		itemPath					아이템 절대주소
	 * @param   version         이력으로 보유한 버전 정보
	 * @return 									성공/실패
	 * @throws	OZRepositoryException
	 */
	public boolean removeHistoryItem(Object userObj, String itemPath, int version) throws OZRepositoryException {
		
		if(RdbQueryHelper.isGuest(userObj.toString())) throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CLR_HISTORY, "Guest user can not remove History Item.");
		
		// Versions below 1 are rejected before any database access.
		if(version < 1) {
			String errorMsg = "fail to clear item history : version should be bigger than 1";
	  	log.error(errorMsg);
	  	throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CLR_HISTORY, errorMsg);
		}
		
		IOZHistoryInfoList firstVersionList = getHistoryItemList(userObj, itemPath);
	  // Because the list is in ascending version order, its last element is the newest version;
	  // example: with versions 1, 2 and 3, removing 3 is refused while 1 or 2 may be removed.
	  int lastVersion = firstVersionList.getHistoryInfo(firstVersionList.getSize()-1).getHistoryItemVersion();
	  
	  if(lastVersion == version) {
	  	String errorMsg = "fail to clear item history : Unable to delete the last version";
	  	log.error(errorMsg);
	  	throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CLR_HISTORY, errorMsg);
	  }

		OZConnection conn = null;
		Statement stmt = null;
		String query = "";
		String errorMsg = "";
		
		try {
			
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			
			int id = dbHelper.getIdsByPath(stmt, itemPath, "oz_item")[0];
			
			query = "DELETE FROM oz_item_history_ex "
          + " WHERE id = " + id + " AND version = " + version;
			// Only the single matching history row is deleted, then deleteVersionFiles with the
			// same version as both bounds removes just that version's files; the row is deleted
			// before the files.
			dbHelper.executeUpdate(stmt, query);
			adapter.fileStorage.deleteVersionFiles(id, version, version);
		
			// Returns true on success; every failure throws.
			return true;
		
		} catch(Exception e) {
			errorMsg = "fail to clear item history: ";
			if (conn != null) conn.rollback();
			log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CLR_HISTORY, errorMsg + e.getMessage());
		} finally {
			try {
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception ignore) {
			}
			dbHelper.releaseConnection(conn);
		}
	}
	
	/**
	 * 날짜지정을 통해서 이전버전 컨텐츠를 가져오기
	 * @param		userObj				사용자 ID
	 * @param		itemPath			아이템 절대주소
	 * @param		checkInDate 		변경 시점
	 * @return							변경 시점에 일치하는 컨텐트 스트림
	 * @throws	OZRepositoryException
	 */
	public InputStream getItemByTime(Object userObj, String itemPath, long checkInDate) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String filePath = "";
		
		if(!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
			if(!adapter.getAuth().checkUserAuth(userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
				// A read failure here reports the read-permission code, unlike the write code used
				// by the other methods.
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_R, userObj + " is not permission by item : " + itemPath);
			}
		}
		
		try {
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			
			int id = dbHelper.getIdsByPath(stmt, itemPath, "oz_item")[0];
			// Picks the newest history row checked in at or before checkInDate; example: v1 at
			// 10:00 and v2 at 12:00 give v1 for 11:00, v2 for 13:00 and no row for 09:00.
			String query="SELECT version "
	           + " FROM oz_item_history_ex "
	           + " WHERE oz_item_history_ex.id = " + id 
	           + " and chkin_time <= " + dbHelper.toSqlDate(new Date(checkInDate)) 
	           + " ORDER BY chkin_time desc";
			
			rs = dbHelper.executeQuery(stmt, query);
			if(rs.next()) {
				int version = rs.getInt(1);
				String targetFile[] = adapter.fileStorage.getItemFileLocation(id, version);
				filePath = targetFile[0] + "/" + targetFile[1];
				// As in getItemByVersion, the caller must close the returned stream.
				return new BufferedInputStream(new FileInputStream(filePath));
			}
			else {
				// When no version precedes the given time, null is returned instead of throwing,
				// so callers must check for it.
				return null;
			}
		}
		catch(Exception e) {
			String errorMsg = "fail to get item at '" + filePath + "'";
			if (conn != null) conn.rollback();
			log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_GET_BY_VERSION, errorMsg + e.getMessage());
		}
		finally {
			try {
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;
				stmt = null;
			}catch(Exception ignore) {
			}
			dbHelper.releaseConnection(conn);
		}
	}
	
	
	/**
	 * 이력 시간 변경
	 * @param   userObj       사용자 ID
	 * @param   itemPath      아이템 전체 경로
	 * @param   versionNo     아이템 버전
	 * @param   modifyTime    변경하고자 하는 시간
	 */
	public boolean setHistoryCheckInTime(Object userObj, String itemPath, int versionNo, long modifyTime) throws OZRepositoryException {

		if (!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
			if (!adapter.getAuth().checkUserAuth( userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, userObj + " is not permission by item : " + itemPath);
			}
		}
		
		OZConnection conn = null;
		Statement stmt = null;
		String newItemId = "";
		ResultSet rs = null;
		
		try {
			
			conn = dbHelper.getConnection();
			stmt = conn.createStatement();
			
			// The item id is resolved from the path, and then only the row for versionNo is
			// updated with the new check-in time.
			int itemId = dbHelper.getIdsByPath(stmt, itemPath, "oz_item")[0];
			String query = "UPDATE oz_item_history_ex "
              + "   SET chkin_time = " + dbHelper.toSqlDate(new Date(modifyTime))
              + " WHERE id = " + itemId
              + "   AND version = " + versionNo;

			// The update count is not inspected, so true is returned whenever no exception occurs,
			// even if no row matched.
			dbHelper.executeUpdate(stmt, query);
		}
		catch(Exception e) {
			// Failures here are reported with the rollback error code and message.
			String errorMsg = "fail to rollback item: ";
			if (conn != null) conn.rollback();
			this.log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_ROLLBACK, errorMsg + e.getMessage());
		}
		finally {
			try {
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch(Exception ignore) { }
			dbHelper.releaseConnection(conn);
		}
		return true;
	}
	
	
	/**
	 * 이력 코멘트 변경
	 * @param   userObj       사용자 ID
	 * @param   itemPath      아이템 전체 경로
	 * @param   versionNo     아이템 버전
	 * @param   comment       변경하고자 하는 코멘트
	 */
	public boolean setHistoryCheckInComment(Object userObj, String itemPath, int versionNo, String comment) throws OZRepositoryException {
		
		if (!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
			if(!adapter.getAuth().checkUserAuth(userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, userObj + " is not permission by item : " + itemPath);
			}
		}
		
		OZConnection conn = null;
		Statement stmt = null;
		String newItemId = "";
		ResultSet rs = null;
		
		try {
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			
			int itemId = dbHelper.getIdsByPath(stmt, itemPath, "oz_item")[0];
			
			// The comment is escaped because it sits inside a quoted literal; the id and version
			// are numeric and concatenated directly.
			String query = "UPDATE oz_item_history_ex "
          + "   SET chkin_cmt = '" + dbHelper.escape(comment) + "' "
          + " WHERE id = " + itemId
          + "   AND version = " + versionNo;
			
			dbHelper.executeUpdate(stmt, query);
		}
		catch(Exception e){
			String errorMsg = "fail to rollback item: ";
			if (conn != null) conn.rollback();
			this.log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_ROLLBACK, errorMsg + e.getMessage());
		}

		finally{
			try{
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;
				stmt = null;
			} catch(Exception ignore) { }
			dbHelper.releaseConnection(conn);
		}
		return true;
	}
	
	/**
	 * 시간 역순으로 아이템의 변경 이력을 가져온다.
	 * @param		userObj						사용자 ID
	 * @param		itemPath					아이템 절대주소
	 * @return									아이템 변경 이력 목록
	 * @throws	OZRepositoryException
	 */
	public IOZHistoryInfoList getHistoryItemListByTime(Object userObj, String itemPath) throws OZRepositoryException {
		OZConnection conn = null;
		Statement stmt = null;
		String filePath = "";
		OZHistoryInfoListImpl list = null;
		
		try {
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();

			// As in getHistoryItemList, a denial raised inside the try is rethrown with the
			// history-list error code.
			if(!adapter.getRepositoryUser().isCheckAdmin(userObj, userObj.toString())) {
				if(!adapter.getAuth().checkUserAuth(userObj.toString(), adapter.makePermMask((byte) 4, 0), itemPath)) {
					throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, userObj + " is not permission by item : " + itemPath);
				}
			}

			// Same query and row mapping as getHistoryItemList, but sorted by check-in time with
			// the newest first, so the last element is the oldest entry, not the newest version.
			String query ="SELECT oz_item_history_ex.*, oz_item.name as iname, oz_item.full_path as ifullpath "
					+ " FROM oz_item, oz_item_history_ex "
          + " WHERE oz_item.id = oz_item_history_ex.id and oz_item.full_path = '" 
					+ dbHelper.escape(itemPath) + "'"
					+ " ORDER BY oz_item_history_ex.chkin_time DESC";
			
			ResultSet rs = dbHelper.executeQuery(stmt, query);
			list = new OZHistoryInfoListImpl();
			
			while(rs.next()) {
				OZHistoryInfoImpl historyInfo = new OZHistoryInfoImpl();
				
				// 이력정보릐 Create Comment는 빈 값으로 한다.
				historyInfo.setHistoryCheckInComment("");
				
				historyInfo.setHistoryCheckInTime(rs.getTimestamp(4).getTime());
				historyInfo.setHistoryCheckInUser(rs.getString(3));
				historyInfo.setHistoryItemVersion(rs.getInt(2));
				
				historyInfo.setItemID(rs.getString("ifullpath"));
				historyInfo.setItemName(rs.getString("iname"));
				
				historyInfo.setHistoryCheckInComment(rs.getString(6));
				list.addHistoryInfo(historyInfo);
			}
		}
		catch(Exception e) {
			String errorMsg = "fail to get item history: ";
			if (conn != null) conn.rollback();
			log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_HISTORY_LIST, errorMsg + e.getMessage());
		}
		finally {
			try {
				if(stmt != null) stmt.close();
				stmt = null;
			}catch(Exception ignore) {
			}
			dbHelper.releaseConnection(conn);
		}
		return list;
	}
	
	/**
	 * OZItemInfo 에 시간값을 변경 지정
	 * @param info
	 */
	public void updateItemTime(Object userObj, String itemPath, IOZItemInfo info, long checkInDate) throws OZRepositoryException {
		// No permission check is made, and userObj is not used.
		OZConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String filePath = "";
		
		try {
			conn = dbHelper.getConnection();
			
			stmt = conn.createStatement();
			int id = dbHelper.getIdsByPath(stmt, itemPath, "oz_item")[0];
			// Uses the same time filter as getItemByTime but reads chkin_time, so info receives
			// the check-in time of the newest version at or before checkInDate.
			String query="SELECT chkin_time "
	           + " FROM oz_item_history_ex "
	           + " WHERE oz_item_history_ex.id = " + id 
	           + " and chkin_time <= " + dbHelper.toSqlDate(new Date(checkInDate)) 
	           + " ORDER BY chkin_time desc";
			
			rs = dbHelper.executeQuery(stmt, query);
			// info must be an OZItemInfoImpl, since any other type raises a ClassCastException
			// that is wrapped below; when no row matches, info is left unchanged.
			if(rs.next()) {
				((OZItemInfoImpl)info).setUpdateTime(rs.getTimestamp(1).getTime());
			}
		}
		catch(Exception e) {
			String errorMsg = "fail to get item at '" + filePath + "'";
			if (conn != null) conn.rollback();
			log.error(errorMsg + e.getMessage(), e);
			throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_GET_BY_VERSION, errorMsg + e.getMessage());
		}
		finally {
			try {
				if(rs != null) rs.close();
				if(stmt != null) stmt.close();
				rs = null;
				stmt = null;
			}catch(Exception ignore) {
			}
			dbHelper.releaseConnection(conn);
		}
	}
	
}
