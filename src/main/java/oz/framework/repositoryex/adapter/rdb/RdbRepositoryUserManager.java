/*
 * Creates repository user accounts in the oz_user table and passes login to an optional external
 * login hook. Both creation methods first offer the new name and password to the external hook, if
 * one was given, and abort when it returns a non-empty message. They then take one connection and
 * statement from the adapter's query helper, reject a name that already exists, insert the row and
 * release the connection in finally. On a failure they roll the connection back and rethrow an
 * OZRepositoryException with the user-create error code. The adapter, its query helper and the
 * adapter manager obtained at construction are shared by every call.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import oz.dm.meta.xmldtd.Base64;
import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.PasswordEncryptor;
import oz.framework.repositoryex.RepositoryAuthenticator;
import oz.util.StringUtil;

/**
 * RDBMSユーザマネージャ.
 */
public class RdbRepositoryUserManager implements RepositoryAuthenticator {
  private OZRDBRepositoryAdapter adapter = null;
  private OZRepositoryAdapterManager adapterManager = null;
  public OZLog log = null;

  private OZRepositoryExternalLogin externalLogin = null;
  /**
   * Static, so one encryptor serves every instance; it is used only for the admin password, while
   * group users go through the adapter's crypto.
   */
  protected static PasswordEncryptor passwordEncryptor = new PasswordEncryptor();
  RdbQueryHelper dbHelper = null;
  private boolean externalLoginEnabled = false;

  public RdbRepositoryUserManager(OZRDBRepositoryAdapter _adapter, OZLog logger,
      OZRepositoryExternalLogin externalRepoLogin) {

    adapter = _adapter;
    log = logger;
    // The query helper is taken from the adapter once, and all SQL in this class runs through it.
    dbHelper = adapter.db;
    externalLogin = externalRepoLogin;
    // externalLoginEnabled is set only here, and is true exactly when a non-null hook is passed
    // in.
    if (externalLogin != null)
      externalLoginEnabled = true;
    try {
      // If getInstance throws, the exception is discarded and adapterManager stays null.
      adapterManager = OZRepositoryAdapterFactory.getInstance();
    } catch (Exception e) {
      // do nothing
    }

  }

  /**
   * 管理者アカウントの作成を実行する
   * 
   * @param _name ユーザ名
   * @param password パスワード
   * @return 成否（true/false)
   * @throws OZRepositoryException
   */
  public boolean createAdminUser(String _name, String password) throws OZRepositoryException {
    // The external hook runs before any database work, so a rejection there stops creation before
    // a connection is opened.
    String extRet = externalLogin == null ? null : externalLogin.createUser(log, _name, password);
    if (!StringUtil.isEmpty(extRet))
      throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_CREATE, extRet);

    Statement stmt = null;
    OZConnection con = null;
    ResultSet ret = null;
    boolean success = true;

    try {
      con = dbHelper.getConnection();
      stmt = con.createStatement();

      // すでに存在するかチェック
      String ck = "SELECT id FROM oz_user WHERE name = '" + dbHelper.escape(_name)
          + "'";
      ret = dbHelper.executeQuery(stmt, ck);
      // Any row with the same name counts as a duplicate; the catch below wraps this exception
      // again under the user-create code.
      if (ret.next()) {
        throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_EXIST_NAME,
            "user has name '" + _name + "' already exists.");
      }
      ret.close();

      String insertSql = "";

      // The admin sits directly under the root, so its full path is the name with a leading slash;
      // for example "root" gives "/root".
      String full_path = "/" + _name;

      // Values are positional, so their order must match the oz_user column order; the admin row
      // uses the fixed id 1048576 in both its first and last values and a date of time zero.
      insertSql = "INSERT INTO oz_user VALUES(1048576"
          + ",0, '" + dbHelper.escape(_name) + "'," + "'" + dbHelper.escape(full_path) + "', " + "'"
          + "the administrator of OZServer"
          + "'," + dbHelper.toSqlDate(new Date()) + ", " 
          + "1," + "'"
          + passwordEncryptor.encrypt(password) + "'," + "0," + "0," + "''," + "1,"
          + dbHelper.toSqlDate(new Date(0)) + "," + "''," + 1048576 + ")";

      dbHelper.executeUpdate(stmt, insertSql);

      // 旧管理者ID(admin)を作成したユーザ名へ更新する
      OZCompatiblizer.updateUserID("admin", _name);
      // After the insert, references to the old id "admin" are moved to the new name, and the
      // adapter's account-initialize flag is cleared.
      adapter.setAccountInitialize(false);

    } catch (Exception e) {
      // Rollback needs a connection; when getConnection itself failed, con is null and the error
      // is only logged and rethrown.
      if (con != null) con.rollback();
      success = false;
      log.error(e.getMessage());
      throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_CREATE, e.getMessage());
    } finally {

      // Closing is best effort: close errors are swallowed so the connection is still released.
      if (ret != null) {
        try {
          ret.close();
        } catch (SQLException e) {
        }
        ret = null;
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
        }
        stmt = null;
      }
      dbHelper.releaseConnection(con);
    }

    // Always true when reached, because every failure path throws instead.
    return success;
  }

  /**
   * ユーザの作成を実行する
   * 
   * @param _login_user ユーザ名、ログインしているユーザー名
   * @param name ユーザ名
   * @param password パスワード
   * @param gname ユーザ作成先グループ名
   * @param udesc ユーザのDescription
   * @param gdesc ユーザHistory用のDescription
   * @return 作成したユーザの名前
   * @throws OZRepositoryException
   */
  public String createGroupUser(Object _login_user, String name, String password, String gname,
      String udesc, String gdesc) throws OZRepositoryException {

    String extRet = externalLogin == null ? null : externalLogin.createUser(log, name, password);
    if (!StringUtil.isEmpty(extRet))
      throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_CREATE, extRet);

    String ret_name = null;
    OZConnection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      con = dbHelper.getConnection();
      stmt = con.createStatement();

      // _login_userが存在するかチェック
      int[] userids = dbHelper.getUserIds(stmt, _login_user.toString());
      int u_id = userids[0];
      int in_group_id = userids[2];

      boolean isGroupAdmin = false;

      // A login user whose group id is 1048576 skips the permission checks; any other user must
      // own some group and also pass the adapter's tree check against the target group gname.
      if (in_group_id != 1048576) {
        isGroupAdmin = this.isGroupAdmin(stmt, _login_user.toString())
            && adapter.dbtree.isGroupTreeAdmin(stmt, u_id, dbHelper.getIdsByPath(stmt, gname, "oz_group")[0]);
      } else {
        isGroupAdmin = true;
      }

      if (!isGroupAdmin) {
        throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_GROUPADMIN,
            "To create group user must have GROUPADMIN or ADMIN permission to group");
      }

      // nameが存在するかチェック
      String ck = "SELECT id FROM oz_user WHERE name = '" + dbHelper.escape(name)
          + "'";
      rs = dbHelper.executeQuery(stmt, ck);
      if (rs.next()) {
        throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_EXIST_NAME,
            "user has name '" + name + "' already exists.");
      }
      rs.close();

      // gname is resolved to a group id, and then a row with that id must exist; its full_path
      // becomes the base of the new user's path.
      int[] gids = dbHelper.getIdsByPath(stmt, gname, "oz_group");
      int group_id = gids[0];

      // check group existence
      String sql2 = "SELECT * FROM oz_group WHERE id = " + group_id;
      rs = dbHelper.executeQuery(stmt, sql2);
      String group_name = "";
      if (rs.next()) {
        group_name = rs.getString("full_path");
      } else {
        throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_DST_GROUP_NOT_EXISTS,
            OZErrorCode.makeMsgCannotFindAhasB("group", "an id", group_id + ""));
      }
      // makeFullPath joins the group path and the new name, and this path, not the bare name,
      // drives the id choice below.
      group_name = this.adapter.makeFullPath(group_name, name);
      rs.close();
      rs = null;
      int authority = 1;
      int id = -1;

      // The path "/guest" always gets id 1048577, and after the insert the RDB guest-access flag
      // is cleared.
      if ("/guest".equals(group_name)) {
        id = 1048577;
      } else {
        String parseName = dbHelper.escape(group_name);
        // Any other user gets an id from candidates derived from the escaped full path; allocateId
        // picks one for oz_user.
        int[] ids = dbHelper.makeIdCandidates(parseName);
        id = dbHelper.allocateId(stmt, "oz_user", ids);
      }

      String encrypt_password = "";
      // A password containing the marker "encripted_" is taken as already encrypted: the text
      // after that 10-character marker is Base64-decoded and stored, and any text before the
      // marker is ignored.
      if (password.indexOf("encripted_") >= 0) {
        String enc64 = password.substring(password.indexOf("encripted_") + 10);

        encrypt_password = new String(Base64.decode(enc64));
      } else {
        encrypt_password = OZRDBRepositoryAdapter.crypto.encrypt(password);
      }

      // The login-enable value comes from the adapter manager's enable_login_when_user_create
      // setting, written as 1 or 0.
      String insertSql = "INSERT INTO oz_user VALUES(" + id + ", " + group_id + ", " + "'"
          + dbHelper.escape(name) + "'," + "'" + dbHelper.escape(group_name) + "'," + "'"
          + dbHelper.escape(udesc) + "'," + dbHelper.toSqlDate(new Date()) + ", " + authority
          + "," + "'" + dbHelper.escape(encrypt_password) + "'," + "-1, " + "0," + "''," 
          + (adapterManager.enable_login_when_user_create ? "1" : "0") + ","
          + dbHelper.toSqlDate(new Date(0)) + ",''" + ",-1)";

      dbHelper.executeUpdate(stmt, insertSql);

      if (id == 1048577) {
        OZRDBRepositoryAdapter.setRDBGuestAccess(false);
      }

      ret_name = name;

      // Records the creation in oz_user_history with the current time, code 9, the new name, gdesc
      // and the login user's name, on the same statement.
      if (isGroupAdmin) {
        // ユーザー作成履歴の記録
        String target = dbHelper.escape(name);
        String sql3 = "INSERT INTO " + "oz_user_history" + " VALUES(" + dbHelper.toSqlDate(new Date()) + "," + 9 + ",'" + target + "','"
            + dbHelper.escape(gdesc) + "','" + dbHelper.escape(_login_user.toString()) + "')";
          dbHelper.executeUpdate(stmt, sql3);
      }
    } catch (Exception e) {
      if (con != null) con.rollback();
      // ret_name is reset, but the method throws right after, so callers see only the exception.
      ret_name = null;
      log.error(e.getMessage(), e);
      throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_CREATE, e
          .getMessage());
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        rs = null;
        stmt = null;
      } catch (Exception e) {
      }

      // The connection is released whether creation succeeded or failed.
      dbHelper.releaseConnection(con);
    }

    return ret_name;
  }

  // ログインユーザがいずれかのグループの管理者であるかを確認するメソッド
  private boolean isGroupAdmin(Statement stmt, String _login_user) throws OZRepositoryException {
    // Looks up the login user's id and joins oz_user with oz_group on it; the result is true when
    // at least one group has that id as its u_id.
    boolean isGroupAdmin = false;

    try {
      // find an owner
      int[] ownerIDs = dbHelper.getUserIds(stmt, _login_user);
      int owner_id = ownerIDs[0];

      String sql = "SELECT * FROM oz_user, oz_group" + " WHERE "
          +  " oz_user.id  = " + owner_id
          + " and oz_group.u_id = " + owner_id;

      Vector<?> results = dbHelper.queryList(stmt, sql);

      if (results.size() > 0)
        isGroupAdmin = true;

    } catch (Exception e) {
      String logmsg = "fail to check if the user is group admin: ";
      // Only exceptions that are not repository exceptions are logged; every exception is rethrown
      // under the group-admin check code with the message prefixed.
      if (!(e instanceof OZRepositoryException)) {
        log.error(logmsg, e);
      }
      throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN, logmsg + e.getMessage());
    }

    return isGroupAdmin;
  }

  /**
   * ログインを実行する
   * 
   * @param _login_user 未使用
   * @param name ユーザ名
   * @param password パスワード
   * @return 外部ログイン時のメッセージ
   * @throws OZRepositoryException
   */
  public String login(Object _login_user, String name, String password)
      throws OZRepositoryException {
    String ret = "";

    // return empty if the specified user name is invalid.
    if (RdbQueryHelper.isInvalidName(name))
      return ret;

    return externalLogin.login(log, name, password);

  }

  public boolean isExternalLoginEnabled() {
    return this.externalLoginEnabled;
  }

}
