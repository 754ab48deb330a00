package oz.framework.repositoryex.adapter.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import com.forcs.log4oz.OZLog;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.RepositoryAuthenticator;
import oz.framework.repositoryex.adapter.PasswordEncryptor;
import oz.framework.repositoryex.adapter.UserRepositoryAdapter;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * A repository kept in a database (the alias REPOSITORY_DB_ALIAS of db.properties) with item
 * files under ROOT_PATH. A subclass reads the settings and opens the tables; the parts it hands
 * in (users, groups, categories, items, history, permissions, external login) do the work.
 * Permissions are masks of five ints (mask1..mask5 of the permission tables); bit b of a
 * permission byte (1, 2, 4) is base_perm_mask[type][b], type 0 for items and 1 for categories.
 */
public abstract class OZRDBRepositoryAdapter implements IOZRepository {
    public static final int[][][] base_perm_mask = new int[2][3][5];
    static {
        for (int type = 0; type < base_perm_mask.length; type++)
            for (int bit = 0; bit < 3; bit++)
                base_perm_mask[type][bit][0] = 1 << bit;
    }
    protected static final int BUFFER = 8192;
    protected static final int defaultITEM_NUMBER_PER_DIRECTORY = 500;
    protected static final int defaultHISTORY_ITEM_VALID_DAYS = 30;
    protected static final boolean defaultREPOSITORY_CHECK_USER_PERMISSION = true;
    /** The folder of the item files, ending in "/". */
    protected static String ROOT_PATH;
    public static final PasswordEncryptor crypto = new PasswordEncryptor();
    /** Whether the guest may log in without a guest row in the user table. */
    protected static boolean _accessRDBGuest = true;
    public static boolean _externalLoginActive = false;

    protected final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Repository");
    protected String repositoryType;
    protected String ALIAS;
    protected int ITEM_NUMBER_PER_DIRECTORY = defaultITEM_NUMBER_PER_DIRECTORY;
    protected int HISTORY_ITEM_VALID_DAYS = defaultHISTORY_ITEM_VALID_DAYS;
    protected boolean REPOSITORY_CHECK_USER_PERMISSION = defaultREPOSITORY_CHECK_USER_PERMISSION;
    /** Set when opening created the user table, so no administrator exists yet. */
    protected boolean accountInit = false;
    protected OZRepositoryExternalLogin externalLogin;
    public RdbQueryHelper db;
    public DbTreeStore dbtree;
    public FileStorage fileStorage;
    public RDBPermissionAuth authImpl;
    private RdbUserRepository userRepository;
    private RDBGroupUserRepository groupRepository;
    private RDBCategoryRepository categoryRepository;
    private RdbItemRepository itemRepository;
    private RdbItemHistoryHandler historyHandler;
    private MultiLoginUserRepository multiLoginUserRepository;
    private RdbRepositoryUserManager userManager;

    public static boolean isRDBGuestAccess() {
        return _accessRDBGuest;
    }

    public static void setRDBGuestAccess(boolean access) {
        _accessRDBGuest = access;
    }

    public PasswordEncryptor getCryptography() {
        return crypto;
    }

    public void setAccountInitialize(boolean initialize) {
        accountInit = initialize;
    }

    /** The parent path and a name joined by one "/" (the parent alone for an empty name). */
    public static String makeFullPath(String parentPath, String name) {
        if (name == null || name.length() == 0)
            return parentPath;
        return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
    }

    /** The name trimmed; throws when it is empty or holds a path or file-name separator. */
    public String trimAndSanityCheck(String name, String message, String kind) throws OZRepositoryException {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0 || trimmed.matches(".*[/\\\\:*?\"<>|].*"))
            throw new OZRepositoryException(message + ": invalid " + kind + " name '" + name + "'");
        return trimmed;
    }

    /** As trimAndSanityCheck, for each "/"-separated part. */
    public String trimAndSanityCheckPath(String path, String message, String kind) throws OZRepositoryException {
        StringBuilder checked = new StringBuilder();
        for (String part : (path == null ? "" : path.trim()).split("/", -1))
            checked.append(checked.length() == 0 ? "" : "/").append(trimAndSanityCheck(part, message, kind));
        return checked.toString();
    }

    public int[] makePermMask(byte permission, int type) {
        int[] mask = new int[5];
        for (int bit = 0; bit < 3; bit++)
            if ((permission & (1 << bit)) != 0)
                for (int i = 0; i < 5; i++)
                    mask[i] |= base_perm_mask[type][bit][i];
        return mask;
    }

    public byte makePermByte(int[] mask, int type) {
        byte permission = 0;
        for (int bit = 0; bit < 3; bit++)
            for (int i = 0; i < 5; i++)
                if ((mask[i] & base_perm_mask[type][bit][i]) != 0)
                    permission |= 1 << bit;
        return permission;
    }

    /** The bits of the permission, as "1|4". */
    public static String makePermString(byte permission) {
        StringBuilder bits = new StringBuilder();
        for (int bit = 0; bit < 3; bit++)
            if ((permission & (1 << bit)) != 0)
                bits.append(bits.length() == 0 ? "" : "|").append(1 << bit);
        return bits.toString();
    }

    /**
     * Adds the categories of the rows (oz_category columns) to the list, the parent ids to
     * parentIds when given. The permission is the given one, or else what the executers hold on
     * the category in hashPerm (category id to mask).
     */
    public OZCategoryInfoListImpl makeCategoryInfoList(Statement stmt, OZCategoryInfoListImpl list, ResultSet rs, Vector parentIds,
            byte permission, Vector executerIds, Hashtable hashPerm) throws OZRepositoryException, SQLException {
        while (rs.next()) {
            OZCategoryInfoImpl info = new OZCategoryInfoImpl();
            info.setCategoryID(rs.getString("full_path"));
            info.setCategoryName(rs.getString("name"));
            info.setDesc(rs.getString("description"));
            int parentId = rs.getInt("p_id");
            if (parentId != -1) {
                String[] parent = db.getPathAndName(stmt, parentId, "oz_category");
                info.setParentCategoryID(parent[0]);
                info.setParentCategoryName(parent[1]);
                if (parentIds != null)
                    parentIds.add(Integer.valueOf(parentId));
            }
            int[] mask = (int[]) hashPerm.get(Integer.valueOf(rs.getInt("id")));
            info.setPerm(permission > 0 || mask == null ? permission : makePermByte(mask, 1));
            info.setUpdateTime(rs.getTimestamp("update_time").getTime());
            list.addCategoryInfo(info);
        }
        return list;
    }

    /**
     * Adds the items of the rows (oz_item columns with category_full_path) to the list. The
     * permission is the given one with what the executers hold on the item in hashPerm (item id
     * to mask).
     */
    public OZItemInfoListImpl makeItemInfoList(OZItemInfoListImpl list, ResultSet rs, byte permission, String executerId, Vector executerIds,
            Hashtable hashPerm) throws SQLException {
        while (rs.next()) {
            OZItemInfoImpl info = new OZItemInfoImpl();
            info.setItemID(rs.getString("full_path"));
            info.setItemName(rs.getString("name"));
            info.setDesc(rs.getString("description"));
            info.setCategoryID(rs.getString("category_full_path"));
            info.setVersion(rs.getInt("version"));
            info.setUpdateTime(rs.getTimestamp("update_time").getTime());
            int[] mask = (int[]) hashPerm.get(Integer.valueOf(rs.getInt("id")));
            info.setPerm(permission | (mask == null ? 0 : makePermByte(mask, 0)));
            list.addItemInfo(info);
        }
        return list;
    }

    public UserRepositoryAdapter getRepositoryUser() {
        return userRepository;
    }

    public void setRepositoryUser(RdbUserRepository repository) {
        userRepository = repository;
    }

    public RDBGroupUserRepository getRepositoryGroup() {
        return groupRepository;
    }

    public void setRepositoryGroup(RDBGroupUserRepository repository) {
        groupRepository = repository;
    }

    public RDBCategoryRepository getRepositoryCategory() {
        return categoryRepository;
    }

    public void setRepositoryCategory(RDBCategoryRepository repository) {
        categoryRepository = repository;
    }

    public void setRepositoryItem(RdbItemRepository repository) {
        itemRepository = repository;
    }

    public RdbItemHistoryHandler getRepositoryItemHistory() {
        return historyHandler;
    }

    public void setRepositoryItemHistory(RdbItemHistoryHandler handler) {
        historyHandler = handler;
    }

    public RDBPermissionAuth getAuth() {
        return authImpl;
    }

    public void setRepositoryAuth(RDBPermissionAuth auth) {
        authImpl = auth;
    }

    public IOZRepositoryAuthUserCategory getRepositoryAuthUserCategory() {
        return authImpl;
    }

    public IOZRepositoryAuthUserItem getRepositoryAuthUserItem() {
        return authImpl;
    }

    public void setRepositoryMultiLoginUser(MultiLoginUserRepository repository) {
        multiLoginUserRepository = repository;
    }

    public RdbRepositoryUserManager getRepositoryExternalLogin() {
        return userManager;
    }

    public void setRepositoryExternalLogin(RdbRepositoryUserManager manager) {
        userManager = manager;
    }

    public RepositoryAuthenticator getRepositoryAuthenticator() {
        return userManager;
    }

    public OZRepositoryExternalLogin getExternalLogin() {
        return externalLogin;
    }

    public void repositoryLogout(Object loginUser, String user, IOZLoginInfo loginInfo, HttpServletRequest request, HttpServlet servlet)
            throws OZRepositoryException {
        // the user logs out as itself
        userRepository.logoutUser(user, user, loginInfo == null ? "" : loginInfo.getClientIP());
    }
}
