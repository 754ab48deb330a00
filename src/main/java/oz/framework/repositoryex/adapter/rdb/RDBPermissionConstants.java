package oz.framework.repositoryex.adapter.rdb;

/**
 * The tables of an RDB repository: { name, column definitions } as RdbQueryHelper.checkTable
 * creates them, in the column order of the repository's INSERT statements. Ids are hashed from
 * full paths; 0 is the root category and root group, 1048576 the administrator role, 1048577 the
 * guest and -1 the dummy user that rows without a user point at. Categories and groups form
 * nested sets (lft, rgt).
 */
public class RDBPermissionConstants {
    public static final String[] SYSTEM_TABLE = { "oz_system", "(version VARCHAR(100))" };
    public static final String[] CATEGORY_TABLE = { "oz_category", "(id INT, p_id INT, name VARCHAR(255), full_path VARCHAR(2000), "
            + "description VARCHAR(1000), update_time TIMESTAMP, authority INT, u_id INT, lft INT, rgt INT)" };
    public static final String[] GROUP_TABLE = { "oz_group", CATEGORY_TABLE[1] };
    public static final String[] ITEM_TABLE = { "oz_item", "(id INT, p_id INT, name VARCHAR(255), full_path VARCHAR(2000), "
            + "description VARCHAR(1000), update_time TIMESTAMP, org INT, chkout_uid INT, item_type INT, version INT, "
            + "chkout_folder VARCHAR(2000), u_id INT, chkout_flag INT, chkout_cmt VARCHAR(1000))" };
    /** Versions of items: version 0 is the first. */
    public static final String[] HISTORY_TABLE = { "oz_item_history_ex", "(id INT, version INT, chkin_user_name VARCHAR(255), "
            + "chkin_time TIMESTAMP, chkin_folder VARCHAR(2000), chkin_cmt VARCHAR(1000), chkin_data VARCHAR(1000))" };
    /** The history table of repositories before 5.0, copied into HISTORY_TABLE on upgrade. */
    public static final String[] LEGACY_HISTORY_TABLE = { "oz_item_history", "(id INT, version INT, chkin_user_name VARCHAR(255), "
            + "chkin_time TIMESTAMP, chkin_folder VARCHAR(2000))" };
    public static final String[] USER_TABLE = { "oz_user", "(id INT, p_id INT, name VARCHAR(255), full_path VARCHAR(2000), "
            + "description VARCHAR(1000), update_time TIMESTAMP, authority INT, passwd VARCHAR(255), user_session BIGINT, "
            + "is_logged_in INT, login_ip VARCHAR(255), login_enabled INT, last_login_time TIMESTAMP, allow_ip VARCHAR(255), admin_id INT)" };
    /** Permissions of an executer (user or group) on an object; slot 0 names oz_perm_item, _category, _user or _group. */
    public static final String[] PERMISSION_TABLE = { "oz_perm_item",
            "(executer_id INT, object_id INT, mask1 INT, mask2 INT, mask3 INT, mask4 INT, mask5 INT)" };
    /** The user history (audit log). */
    public static final String[] EXTRA_TABLE = { "oz_user_history", "(create_date TIMESTAMP, task_category INT, "
            + "task_content VARCHAR(2000), ip VARCHAR(1000), user_id VARCHAR(255))" };
    /** For RdbQueryHelper.updateGroupAdmin: make the user the group's admin (a table name instead takes the admin away). */
    public static final String GROUP_ADMIN = "GROUP_ADMIN";
}
