/*
 * Reads and writes repository permissions that users and groups hold on categories and items,
 * stored as five mask columns per executer-and-object row in oz_perm_category and oz_perm_item.
 * Most operations borrow a connection from the adapter's dbHelper and resolve full paths to
 * numeric ids. They then widen the executer to its parent and ancestor groups, and the object to
 * ancestor categories, as the adapter manager's flags allow, before reading or writing mask rows.
 * Changes go through updatePermission and, for administrator callers, also append an
 * oz_user_history row. On failure the connection is rolled back, the error logged and wrapped in
 * an OZRepositoryException, and the finally block releases the connection.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * Serves all four permission interfaces from one object, so group and user checks on categories
 * and items share the same helpers and adapter state.
 */
public class RDBPermissionAuth implements IOZRepositoryAuthGroupCategory, IOZRepositoryAuthGroupItem,
        IOZRepositoryAuthUserCategory, IOZRepositoryAuthUserItem {

    /**
     * Owning repository adapter: it supplies mask conversion (makePermMask, makePermByte), the
     * tree helper dbtree and the builders that turn result sets into item and category info lists.
     */
    private OZRDBRepositoryAdapter adapter = null;
    /**
     * Singleton manager whose with_G, with_GIPG, with_C and with_CIPC flags decide whether parent
     * groups, ancestor groups, the item's category and ancestor categories take part in permission
     * lookups.
     */
    private OZRepositoryAdapterManager adapterManager = null;
    public OZLog log = null;
    /**
     * Taken from the adapter in the constructor, so this class and the adapter issue SQL through
     * the same helper and connection source.
     */
    RdbQueryHelper dbHelper = null;

    /**
     * The adapter must already have its db helper set, because it is copied here and every later
     * query uses the copy.
     */
    public RDBPermissionAuth(OZRDBRepositoryAdapter adapter, OZLog log) {
        this.adapter = adapter;
        this.log = log;
        this.dbHelper = adapter.db;
        try {
            this.adapterManager = OZRepositoryAdapterFactory.getInstance();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the owning adapter itself, so getOZRepository().getRepositoryUser() in the user
     * checks reaches the same adapter's user store.
     */
    public IOZRepository getOZRepository() throws OZRepositoryException {
        return this.adapter;
    }

    /**
     * Fixed access type code reported for the group-to-category interface; nothing in this class
     * reads it.
     */
    public int getAccessTypeAuthGroupCategory() {
        return 65551;
    }

    /**
     * 그룹의 카테고리에 대한 권한을 변경한다.
     * 
     * @param categoryName
     *            권한변경을 할 카테고리명
     * @param groupName
     *            권한을 변경할 그룹 명
     * @param permission
     *            변경할 권한 (bitwize로 조합) IOZRepositoryAuthGroupCategory.AUTH_XXX
     * @return 권한 변경 성공 여부
     */
    public boolean modifyCategoryGroupAuth(Object caller, String categoryName, String groupName, int permission, String clientIP) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        boolean ret = false;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // getIdsByPath returns an array whose first element is taken as the row id; both ids
            // are resolved before anything is written, so a bad path fails before any permission
            // row changes.
            int categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];
            int groupID = this.dbHelper.getIdsByPath(stmt, groupName, "oz_group")[0];

            // Type 1 selects oz_perm_category in permTableNames. The cast to byte keeps only the
            // low eight bits of permission, so 263 (256 + 7) is stored exactly like 7.
            this.updatePermission(stmt, groupID // id of executer
                    , categoryID // id of object
                    , (byte) permission // perm
                    , 1 // type of perm
                    );

            // The third element of the caller's id array is the account type; only the type that
            // the class's own comments call the root account gets a history row, here with event
            // code 23.
            int[] callerIds = this.dbHelper.getUserIds(stmt, caller.toString());
            if (callerIds[2] == 1048576) {
                // The description is escaped before it goes between single quotes in the literal
                // INSERT statement; caller and client IP are escaped the same way.
                String desc = this.dbHelper.escape("Category : " + categoryName + ", Group : " + groupName);
                String qry = "INSERT INTO oz_user_history VALUES(" + this.dbHelper.toSqlDate(new Date()) + ","
                        + 23 + ",'" + desc + "','" + (clientIP == null ? null : this.dbHelper.escape(clientIP)) + "','"
                        + this.dbHelper.escape(caller.toString()) + "')";

                this.dbHelper.executeUpdate(stmt, qry);
            }
            // Reached only after the update and the optional history insert succeed; any failure
            // throws instead, so the method returns true or throws and never returns false.
            ret = true;
        } catch (Exception e) {
            String msg = "fail to update group permission to category: ";
            // Rolls back the connection's uncommitted work so a permission change is not left in
            // place when a later step, such as the history insert, fails.
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_GROUP_TO_CATEGORY, msg + e.getMessage());

        } finally {
            // The closes sit in their own try so that a failing close cannot skip
            // releaseConnection below.
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            // Runs on success, on the early return paths and after the exception is rethrown, so
            // the borrowed connection always goes back to the helper.
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * Group의 Category에 대한 권한을 반환한다.
     * 
     * @param categoryName
     *            권한을 알고자 하는 카테고리명
     * @param groupName
     *            권한을 알고자 하는 그룹명
     * @return 그룹의 권한정보
     */
    public int getGroupAuthToCategory(Object caller, String categoryName, String groupName) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        int ret = 0;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // Paths are resolved on the same statement that later runs the permission query; a
            // missing path makes the lookup fail and ends in the catch block.
            int groupID = this.dbHelper.getIdsByPath(stmt, groupName, "oz_group")[0];
            int categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];

            // The group id stands in as the executer, and the two manager flags decide whether its
            // parent and ancestor groups are added. Grants held by any of them therefore count
            // toward the result.
            Vector exid = this.collectExecuterIds(stmt, groupID, adapterManager.with_G, adapterManager.with_GIPG);
            Vector objid = new Vector();
            objid.addElement(new Integer(categoryID));

            // Reads oz_perm_category for every collected executer against the one category and
            // returns the combined mask columns, which makePermByte with type 0 folds into a
            // permission value.
            int[] perm = this.dbHelper.getPermission(stmt, "oz_perm_category", exid, objid);

            ret = this.adapter.makePermByte(perm, 0);

        } catch (Exception e) {
            String msg = "fail to get group permission to category: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_GET_GROUP_CATEGORY, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 카테고리에 대해 특정 권한을 가진 그룹 목록을 반환한다.
     * 
     * @param categoryName
     *            대상 카테고리명
     * @param permission
     *            알고자 하는 그룹의 권한 정보 IOZRepositoryAuthGroupCategory.AUTH_XXX 의
     *            비트와이즈 조합
     * @return 조건에 해당하는 그룹 목록
     */
    public IOZGroupInfoList getGroupListAuthToCategory(Object caller, String categoryName, int permission) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZGroupInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // The whole id array is kept here, but only its first element is used as the category
            // id.
            int[] categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category");

            Vector oids = new Vector();
            oids.addElement(new Integer(categoryID[0]));

            // makePermMask with type 1 builds the category mask for the requested bits. The helper
            // returns a two-element array: a Vector of matching executer ids and a Hashtable of
            // their masks.
            Object[] found = this.dbHelper.findExecutersWithPerm(stmt, "oz_perm_category", this.adapter.makePermMask((byte) permission, 1), oids);
            Vector eids = (Vector) found[0];
            Hashtable hashPerm = (Hashtable) found[1];

            // The category id is passed as text because loadGroupInfoList looks up masks under
            // keys of the form "executerId-objectId".
            ret = this.loadGroupInfoList(eids, "" + categoryID[0], hashPerm);

        } catch (Exception e) {
            // Built only on failure; the requested bits are rendered with makePermString so the
            // log shows which permission was searched.
            String msg = "fail to get group list which has permission over [" + OZRDBRepositoryAdapter.makePermString((byte) permission)
                    + "] to category has id '" + categoryName + "': ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_LIST_AUTH_TO_CATEGORY, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * Turns executer ids into group info objects, opening its own connection so it can be called
     * while the caller still holds another. A null eids loads every group, an empty vector returns
     * an empty list without querying, and otherwise only the listed ids are loaded.
     */
    protected OZGroupInfoListImpl loadGroupInfoList(Vector eids, String categoryID, Hashtable hashPerm) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;

        OZGroupInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();
            // A second statement is needed because path and name lookups run while rs from the
            // first statement is still being read; re-executing that statement would close the
            // open result set in JDBC.
            stmt1 = conn.createStatement();

            String SEL_GROUP = "SELECT oz_group.*, oz_user.name FROM oz_group, oz_user ";

            // load group informations
            OZGroupInfoListImpl groupList = new OZGroupInfoListImpl();

            // found group informations
            String qry = null;
            if (eids == null) {
                // Both branches join each group to its owning user through u_id and sort by
                // update_time, so groups come back oldest change first.
                qry = SEL_GROUP + " WHERE oz_user.id = oz_group.u_id ORDER BY oz_group.update_time";

            } else if (eids.size() > 0) {
                qry = SEL_GROUP + " WHERE " + this.dbHelper.makeIdCondition(eids, "oz_group.id")
                        + "   AND oz_user.id = oz_group.u_id ORDER BY oz_group.update_time";
            } else {
                return groupList;
            }
            rs = this.dbHelper.executeQuery(stmt, qry);

            Hashtable hashGroup = new Hashtable();
            while (rs.next()) {

                OZGroupInfoImpl group = (OZGroupInfoImpl) hashGroup.get(rs.getString(4));
                if (group == null) {
                    group = new OZGroupInfoImpl();
                    group.setGroupID(rs.getString("full_path"));
                    group.setGroupName(rs.getString("name"));
                    group.setDesc(rs.getString("description"));

                    // A u_id of -1 marks a group without an administrator user; otherwise the
                    // user's name, taken as uinfo[1], is passed as both arguments of
                    // addGroupAdmin.
                    int uid = rs.getInt("u_id");
                    if (uid != -1) {
                        String[] uinfo = this.dbHelper.getPathAndName(stmt1, uid, "oz_user");
                        group.addGroupAdmin(uinfo[1], uinfo[1]);
                    }

                    // A p_id of -1 marks a top-level group, which gets empty strings instead of a
                    // parent path and name so callers never see null there.
                    int pid = rs.getInt("p_id");
                    if (pid != -1) {
                        String[] ginfo = this.dbHelper.getPathAndName(stmt1, pid, "oz_group");
                        group.setParentGroupID(ginfo[0]);
                        group.setParentGroupName(ginfo[1]);
                    } else {
                        group.setParentGroupID("");
                        group.setParentGroupName("");
                    }

                    // update_time must be non-null for every group row, since getTimestamp on a
                    // null column returns null and getTime would then throw, which fails the whole
                    // list.
                    group.setUpdateTime(rs.getTimestamp("update_time").getTime());
                }

                // Keys match the ones built by findExecutersWithPerm: with group id 12 and object
                // id 7 the lookup is "12-7". A group found with no entry keeps its default
                // permission.
                int[] perm = (int[]) hashPerm.get("" + rs.getInt("id") + "-" + categoryID);
                if (perm != null) {
                    group.setPerm(this.adapter.makePermByte(perm, 0));
                }

                // Every row read is added to the list, so the list follows the query's update_time
                // order.
                groupList.addGroupInfo(group);
            }
            ret = groupList;

        } catch (Exception e) {
            String msg = "fail to get group info list: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_INFO, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (stmt1 != null)
                    stmt1.close();
                rs = null;
                stmt = null;
                stmt1 = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 그룹에 대한 Category 권한이 특정 권한을 가진 item정보 목록을 반환한다
     * 
     * @param groupName
     *            대상 그룹명
     * @param categoryName
     *            검색 대상 카테고리명
     * @param permission
     *            조건 권한 (bitwize 조합으로)
     * @return 권한이 특정 권한을 가진 아이템 목록
     */
    public IOZItemInfoList getItemListAuthToGroupInCategory(Object caller, String groupName, String categoryName, int permission) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZItemInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            OZItemInfoListImpl itemList = new OZItemInfoListImpl();

            String onlyItem = "";
            Vector exid = new Vector();
            Hashtable hashPerm = new Hashtable();

            // Both lookups run before any permission check, so an unknown group or category path
            // fails the whole call.
            int groupID = this.dbHelper.getIdsByPath(stmt, groupName, "oz_group")[0];
            int categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];
            // Defaults used when groupID is 0: gPermission stays 0, onlyItem stays empty, and
            // every item of the category is listed.
            int[] catPermission = new int[] { 0, 0, 0, 0, 0 };
            byte gPermission = 0;

            if (groupID != 0) {

                // Combines the grants of the group and, per the manager flags, its parent,
                // ancestor groups and ancestor categories on this category, masked to the
                // requested bits.
                catPermission = this.getCategoryPermissions(stmt, // statement
                        groupID, // executer id
                        this.adapter.makePermMask((byte) permission, 0), // request permission
                        categoryID // object id (category id)
                        );
                gPermission = this.adapter.makePermByte(catPermission, 0);

                // 카테고리에 대한 권한이 없을 경우 아이템 별 권한을 조회하는 쿼리를 만든다.
                if ((gPermission & permission) == 0) {
                    exid = this.collectExecuterIds(stmt, groupID, this.adapterManager.with_G, this.adapterManager.with_GIPG);

                    // get permission and id of item set
                    Object[] found = this.dbHelper.findObjectsWithPerm(stmt, "oz_perm_item", this.adapter.makePermMask((byte) permission, 0),
                            exid, ", oz_item", " AND oz_item.id = oz_perm_item.object_id ",
                            " AND oz_item.p_id = " + categoryID);
                    Vector itemSet = (Vector) found[0];
                    hashPerm = (Hashtable) found[1];

                    // onlyItem narrows the later item query to the items holding a grant; with
                    // none the empty list returns at once and the item query never runs.
                    if (itemSet.size() > 0) {
                        onlyItem = " AND ( " + this.dbHelper.makeIdCondition(itemSet, "oz_item.id") + ")";
                    } else {
                        return itemList;
                    }
                }
            }

            // item information query
            String qry = "SELECT oz_item.*,        oz_user1.name chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt   FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  WHERE oz_item.p_id = "
                    + categoryID + "   AND oz_category.id = " + categoryID + onlyItem
                    + "   AND oz_user1.id = oz_item.chkout_uid "
                    + "   AND oz_user2.id = oz_item.u_id"
                    + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";
            rs = this.dbHelper.executeQuery(stmt, qry);

            // makeItemInfoList fills itemList from the rows, using gPermission as the base
            // permission and the executer ids and per-item masks to compute each item's own
            // permission.
            ret = this.adapter.makeItemInfoList(itemList, rs //
                    , gPermission // group permission
                    , "" + groupID // group id
                    , exid // executer id list
                    , hashPerm // permission list in items
                    );

        } catch (Exception e) {
            String msg = "fail to get item list which has permission to group: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_ITEMS_IN_CATEOGRY_GROUP, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 카테고리에 대한 권한이 특정권한을 가진 그룹별 카테고리 정보 목록을 반환한다.
     * 
     * @param groupName
     *            대상 그룹명
     * @param categoryName
     *            대상 카테고리명
     * @param permission
     *            조건 권한
     * @return 권한을 가진 자식 카테고리 정보 목록
     */
    public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(Object caller, String groupName, String categoryName, int permission)
            throws OZRepositoryException {
        // 그룹과 상위 그룹들이 가진 카테고리 권한 중 대상 카테고리 하위에 해당하는 것만 검색한다.

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;

        OZCategoryInfoListImpl ret = null;
        String msg = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();

            int groupID = this.dbHelper.getIdsByPath(stmt, groupName, "oz_group")[0];
            int categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];
            byte category_perm = 0;

            Vector ids = new Vector();
            ids.addElement(new Integer(categoryID));
            // All categories below the target; this vector later serves as the filter for the
            // categories the group's grants reach.
            Vector childList = this.adapter.dbtree.getDescendantIds(stmt, "oz_category", ids);

            // The same vector is cleared and reused as input for the group lookup, so the
            // descendant result must already be held in childList.
            ids.clear();
            ids.addElement(new Integer(groupID));
            // The group together with its ancestor groups, as returned by dbtree, becomes the
            // executer list for the category grants.
            Vector groupList = this.adapter.dbtree.getAncestorIds(stmt, "oz_group", ids);

            int[] catPermission = new int[] { 0 };
            // check permission
            Object[] found = this.dbHelper.findObjectsWithPerm(stmt, "oz_perm_category", this.adapter.makePermMask((byte) permission, 1),
                    groupList, "", "", "");
            Vector permCategories = (Vector) found[0];
            Hashtable hashPerm = (Hashtable) found[1];

            // load category which has permission
            Vector allowedCategories = this.intersectIds(permCategories, childList);
            // Loads the allowed category rows with their owner's name; with category_perm 0 passed
            // below, each category's permission comes only from hashPerm.
            rs = this.adapter.dbtree.selectTreeNodes(stmt, "oz_category", allowedCategories, " , oz_user.name ", " , oz_user ", " AND P2.u_id = oz_user.id ");

            OZCategoryInfoListImpl categoryList = new OZCategoryInfoListImpl();

            // not used by the caller, but required as an argument
            Vector aofParentID = new Vector();

            // aofParentID is filled by the builder but never read here; stmt1 is passed so the
            // builder can run lookups while rs is still open.
            ret = this.adapter.makeCategoryInfoList(stmt1, categoryList, rs, aofParentID, category_perm, groupList, hashPerm);
        } catch (Exception e) {
            msg = "fail to get child category list of category(cid:" + categoryName + ") " + "auth to group(gid:" + groupName
                    + ") with permission over '" + OZRDBRepositoryAdapter.makePermString((byte) permission) + "'";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_LIST_AUTH_GROUP, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (stmt1 != null)
                    stmt1.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * Keeps the ids present in both vectors. It walks likeCategories backwards and removes each
     * match from authCategories, so the second vector is changed and the result comes out in
     * reverse order. For example, [3,5,8] against [8,3] gives [8,3] and leaves the second vector
     * empty; [4,4] against [4] keeps only one 4.
     */
    private Vector intersectIds(Vector likeCategories, Vector authCategories) {

        Vector ret = new Vector();
        Integer id = null;
        for (int i = likeCategories.size() - 1; i >= 0; i--) {
            id = (Integer) likeCategories.elementAt(i);
            for (int j = authCategories.size() - 1; j >= 0; j--) {
                if (((Integer) authCategories.elementAt(j)).intValue() == id.intValue()) {
                    authCategories.remove(j);
                    ret.addElement(id);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Item에 대한 Group 권한 설정의 접근 타입을 반환한다.
     */
    public int getAccessTypeAuthGroupItem() {
        // Fixed access type code for the group-to-item interface; it is not interpreted anywhere
        // in this class.
        return 240;
    }

    /**
     * 아이템에 대한 그룹의 권한을 변경한다.
     * 
     * @param groupName
     *            대상 그룹명
     * @param itemName
     *            대상 아이템명
     * @param permission
     *            권한 (bitwize조합)
     * @return 권한설정 성공 여부
     */
    public boolean modifyItemGroupAuth(Object caller, String groupName, String itemName, int permission, String clientIP) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        boolean ret = false;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // Both ids are resolved before the caller's rights are checked, so an unknown path
            // fails first even for an unauthorised caller.
            int groupID = this.dbHelper.getIdsByPath(stmt, groupName, "oz_group")[0];
            int itemID = this.dbHelper.getIdsByPath(stmt, itemName, "oz_item")[0];

            // 변경자가 해당 아이템을 관리할 권한이 있는지 확인한다.
            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(caller, caller.toString());
            if (!isAdmin && !this.adapter.getAuth().checkUserAuth(caller.toString(), this.adapter.makePermMask((byte) 4, 0), itemName)) {
                throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, caller + " is not permission by item : " + itemName);
            }

            // Zero removes the group's row from oz_perm_item instead of storing five zero masks,
            // so a revoked group leaves no row behind.
            if (permission == 0) {
                // delete
                this.dbHelper.executeUpdate(stmt, "DELETE FROM oz_perm_item WHERE executer_id = " + groupID
                        + " and object_id = " + itemID);
            } else {
                // Type 0 selects oz_perm_item; the UPDATE-then-INSERT in updatePermission creates
                // the row on the first grant.
                this.updatePermission(stmt, groupID // id of executer
                        , itemID // id of object
                        , (byte) permission // perm
                        , 0 // type of perm
                        );
            }

            // Unlike the category changes, which check the caller's account type, the history row
            // here, with event code 25, depends on the isCheckAdmin result computed above.
            if (isAdmin) {
                String desc = this.dbHelper.escape("Item : " + itemName + ", Group : " + groupName);
                String qry = "INSERT INTO oz_user_history VALUES(" + this.dbHelper.toSqlDate(new Date()) + ","
                        + 25 + ",'" + desc + "','" + (clientIP == null ? null : this.dbHelper.escape(clientIP)) + "','"
                        + this.dbHelper.escape(caller.toString()) + "')";
                this.dbHelper.executeUpdate(stmt, qry);
            }
            ret = true;
        } catch (Exception e) {
            String msg = "fail to update group permission to item: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_GROUP_TO_ITEM, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 그룹에 대한 아이템의 권한을 반환한다.
     * 
     * @param groupName
     *            대상 그룹명
     * @param itemName
     *            대상 아이템명
     * @return 그룹에 대한 아이템 권한
     */
    public int getGroupAuthToItem(Object caller, String groupName, String itemName) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        int ret = 0;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            int groupID = this.dbHelper.getIdsByPath(stmt, groupName, "oz_group")[0];
            int itemID = this.dbHelper.getIdsByPath(stmt, itemName, "oz_item")[0];

            // make query string
            Vector exid = this.collectExecuterIds(stmt, groupID, this.adapterManager.with_G, this.adapterManager.with_GIPG);
            Vector objid = new Vector();
            objid.addElement(new Integer(itemID));

            int[] perm = this.dbHelper.getPermission(stmt, "oz_perm_item", exid, objid);
            ret = this.adapter.makePermByte(perm, 0);

        } catch (Exception e) {
            String msg = "fail to get group permission to item: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_GET_GROUP_ITEM, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 아이템에 대한 권한이 특정권한을 가진 그룹정보 목록을 반환한다
     * 
     * @param itemName
     *            대상 아이템명
     * @param permission
     *            조건 권한
     * @return 조건에 해당하는 그룹 정보 목록
     */
    public IOZGroupInfoList getGroupListAuthToItem(Object caller, String itemName, int permission) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZGroupInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // The first element of the returned array is the item id; the rest of the array is
            // ignored.
            int[] itemID = this.dbHelper.getIdsByPath(stmt, itemName, "oz_item");

            Vector oids = new Vector();
            oids.addElement(new Integer(itemID[0]));

            // A type-0 mask targets item rows; the returned ids and masks feed loadGroupInfoList
            // just as in the category variant.
            Object[] found = this.dbHelper.findExecutersWithPerm(stmt, "oz_perm_item", this.adapter.makePermMask((byte) permission, 0), oids);
            Vector eids = (Vector) found[0];
            Hashtable hashPerm = (Hashtable) found[1];

            // Passes the item id as the key suffix so masks are found under "groupId-itemId".
            ret = this.loadGroupInfoList(eids, "" + itemID[0], hashPerm);

        } catch (Exception e) {
            String msg = "fail to get group list which has permission over [" + OZRDBRepositoryAdapter.makePermString((byte) permission)
                    + "]" + "to item has id '" + itemName + "': ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_GROUP_GET_LIST_AUTH_TO_ITEM, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 특정 그룹이 접근 가능한 아이템 목록 반환...
     * 
     * @param groupName
     * @param permission
     */
    public IOZItemInfoList getItemListAuthToGroup(Object caller, String groupName, int permission) throws OZRepositoryException {
        // "/" is passed as the category path, so the lookup runs against the category resolved
        // from that path.
        return this.getItemListAuthToGroupInCategory(caller, groupName, "/", permission);
    }

    /**
     * UserCategory 권한 설정의 접근 타입을 반환한다.
     */
    public int getAccessTypeAuthUserCategory() {
        // Fixed access type code for the user-to-category interface, returned unchanged.
        return 134912;
    }

    /**
     * 지정된 사용자의 카테고리에 대한 권한을 변경한다.
     * 
     * @param userName
     *            권한을 변경할 사용자명
     * @param categoryName
     *            권한 변경 대상 카테고리명
     * @param permission
     *            권한 (bitwize조합)
     * @return 권한 설정시 성공여부
     */
    public boolean modifyCategoryUserAuth(Object caller, String userName, String categoryName, int permission, String clientIP) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        boolean ret = false;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // getUserIds returns the user's id first and the account type third; both are used in
            // the guards below.
            int[] userID = this.dbHelper.getUserIds(stmt, userName);

            // Root-type and guest targets are refused. The exception thrown here is caught by this
            // method's own catch and rethrown with the AUTHO_USER_TO_CATEGORY code, with its
            // message appended.
            if (userID[2] == 1048576) {
                throw new OZRepositoryException("permission of admin account is not changable");
            }

            if (RdbQueryHelper.isGuestId(userID[0])) { // guest
                throw new OZRepositoryException("permission of guest account is not changable");
            }

            // The category path is resolved inline as an argument, after the target checks, so a
            // bad category path fails only for ordinary users.
            this.updatePermission(stmt, userID[0] // id of executer
                    , this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0] // id of object
                    , (byte) permission // perm
                    , 1 // type of perm
                    );

            // The history row, event code 24, depends on the caller's account type, not on the
            // target user.
            int[] callerIds = this.dbHelper.getUserIds(stmt, caller.toString());
            if (callerIds[2] == 1048576) {
                String desc = this.dbHelper.escape("Category : " + categoryName + ", User : " + userName);
                String qry = "INSERT INTO oz_user_history VALUES(" + this.dbHelper.toSqlDate(new Date()) + ","
                        + 24 + ",'" + desc + "','" + (clientIP == null ? null : this.dbHelper.escape(clientIP)) + "','"
                        + this.dbHelper.escape(caller.toString()) + "')";
                this.dbHelper.executeUpdate(stmt, qry);
            }

            ret = true;
        } catch (Exception e) {
            String msg = "fail to update user permission to category: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_USER_TO_CATEGORY, msg + e.getMessage());

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 사용자에 대한 카테고리 권한을 반환한다.
     * 
     * @param userName
     *            권한을 알고자 하는 사용자명
     * @param categoryName
     *            권한을 알고자 하는 카테고리명
     * @return 사용자의 카테고리에 대한 권한
     */
    public int getUserAuthToCategory(Object caller, String userName, String categoryName) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        int ret = 0;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // get user id
            int[] userID = this.dbHelper.getUserIds(stmt, userName);

            // system permission
            if (userID[2] == 1048576 || this.getOZRepository().getRepositoryUser().isCheckAdmin(caller, userName)) {
                return 7;
            }

            // A guest id gets 3, bits 1 and 2, without reading any permission row.
            if (RdbQueryHelper.isGuestId(userID[0])) {
                return 3;
            }

            int categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];

            // make query string
            Vector exid = this.collectExecuterIds(stmt, userID[0], this.adapterManager.with_G, this.adapterManager.with_GIPG);
            Vector objid = new Vector();
            objid.addElement(new Integer(categoryID));

            int[] perm = this.dbHelper.getPermission(stmt, "oz_perm_category", exid, objid);
            ret = this.adapter.makePermByte(perm, 0);

        } catch (Exception e) {
            String msg = "fail to get user permission to category: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_GET_USER_CATEGORY, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 카테고리에 대해 특정 권한을 가진 사용자 목록을 반환한다.
     * 
     * @param categoryName
     * @param permission
     */
    public IOZUserInfoList getUserListAuthToCategory(Object caller, String categoryName, int permission) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZUserInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // The caller's own ids decide access here; the user list itself is independent of who
            // asks.
            int[] operID = this.dbHelper.getUserIds(stmt, caller.toString());
            int categoryid = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];

            // caller must be the root account or have WRITE permission on the category
            if (operID[2] != 1048576 && !this.adapter.authImpl.checkExecuterAuth(operID[0], this.adapter.makePermMask(
                    (byte) 4, 1), //
                    categoryid)) {
                throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_CATEGORY_W, "To delete category in category user must have WRITE permission to category");
            }
            Vector oids = new Vector();
            oids.addElement(new Integer(categoryid));
            // The same lookup as for groups, but the ids go to loadUserInfoList, so only executers
            // that are rows of oz_user appear in the result.
            Object[] found = this.dbHelper.findExecutersWithPerm(stmt, "oz_perm_category", this.adapter.makePermMask((byte) permission,
                    1), oids);
            Vector uids = (Vector) found[0];
            Hashtable hashPerm = (Hashtable) found[1];

            ret = this.loadUserInfoList(caller, uids, "" + categoryid, hashPerm);

        } catch (Exception e) {
            String msg = "fail to get UserList Auth To Category: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_LIST_AUTH_CATEGORY, msg + e.getMessage());

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 카테고리 안에서 사용자가 특정 권한을 가진 아이템 목록을 반환한다.
     * 
     * @param userName
     * @param categoryName
     * @param permission
     */
    public IOZItemInfoList getItemListAuthToUserInCategory(Object caller, String userName, String categoryName, int permission) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        String onlyItem = "";
        ResultSet rs = null;
        // One empty list object serves every early return, so callers get an empty list, not null,
        // when nothing qualifies.
        OZItemInfoListImpl itemList = new OZItemInfoListImpl();
        OZItemInfoListImpl result = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            byte user_perm = 0;
            Vector exid = new Vector();
            Hashtable hashPerm = new Hashtable();
            Vector itemIDs = null;

            int categoryID = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];
            int[] userInfo = this.dbHelper.getUserIds(stmt, userName);
            int userID = userInfo[0];
            int userType = userInfo[2];
            // get user's permission for category which has name "categoryName"
            if (userType == 1048576) {
                user_perm = (byte) (1 | 2 | 4);

                // the root account gets read, write and checkin permission on
                // all of items in the category.
                itemIDs = this.dbHelper.queryList(stmt, "SELECT distinct id FROM oz_item WHERE p_id = " + categoryID);
                if (itemIDs.size() <= 0) {
                    return itemList;
                }
                onlyItem = this.dbHelper.makeIdCondition(itemIDs, "oz_item.id");

                for (int i = itemIDs.size() - 1; i >= 0; i--) {
                    hashPerm.put(itemIDs.elementAt(i), new int[] {
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][0] | OZRDBRepositoryAdapter.base_perm_mask[0][1][0]
                                    | OZRDBRepositoryAdapter.base_perm_mask[0][2][0],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][1] | OZRDBRepositoryAdapter.base_perm_mask[0][1][1]
                                    | OZRDBRepositoryAdapter.base_perm_mask[0][2][1],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][2] | OZRDBRepositoryAdapter.base_perm_mask[0][1][2]
                                    | OZRDBRepositoryAdapter.base_perm_mask[0][2][2],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][3] | OZRDBRepositoryAdapter.base_perm_mask[0][1][3]
                                    | OZRDBRepositoryAdapter.base_perm_mask[0][2][3],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][4] | OZRDBRepositoryAdapter.base_perm_mask[0][1][4]
                                    | OZRDBRepositoryAdapter.base_perm_mask[0][2][4] });
                }

            } else if (RdbQueryHelper.isGuestId(userID)) {
                // guest account gets read and write permission on all of the items.
                user_perm = (byte) (1 | 2);

                itemIDs = this.dbHelper.queryList(stmt, "SELECT distinct id FROM oz_item WHERE p_id = " + categoryID);
                if (itemIDs.size() <= 0) {
                    return itemList;
                }
                onlyItem = this.dbHelper.makeIdCondition(itemIDs, "oz_item.id");

                for (int i = itemIDs.size() - 1; i >= 0; i--) {
                    hashPerm.put(itemIDs.elementAt(i), new int[] {
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][0] | OZRDBRepositoryAdapter.base_perm_mask[0][1][0],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][1] | OZRDBRepositoryAdapter.base_perm_mask[0][1][1],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][2] | OZRDBRepositoryAdapter.base_perm_mask[0][1][2],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][3] | OZRDBRepositoryAdapter.base_perm_mask[0][1][3],
                            OZRDBRepositoryAdapter.base_perm_mask[0][0][4] | OZRDBRepositoryAdapter.base_perm_mask[0][1][4] });
                }
            } else {
                // Ordinary users first get their combined category permission under a type-1 mask;
                // makePermByte with type 1 folds it into a byte.
                int[] iUserPerm = this.getCategoryPermissions(stmt, userID, //
                        this.adapter.makePermMask((byte) permission, 1), //
                        categoryID);
                user_perm = this.adapter.makePermByte(iUserPerm, 1);

                // user_perm is a signed byte, so a result with the high bit set is negative and
                // takes the else branch. For example, 0x80 reads as -128, which is below 1.
                if (user_perm >= 1) {
                    // gather all item ids which are children of specified
                    // category
                    itemIDs = this.dbHelper.queryList(stmt, "SELECT distinct id FROM oz_item WHERE p_id = " + categoryID);
                    if (itemIDs.size() <= 0) {
                        return itemList;
                    }
                    onlyItem = this.dbHelper.makeIdCondition(itemIDs, "oz_item.id");
                    exid = this.collectExecuterIds(stmt, userID, this.adapterManager.with_G, this.adapterManager.with_GIPG);
                    hashPerm = (Hashtable) this.dbHelper.findObjectsWithPerm(stmt, "oz_perm_item", this.adapter.makePermMask((byte) permission, 0), exid,
                            ", oz_item", " AND oz_item.id = oz_perm_item.object_id ",
                            " AND oz_item.p_id = " + categoryID)[1];
                } else {
                    // Without a category grant only items holding an explicit grant for the user
                    // or its groups qualify.
                    exid = this.collectExecuterIds(stmt, userID, this.adapterManager.with_G, this.adapterManager.with_GIPG);

                    // get id list corresponding with permission
                    Object[] found = this.dbHelper.findObjectsWithPerm(stmt, "oz_perm_item", this.adapter.makePermMask((byte) permission, 0), exid,
                            ", oz_item", " AND oz_item.id = oz_perm_item.object_id ",
                            " AND oz_item.p_id = " + categoryID);
                    itemIDs = (Vector) found[0];
                    hashPerm = (Hashtable) found[1];

                    // No matching item or no mask means nothing to show, so the empty list returns
                    // without running the item query.
                    if (itemIDs.size() <= 0 || hashPerm.size() <= 0) {
                        return itemList;
                    }
                    // Reached only when user_perm is below 1: a value of 0 restricts the list to
                    // the granted items, while a negative value with bit 1 set lists every item of
                    // the category.
                    if ((user_perm & 1) == 0) {
                        onlyItem = this.dbHelper.makeIdCondition(itemIDs, "oz_item.id");
                    } else {
                        itemIDs = this.dbHelper.queryList(stmt, "SELECT distinct id FROM oz_item WHERE p_id = " + categoryID);
                        onlyItem = this.dbHelper.makeIdCondition(itemIDs, "oz_item.id");
                    }
                }
            }

            // Every branch above assigns itemIDs, so it is non-null here; this guard covers the
            // branch that reloads all items without a size check.
            if (itemIDs.size() == 0) {
                return itemList;
            }

            // onlyItem is the whole first WHERE condition, unlike the group variant, and the
            // category is joined through oz_item.p_id.
            String qry = "SELECT oz_item.*,        oz_user1.name chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt   FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category,oz_item_history_ex  WHERE "
                    + onlyItem + "   AND oz_category.id = oz_item.p_id"
                    + "   AND oz_user1.id = oz_item.chkout_uid "
                    + "   AND oz_user2.id = oz_item.u_id "
                    + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) ";
            rs = this.dbHelper.executeQuery(stmt, qry);

            // Passes user_perm as the base permission; hashPerm supplies each item's own mask, and
            // exid lets the builder match masks to the user's executers.
            result = this.adapter.makeItemInfoList(itemList, rs, //
                    user_perm, // user permission
                    "" + userID, // user id
                    exid, // executer id list
                    hashPerm // permission collection in items
                    );
        } catch (Exception e) {
            String msg = "fail to get item list which has permission to user: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_ITEMS_IN_CATEOGRY_USER, msg + e.getMessage());

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return result;
    }

    /**
     * 카테고리의 하위 카테고리 중 사용자가 특정 권한을 가진 카테고리 목록을 반환한다.
     * 
     * @param userName
     * @param categoryName
     * @param permission
     */
    public IOZCategoryInfoList getCategoryListAuthToUserInCategory(Object caller, String userName, String categoryName, int permission)
            throws OZRepositoryException {

        // 사용자가 가지고 있는 권한과 사용자 그룹 위의 계층에 대한 카테고리 권한을 검색한다.

        OZConnection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;

        OZCategoryInfoListImpl ret = null;
        String msg = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();

            int category = this.dbHelper.getIdsByPath(stmt, categoryName, "oz_category")[0];
            int[] userInfo = this.dbHelper.getUserIds(stmt, userName);
            int userID = userInfo[0];
            int userType = userInfo[2];

            Vector objs = new Vector();
            objs.addElement(new Integer(category));
            // Descendants of the target category, used both as the full answer for privileged
            // users and as the filter for the others.
            Vector childCategory = this.adapter.dbtree.getDescendantIds(stmt, "oz_category", objs);

            Hashtable hashPerm = new Hashtable();

            // executer id list of the user
            Vector eids = new Vector();

            // permission check ( allowed cid and permission )
            Vector acid;
            byte user_perm;
            // Root-type users see every descendant with bits 1, 2 and 4, and guests with bits 1
            // and 2, without reading permission rows.
            if (userType == 1048576) {
                acid = childCategory;
                user_perm = (byte) (1 | 2 | 4);
            } else if (RdbQueryHelper.isGuestId(userID)) {
                acid = childCategory;
                user_perm = (byte) (1 | 2);
            } else {
                // user permission for category
                int[] iUserPerm = this.getCategoryPermissions(stmt, userID, //
                        this.adapter.makePermMask((byte) permission, 1), //
                        category);
                user_perm = this.adapter.makePermByte(iUserPerm, 1);

                // get user's group id list
                eids = this.collectExecuterIds(stmt, userID, this.adapterManager.with_G, this.adapterManager.with_GIPG);

                int permissionMask[] = new int[] { 0 };

                // check permission with category id and executer id list
                Object[] found = this.dbHelper.findObjectsWithPerm(stmt, "oz_perm_category", this.adapter.makePermMask((byte) permission,
                        1), eids, "", "", "");
                acid = (Vector) found[0];
                hashPerm = (Hashtable) found[1];

                // With no usable permission on the target, access is pieced together from grants
                // on other categories and on items.
                if (user_perm <= 0) {
                    // if the category itself is allowed, all of its children are allowed
                    int i;
                    // The loop index survives the loop: it holds the match position, or -1 when
                    // the target category has no grant, and the later check reads it as that flag.
                    for (i = acid.size() - 1; i >= 0; i--) {
                        if (((Integer) acid.elementAt(i)).intValue() == category) {
                            // acid now refers to the same vector as childCategory, so the parent
                            // ids added below also grow that descendant list.
                            acid = childCategory;
                            break;
                        }
                    }

                    // item권한이 있으면 그 아이템을 포함하는 카테고리를 추가한다.
                    Vector iid = (Vector) this.dbHelper.findObjectsWithPerm(stmt, "oz_perm_item", this.adapter
                            .makePermMask((byte) permission, 0), eids, "", "", "")[0];

                    if (iid.size() != 0) {
                        // DISTINCT keeps one entry per parent category even when several granted
                        // items share it.
                        String parentQuery = "SELECT DISTINCT p_id FROM oz_item WHERE " + this.dbHelper.makeIdCondition(iid, "id");

                        Vector parentIDs = this.dbHelper.queryList(stmt, parentQuery);

                        for (int j = parentIDs.size() - 1; j >= 0; j--) {
                            acid.addElement(parentIDs.elementAt(j));
                        }
                    }

                    // keep only the direct children of the category
                    if (i < 0) {
                        Vector allowedCategories = this.intersectIds(childCategory, acid);
                        if (allowedCategories.size() > 0) {
                            // The extra condition keeps only nodes whose parent is the target, so
                            // deeper descendants drop out even when they hold grants.
                            ResultSet childRs = this.adapter.dbtree.selectTreeNodes(stmt, "oz_category", allowedCategories, "", "", " AND P2.p_id = " + category);
                            acid.clear();
                            while (childRs.next()) {
                                acid.addElement(new Integer(childRs.getInt(1)));
                            }
                            childRs.close();
                        }
                    }
                } else {
                    // A positive category permission shows every descendant, whatever the
                    // individual grants below it.
                    acid = childCategory;
                }
            }

            OZCategoryInfoListImpl categoryList = new OZCategoryInfoListImpl();

            // With no allowed category the tree query is skipped and the empty list is returned.
            if (acid.size() > 0) {
                rs = this.adapter.dbtree.selectTreeNodes(stmt, "oz_category", acid, " , oz_user.name ", " , oz_user ", " AND P2.u_id = oz_user.id ");

                // not used by the caller, but required as an argument
                Vector aofParentID = new Vector();
                // The builder fills categoryList in place; its return value is not needed because
                // categoryList is returned below.
                this.adapter.makeCategoryInfoList(stmt1, categoryList, rs, aofParentID, //
                        user_perm, // user permission
                        eids, // executer id list
                        hashPerm // permission hashtable in categories
                        );

            }

            ret = categoryList;
        } catch (Exception e) {
            msg = "fail to get child category list of category(cid:" + categoryName + ") " + "auth to user(uid:"
                    + userName + ") with permission over '" + OZRDBRepositoryAdapter.makePermString((byte) permission) + "'";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_CATEGORY_GET_LIST_AUTH_USER, msg + e.getMessage());

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (stmt1 != null)
                    stmt1.close();
                rs = null;
                stmt = null;
                stmt1 = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * item에 대한 user 권한 설정의 접근 타입을 반환한다.
     */
    public int getAccessTypeAuthUserItem() {
        // Fixed access type code for the user-to-item interface, returned unchanged.
        return 61440;
    }

    /**
     * 아이템에 대한 사용자의 권한을 변경한다.
     * 
     * @param userName
     * @param itemName
     * @param permission
     */
    public boolean modifyItemUserAuth(Object caller, String userName, String itemName, int permission, String clientIP) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        boolean ret = false;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            int itemID = this.dbHelper.getIdsByPath(stmt, itemName, "oz_item")[0];

            int[] userID = this.dbHelper.getUserIds(stmt, userName);

            // Root-type and guest targets are refused before the caller is checked, so even
            // administrators cannot change them.
            if (userID[2] == 1048576) {
                throw new OZRepositoryException("permission of admin account is not changable");
            }

            if (RdbQueryHelper.isGuestId(userID[0])) { // guest
                throw new OZRepositoryException("permission of guest account is not changable");
            }

            // 변경자가 해당 아이템을 관리할 권한이 있는지 확인한다.
            boolean isAdmin = this.adapter.getRepositoryUser().isCheckAdmin(caller, caller.toString());
            if (!isAdmin && !this.adapter.getAuth().checkUserAuth(caller.toString(), this.adapter.makePermMask((byte) 4, 0), itemName)) {
                throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_PERM_ITEM_W, caller + " is not permission by item : " + itemName);
            }

            // Zero deletes the user's row in oz_perm_item; any other value updates or inserts it
            // through updatePermission.
            if (permission == 0) {
                // delete
                this.dbHelper.executeUpdate(stmt, "DELETE FROM oz_perm_item WHERE executer_id = " + userID[0]
                        + " and object_id = " + itemID);
            } else {
                this.updatePermission(stmt, userID[0], // id of executer
                        itemID, // id of object
                        (byte) permission, // perm
                        0); // type of perm
            }

            // History event code 26 is written only for administrator callers.
            if (isAdmin) {
                String desc = this.dbHelper.escape("Item : " + itemName + ", User : " + userName);
                String qry = "INSERT INTO oz_user_history VALUES(" + this.dbHelper.toSqlDate(new Date()) + ","
                        + 26 + ",'" + desc + "','" + (clientIP == null ? null : this.dbHelper.escape(clientIP)) + "','"
                        + this.dbHelper.escape(caller.toString()) + "')";
                this.dbHelper.executeUpdate(stmt, qry);
            }
            ret = true;
        } catch (Exception e) {
            String msg = "fail to update user permission to item: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_USER_TO_ITEM, msg + e.getMessage());

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 사용자에 대한 아이템 권한을 반환한다.
     * 
     * @param userName
     * @param itemName
     */
    public int getUserAuthToItem(Object caller, String userName, String itemName) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        int ret = 0;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // get item id : fullPath => id
            int itemID = this.dbHelper.getIdsByPath(stmt, itemName, "oz_item")[0];

            int[] userInfo = this.dbHelper.getUserIds(stmt, userName);
            int userID = userInfo[0];

            // The item path is resolved before these shortcuts, so an unknown item fails even for
            // root or administrator users, unlike the category variant.
            if (userInfo[2] == 1048576 || this.getOZRepository().getRepositoryUser().isCheckAdmin(caller, userName)) {
                return 7;
            }

            if (RdbQueryHelper.isGuestId(userID)) {
                return 3;
            }

            // make query string
            Vector exid = this.collectExecuterIds(stmt, userID, this.adapterManager.with_G, this.adapterManager.with_GIPG);

            Vector objid = new Vector();
            objid.addElement(new Integer(itemID));

            int[] perm = this.dbHelper.getPermission(stmt, "oz_perm_item", exid, objid);
            ret = this.adapter.makePermByte(perm, 0);

        } catch (Exception e) {
            String msg = "fail to get user permission to item: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_AUTHO_GET_USER_ITEM, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 아이템에 대해 특정 권한을 가진 사용자 목록을 반환한다.
     * 
     * @param itemName
     * @param permission
     */
    public IOZUserInfoList getUserListAuthToItem(Object caller, String itemName, int permission) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZUserInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            int[] itemID = this.dbHelper.getIdsByPath(stmt, itemName, "oz_item");

            Vector oids = new Vector();
            oids.addElement(new Integer(itemID[0]));

            // Executers holding a matching grant on the item are found first; loadUserInfoList
            // then keeps only those that exist in oz_user.
            Object[] found = this.dbHelper.findExecutersWithPerm(stmt, "oz_perm_item", this.adapter.makePermMask((byte) permission, 0), oids);
            Vector uids = (Vector) found[0];
            Hashtable hashPerm = (Hashtable) found[1];

            // make query string
            ret = this.loadUserInfoList(caller, uids, "" + itemID[0], hashPerm);

        } catch (Exception e) {
            String msg = "fail to rollback item: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_LIST_AUTH_ITEM, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * Loads user info objects on its own connection. A null uids loads every user with a group, an
     * empty vector returns an empty list without querying, and otherwise only the listed ids are
     * loaded.
     */
    private OZUserInfoListImpl loadUserInfoList(Object caller, Vector uids, String objectID, Hashtable hashPerm) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        OZUserInfoListImpl ret = null;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // load user informations
            OZUserInfoListImpl userlist = new OZUserInfoListImpl();

            String qry = null;
            if (uids == null) {
                // The inner join on p_id leaves out users whose parent group row is missing.
                qry = "SELECT distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname  FROM oz_user, oz_group WHERE oz_user.p_id = oz_group.id";
            } else if (uids.size() > 0) {
                qry = "SELECT distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname   FROM oz_user, oz_group  WHERE "
                        + this.dbHelper.makeIdCondition(uids, "oz_user.id") + "   AND oz_user.p_id = oz_group.id";
            } else {
                return userlist;
            }

            rs = this.dbHelper.executeQuery(stmt, qry);
            OZUserInfoImpl user = null;
            while (rs.next()) {
                user = new OZUserInfoImpl();
                // The user name fills both the id and the name fields.
                user.setUserID(rs.getString("name"));
                user.setUserName(rs.getString("name"));
                user.setDesc(rs.getString("description"));
                user.setGroupID(rs.getString("gpath"));
                user.setGroupName(rs.getString("gname"));
                // last_login_time and update_time must be non-null for every selected user, or
                // getTime throws and the whole list fails.
                user.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
                user.setLoggedin(rs.getInt("is_logged_in") == 1);
                user.setLoginEnabled((rs.getInt("login_enabled") == 1));
                user.setLoginIP(rs.getString("login_ip"));
                user.setPassword(rs.getString("passwd"));
                user.setSessionID(rs.getString("user_session"));
                user.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
                user.setAllowip(rs.getString("allow_ip"));
                // The key is built from the id column read as text, matching the
                // "executerId-objectId" form used by the permission helper, for example "15-7".
                int[] perm = (int[]) hashPerm.get("" + rs.getString("id") + "-" + objectID);
                if (perm != null) {
                    user.setPerm(this.adapter.makePermByte(perm, 0));
                }

                userlist.addUserInfo(user);
            }

            // a guest caller also sees the guest account
            if (RdbQueryHelper.isGuest(caller.toString())) {
                userlist.addUserInfo(RdbQueryHelper.createGuestUserInfo());
            }

            ret = userlist;
        } catch (Exception e) {
            String msg = "fail to read user info list: ";
            if (conn != null) conn.rollback();
            this.log.error(msg + e.getMessage(), e);
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_USER_GET_INFO, msg + e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
        return ret;
    }

    /**
     * 특정 사용자가 접근 허용된 아이템 목록 반환....
     * 
     * @param userName
     * @param permission
     */
    public IOZItemInfoList getItemListAuthToUser(Object caller, String userName, int permission) throws OZRepositoryException {
        // Uses "/" as the category path, so only items directly under the category that path
        // resolves to are listed.
        return this.getItemListAuthToUserInCategory(caller, userName, "/", permission);
    }

    /**
     * executer id와 조회, 상속 여부에 따라 그룹 id 목록과 executer 자신의 id를 담은 벡터를 반환한다.
     * 
     * @param stmt
     * @param executerID
     * @param withGroup
     * @param groupInheritance
     */
    public Vector collectExecuterIds(Statement stmt, int executerID, boolean withGroup,
            boolean groupInheritance) throws OZRepositoryException {

        // Returns the executer's groups followed by the executer itself. With withGroup the parent
        // group ids come from oz_user, and with groupInheritance they are replaced by their
        // ancestors. For example, user 15 with neither flag yields just [15].
        Vector groups = new Vector();
        if (executerID >= Integer.MIN_VALUE) {
            if (withGroup) {
                String qry = "SELECT p_id FROM oz_user WHERE id = " + executerID;
                groups = this.dbHelper.queryList(stmt, qry);
            }
        } else {
            groups.addElement(new Integer(executerID));
        }

        if (groupInheritance) {
            // Even when withGroup is false, the inheritance flag passes the current vector through
            // getAncestorIds.
            groups = this.adapter.dbtree.getAncestorIds(stmt, "oz_group", groups);
        }

        // add itself
        if (executerID >= Integer.MIN_VALUE)
            groups.addElement(new Integer(executerID));
        return groups; // collected group id list
    }

    /**
     * full path로 표현되는 item에 대해 특정 사용자가 permMask의 권한을 가졌는지 확인한다.
     * 
     * @param userName
     * @param permMask
     * @param itemFullPath
     */
    public boolean checkUserAuth(String userName, int[] permMask, String itemFullPath) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        String onlyItem = "";
        ResultSet rs = null;

        // Guests are answered from the first mask element alone: a value up to 2 passes and
        // anything larger fails, without touching the database.
        if (RdbQueryHelper.isGuest(userName)) {
            if (permMask[0] <= 2) {
                return true;
            } else {
                return false;
            }
        }

        Vector exid = new Vector();
        Vector objid = new Vector();

        int userID = 0, itemID = 0;
        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // 그룹리스트 추출
            userID = Integer.MIN_VALUE;
            String qry = "SELECT id, p_id FROM oz_user WHERE name = '" + this.dbHelper.escape(userName) + "'";

            rs = this.dbHelper.executeQuery(stmt, qry);
            // If several rows share the name, the last id wins while every row's parent group is
            // added when with_G is set.
            while (rs.next()) {
                userID = rs.getInt(1);
                if (this.adapterManager.with_G)
                    exid.add(new Integer(rs.getInt(2)));
            }
            rs.close();

            // Replaces the parent groups with their ancestors when group inheritance is on.
            if (this.adapterManager.with_GIPG) {
                exid = this.adapter.dbtree.getAncestorIds(stmt, "oz_group", exid);
            }

            // add itself
            exid.addElement(new Integer(userID));

            // 카테고리 아이디 추출
            itemID = Integer.MIN_VALUE;
            if (this.adapterManager.with_C) {
                // The item's parent category, not the item, becomes the first object checked.
                qry = "SELECT id, p_id FROM oz_item WHERE full_path = '" + this.dbHelper.escape(itemFullPath)
                        + "'";

                rs = this.dbHelper.executeQuery(stmt, qry);
                while (rs.next()) {
                    itemID = rs.getInt(1);
                    objid.add(new Integer(rs.getInt(2)));
                }
                rs.close();
            }

            // Expands the item's category to its ancestor categories, so a grant on any enclosing
            // category counts.
            if (this.adapterManager.with_CIPC) {
                objid = this.adapter.dbtree.getAncestorIds(stmt, "oz_category", objid);
            }

            // 카테고리 권한 조회
            int record_number = this.dbHelper.countPermRecords(stmt, "oz_perm_category", permMask, objid, exid);

            boolean has_any_auth = false;
            if (record_number > 0) {
                has_any_auth = true;
            } else {
                // 아이템 권한 조회
                objid.clear();
                objid.addElement(new Integer(itemID));
                record_number = this.dbHelper.countPermRecords(stmt, "oz_perm_item", permMask, objid, exid);
                if (record_number > 0) {
                    has_any_auth = true;
                }
            }

            // Returning inside try still runs the finally block, which closes the statement and
            // releases the connection.
            return has_any_auth;
        } catch (Exception e) {
            if (conn != null) conn.rollback();
            this.log.error(e.getMessage(), e);
            throw new OZRepositoryException(e.getMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
    }

    /**
     * executer가 카테고리에 대해 permMask의 권한을 가졌는지 확인한다.
     * 
     * @param executerID
     * @param permMask
     * @param categoryID
     */
    public boolean checkExecuterAuth(int executerID, int[] permMask, int categoryID) throws OZRepositoryException {

        OZConnection conn = null;
        Statement stmt = null;
        String onlyItem = "";
        ResultSet rs = null;

        // Same guest rule as checkUserAuth, keyed on the numeric id instead of the name.
        if (RdbQueryHelper.isGuestId(executerID)) {
            if (permMask[0] <= 2) {
                return true;
            } else {
                return false;
            }
        }

        Vector exid = new Vector();
        Vector objid = new Vector();

        try {
            conn = this.dbHelper.getConnection();
            stmt = conn.createStatement();

            // 그룹리스트 추출
            if (this.adapterManager.with_G) {
                String qry = "SELECT p_id FROM oz_user WHERE id = " + executerID;

                exid = this.dbHelper.queryList(stmt, qry);
            }

            if (this.adapterManager.with_GIPG) {
                exid = this.adapter.dbtree.getAncestorIds(stmt, "oz_group", exid);
            }

            // add itself
            exid.addElement(new Integer(executerID));
            // The category is always checked here, whatever with_C says, and with_CIPC adds its
            // ancestors.
            objid.addElement(new Integer(categoryID));
            if (this.adapterManager.with_CIPC) {
                objid = this.adapter.dbtree.getAncestorIds(stmt, "oz_category", objid);
            }

            // 권한정보 쿼리
            int record_number = this.dbHelper.countPermRecords(stmt, "oz_perm_category", permMask, objid, exid);

            boolean has_any_auth = false;
            if (record_number > 0) {
                has_any_auth = true;
            }

            return has_any_auth;
        } catch (Exception e) {
            if (conn != null) conn.rollback();
            this.log.error(e.getMessage(), e);
            throw new OZRepositoryException(e.getMessage());

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                rs = null;
                stmt = null;
            } catch (Exception ee) {
            }
            this.dbHelper.releaseConnection(conn);
        }
    }

    /**
     * category에 대한 사용자, 그룹 권한정보를 추출해낸다.
     * 
     * @param executerID
     * @param permMask
     * @param categoryID
     */
    public int[] getCategoryPermissions(Statement stmt, int executerID, int[] permMask, int categoryID) throws OZRepositoryException {

        // Runs on the caller's statement and opens no connection, so errors pass straight to the
        // caller's own rollback and release.
        Vector exid = new Vector();
        Vector objid = new Vector();

        // get group list
        if (this.adapterManager.with_G) {
            String qry = "SELECT p_id FROM oz_user WHERE id = " + executerID;
            exid = this.dbHelper.queryList(stmt, qry);
        }

        if (this.adapterManager.with_GIPG) {
            exid = this.adapter.dbtree.getAncestorIds(stmt, "oz_group", exid);
        }

        // add itself
        exid.addElement(new Integer(executerID));

        // get category list
        if (this.adapterManager.with_CIPC) {
            // with_CIPC takes precedence and includes ancestors; with only with_C the category
            // alone is used; with neither flag no object is passed to the query.
            objid.addElement(new Integer(categoryID));
            objid = this.adapter.dbtree.getAncestorIds(stmt, "oz_category", objid);
        }

        else if (this.adapterManager.with_C) {
            objid.addElement(new Integer(categoryID));
        }

        // 권한정보 쿼리
        return this.dbHelper.getMaskedPermission(stmt, "oz_perm_category", permMask, objid, exid);
    }

    // 권한 타입별 권한 테이블명
    protected String[] permTableNames = new String[] { "oz_perm_item", "oz_perm_category", "oz_perm_user", "oz_perm_group" };

    // 권한정보를 갱신하고, 갱신된 레코드가 없으면 새로 추가한다.
    protected int updatePermission(Statement stmt, int executerID, int objectID, byte permission, int type) throws OZRepositoryException {

        // type indexes permTableNames: 0 selects oz_perm_item and 1 oz_perm_category, the only two
        // values this class passes. The mask must have at least five elements, one per column.
        int[] permMask = this.adapter.makePermMask(permission, type);

        // update db
        String qry = "UPDATE " + permTableNames[type] + "   SET mask1 = " + permMask[0] + ", "
                + "       mask2 = " + permMask[1] + ", " + "       mask3 = " + permMask[2] + ", "
                + "       mask4 = " + permMask[3] + ", " + "       mask5 = " + permMask[4]
                + " WHERE object_id = " + objectID + "   AND executer_id = " + executerID;

        // UPDATE is tried first; when no row matched, an INSERT supplies executer id, object id
        // and the five masks in column order. The returned count is the number of affected rows
        // from whichever statement ran last.
        int affected_record_number = this.dbHelper.executeUpdate(stmt, qry);
        if (affected_record_number == 0) {
            // insert
            qry = "INSERT INTO " + permTableNames[type] + " VALUES(" + executerID
                    + ", " + objectID + ", " + permMask[0] + ", " + permMask[1] + ", "
                    + permMask[2] + ", " + permMask[3] + ", " + permMask[4] + ")";
            affected_record_number = this.dbHelper.executeUpdate(stmt, qry);
        }

        return affected_record_number;
    }
}
