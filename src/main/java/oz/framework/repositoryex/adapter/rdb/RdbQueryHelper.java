package oz.framework.repositoryex.adapter.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.server.ResourceManager;

/**
 * SQL of an RDB repository on the connection pool of its alias: connections, ids hashed from full
 * paths, lookups by path and user name, and the permission tables (see RDBPermissionConstants).
 */
public class RdbQueryHelper {
    private static final int GUEST_ID = 1048577;
    /** Hashed ids start above the reserved ones (root 0, administrator 1048576, guest, everybody 1048578). */
    private static final int FIRST_HASHED_ID = 1048579;
    private static final int CANDIDATES = 8;
    private static final int NOT_FOUND = Integer.MIN_VALUE;
    private final OZLog log;
    private final String alias;

    public RdbQueryHelper(OZLog log, String alias) {
        this.log = log;
        this.alias = alias;
    }

    public OZConnection getConnection() throws OZRepositoryException {
        try {
            return ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(alias).getConnection();
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, "fail to connect to '" + alias + "': " + e.getMessage());
        }
    }

    public void releaseConnection(OZConnection conn) {
        if (conn == null)
            return;
        try {
            ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(alias).releaseConnection(conn);
        } catch (SQLException e) {
            log.warn("fail to release a connection of '" + alias + "'", e);
        }
    }

    /** The text as the inside of an SQL string literal ("" for null). */
    public String escape(String text) {
        return text == null ? "" : text.replace("'", "''");
    }

    public ResultSet executeQuery(Statement stmt, String sql) throws OZRepositoryException {
        log.debug(sql);
        try {
            return stmt.executeQuery(sql);
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage() + " [" + sql + "]");
        }
    }

    /** Runs an INSERT, UPDATE, DELETE or DDL statement; the number of rows it changed. */
    public int executeUpdate(Statement stmt, String sql) throws OZRepositoryException {
        log.debug(sql);
        try {
            return stmt.executeUpdate(sql);
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage() + " [" + sql + "]");
        }
    }

    /** The first column of each row, as Integer. */
    public Vector<Object> queryList(Statement stmt, String sql) throws OZRepositoryException {
        Vector<Object> values = new Vector<Object>();
        try (ResultSet rs = executeQuery(stmt, sql)) {
            while (rs.next())
                values.add(Integer.valueOf(rs.getInt(1)));
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
        return values;
    }

    /** The first column of each row, as String. */
    public Vector<Object> selectColumnValues(Statement stmt, String sql) throws OZRepositoryException {
        Vector<Object> values = new Vector<Object>();
        try (ResultSet rs = executeQuery(stmt, sql)) {
            while (rs.next())
                values.add(rs.getString(1));
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
        return values;
    }

    /** Logs statements that changed the repository outside executeUpdate. */
    public void registerQueries(Vector<?> queries) {
        for (Object query : queries)
            log.debug(query);
    }

    /** The date as an SQL timestamp literal. */
    public String toSqlDate(Date date) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
    }

    /** The day of the date at the given hour, minute and second, as an SQL timestamp literal. */
    public String toSqlDateTime(Date date, String hour, String minute, String second) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd").format(date) + " " + hour + ":" + minute + ":" + second + "'";
    }

    /** The names of the tables of the database, lower case. */
    public Vector<String> getTableNames() throws OZRepositoryException {
        OZConnection conn = getConnection();
        Vector<String> names = new Vector<String>();
        try (ResultSet rs = conn.getConnection().getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
            while (rs.next())
                names.add(rs.getString("TABLE_NAME").toLowerCase());
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        } finally {
            releaseConnection(conn);
        }
        return names;
    }

    public boolean checkTable(Statement stmt, String[] table, Vector<String> tableNames) throws OZRepositoryException {
        return checkTable(stmt, table, tableNames, true);
    }

    /** True when the table { name, columns } was missing; then it is created if create is set. */
    public boolean checkTable(Statement stmt, String[] table, Vector<String> tableNames, boolean create) throws OZRepositoryException {
        if (tableNames.contains(table[0].toLowerCase()))
            return false;
        if (create) {
            executeUpdate(stmt, "CREATE TABLE " + table[0] + " " + table[1]);
            tableNames.add(table[0].toLowerCase());
        }
        return true;
    }

    /** Candidate ids for a row of the full path, in the order to try them. */
    public int[] makeIdCandidates(String fullPath) {
        int base = FIRST_HASHED_ID + (fullPath.hashCode() & 0x7fffffff) % (Integer.MAX_VALUE - FIRST_HASHED_ID - CANDIDATES);
        int[] ids = new int[CANDIDATES];
        for (int i = 0; i < CANDIDATES; i++)
            ids[i] = base + i;
        return ids;
    }

    /** The first candidate no row of the table has, else one above the highest id. */
    public int allocateId(Statement stmt, String table, int[] candidates) throws OZRepositoryException {
        for (int id : candidates)
            if (queryList(stmt, "SELECT id FROM " + table + " WHERE id = " + id).isEmpty())
                return id;
        return ((Integer) queryList(stmt, "SELECT MAX(id) FROM " + table).get(0)).intValue() + 1;
    }

    /** { id, p_id } of the row with the full path, or Integer.MIN_VALUE for both. */
    public int[] getIdsByPath(Statement stmt, String fullPath, String table) throws OZRepositoryException {
        return selectInts(stmt, "SELECT id, p_id FROM " + table + " WHERE full_path = '" + escape(fullPath) + "'", 2);
    }

    /** { id, p_id (group), admin_id } of the user, or Integer.MIN_VALUE for each; the guest without a row has the guest id. */
    public int[] getUserIds(Statement stmt, String userName) throws OZRepositoryException {
        int[] ids = selectInts(stmt, "SELECT id, p_id, admin_id FROM oz_user WHERE name = '" + escape(userName) + "'", 3);
        if (ids[0] == NOT_FOUND && isGuest(userName))
            ids[0] = GUEST_ID;
        return ids;
    }

    private int[] selectInts(Statement stmt, String sql, int count) throws OZRepositoryException {
        int[] values = new int[count];
        try (ResultSet rs = executeQuery(stmt, sql)) {
            boolean found = rs.next();
            for (int i = 0; i < count; i++)
                values[i] = found ? rs.getInt(i + 1) : NOT_FOUND;
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
        return values;
    }

    /** { full_path, name } of the row with the id. */
    public String[] getPathAndName(Statement stmt, int id, String table) throws OZRepositoryException {
        try (ResultSet rs = executeQuery(stmt, "SELECT full_path, name FROM " + table + " WHERE id = " + id)) {
            if (!rs.next())
                throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB(table, "an id", "" + id));
            return new String[] { rs.getString(1), rs.getString(2) };
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
    }

    /** Throws when the parent already has a child of the name. */
    public void checkDuplicateName(Statement stmt, String table, String message, String kind, int parentId, String name)
            throws OZRepositoryException {
        if (!queryList(stmt, "SELECT id FROM " + table + " WHERE p_id = " + parentId + " AND name = '" + escape(name) + "'").isEmpty())
            throw new OZRepositoryException(message + ": " + kind + " '" + name + "' already exists");
    }

    public String joinIds(Vector<?> ids) {
        StringBuilder joined = new StringBuilder();
        for (Object id : ids)
            joined.append(joined.length() == 0 ? "" : ", ").append(id);
        return joined.toString();
    }

    /** "column IN (ids)"; an empty list matches nothing. */
    public String makeIdCondition(Vector<?> ids, String column) {
        return ids.isEmpty() ? "1 = 0" : column + " IN (" + joinIds(ids) + ")";
    }

    public int deleteRowById(Statement stmt, String table, String id) throws OZRepositoryException {
        return executeUpdate(stmt, "DELETE FROM " + table + " WHERE id = " + Integer.parseInt(id));
    }

    /** Deletes the executer's rows of each permission table. */
    public int deleteRowsInTables(Statement stmt, String[] tables, String executerId) throws OZRepositoryException {
        int count = 0;
        for (String table : tables)
            count += executeUpdate(stmt, "DELETE FROM " + table + " WHERE executer_id = " + Integer.parseInt(executerId));
        return count;
    }

    /** Deletes the rows of each permission table on the object or by the executer. */
    public int deleteRowsInTablesByIds(Statement stmt, String[] tables, String objectId, String executerId) throws OZRepositoryException {
        int count = 0;
        for (String table : tables)
            count += executeUpdate(stmt, "DELETE FROM " + table + " WHERE object_id = " + Integer.parseInt(objectId) + " OR executer_id = "
                    + Integer.parseInt(executerId));
        return count;
    }

    /** Points the rows of the tables that name the user (u_id, and chkout_uid of items) at the dummy user -1. */
    public int clearRefsInTables(Statement stmt, String[] tables, String userId) throws OZRepositoryException {
        int id = Integer.parseInt(userId), count = 0;
        for (String table : tables) {
            count += executeUpdate(stmt, "UPDATE " + table + " SET u_id = -1 WHERE u_id = " + id);
            if ("oz_item".equals(table))
                count += executeUpdate(stmt, "UPDATE oz_item SET chkout_uid = -1 WHERE chkout_uid = " + id);
        }
        return count;
    }

    /** With RDBPermissionConstants.GROUP_ADMIN makes the user the group's admin; with a table name takes it away. */
    public int updateGroupAdmin(Statement stmt, String target, int userId, int groupId) throws OZRepositoryException {
        if (RDBPermissionConstants.GROUP_ADMIN.equals(target))
            return executeUpdate(stmt, "UPDATE oz_group SET u_id = " + userId + " WHERE id = " + groupId);
        return executeUpdate(stmt, "UPDATE " + target + " SET u_id = -1 WHERE id = " + groupId + " AND u_id = " + userId);
    }

    public static boolean isGuest(String userName) {
        return "guest".equals(userName);
    }

    public static boolean isGuestId(int userId) {
        return userId == GUEST_ID;
    }

    public static boolean isInvalidName(String userName) {
        return userName == null || userName.trim().length() == 0;
    }

    /** The guest as user lists show it when the repository has no guest row. */
    public static OZUserInfoImpl createGuestUserInfo() {
        OZUserInfoImpl guest = new OZUserInfoImpl();
        guest.setUserID("guest");
        guest.setUserName("guest");
        guest.setDesc("the anonymous account");
        guest.setGroupID("/");
        guest.setGroupName("/");
        guest.setLoginEnabled(true);
        return guest;
    }

    /** The permission rows of the executers on the objects: { executer_id, object_id, mask1..mask5 }. */
    private Vector<int[]> selectPermissions(Statement stmt, String sql) throws OZRepositoryException {
        Vector<int[]> rows = new Vector<int[]>();
        try (ResultSet rs = executeQuery(stmt, sql)) {
            while (rs.next()) {
                int[] row = new int[7];
                row[0] = rs.getInt("executer_id");
                row[1] = rs.getInt("object_id");
                for (int i = 0; i < 5; i++)
                    row[i + 2] = rs.getInt("mask" + (i + 1));
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
        return rows;
    }

    private Vector<int[]> selectPermissions(Statement stmt, String table, Vector<?> objectIds, Vector<?> executerIds) throws OZRepositoryException {
        if (objectIds == null || objectIds.isEmpty() || executerIds == null || executerIds.isEmpty())
            return new Vector<int[]>();
        return selectPermissions(stmt, "SELECT * FROM " + table + " WHERE " + makeIdCondition(objectIds, "object_id") + " AND "
                + makeIdCondition(executerIds, "executer_id"));
    }

    /** Whether the row grants every bit of the mask. */
    private static boolean grants(int[] row, int[] permMask) {
        for (int i = 0; i < 5; i++)
            if ((row[i + 2] & permMask[i]) != permMask[i])
                return false;
        return true;
    }

    private static void addMask(int[] to, int[] row, int[] permMask) {
        for (int i = 0; i < 5; i++)
            to[i] |= row[i + 2] & (permMask == null ? -1 : permMask[i]);
    }

    /** All that the executers may do on the objects. */
    public int[] getPermission(Statement stmt, String table, Vector<?> executerIds, Vector<?> objectIds) throws OZRepositoryException {
        return getMaskedPermission(stmt, table, null, objectIds, executerIds);
    }

    /** What of the mask (null: everything) the executers may do on the objects. */
    public int[] getMaskedPermission(Statement stmt, String table, int[] permMask, Vector<?> objectIds, Vector<?> executerIds)
            throws OZRepositoryException {
        int[] mask = new int[5];
        for (int[] row : selectPermissions(stmt, table, objectIds, executerIds))
            addMask(mask, row, permMask);
        return mask;
    }

    /** How many rows give one of the executers all of the mask on one of the objects. */
    public int countPermRecords(Statement stmt, String table, int[] permMask, Vector<?> objectIds, Vector<?> executerIds)
            throws OZRepositoryException {
        int count = 0;
        for (int[] row : selectPermissions(stmt, table, objectIds, executerIds))
            if (grants(row, permMask))
                count++;
        return count;
    }

    /**
     * The executers that may do all of the mask on one of the objects: { Vector of executer ids,
     * Hashtable "executer-object" to the row's mask }.
     */
    public Object[] findExecutersWithPerm(Statement stmt, String table, int[] permMask, Vector<?> objectIds) throws OZRepositoryException {
        Vector<Integer> executers = new Vector<Integer>();
        Hashtable<String, int[]> masks = new Hashtable<String, int[]>();
        if (!objectIds.isEmpty())
            for (int[] row : selectPermissions(stmt, "SELECT * FROM " + table + " WHERE " + makeIdCondition(objectIds, "object_id"))) {
                if (!grants(row, permMask))
                    continue;
                if (!executers.contains(row[0]))
                    executers.add(row[0]);
                int[] mask = new int[5];
                addMask(mask, row, null);
                masks.put(row[0] + "-" + row[1], mask);
            }
        return new Object[] { executers, masks };
    }

    /**
     * The objects on which one of the executers may do all of the mask; the table may be joined
     * with other tables and conditions: { Vector of object ids, Hashtable object id to what the
     * executers may do on it }.
     */
    public Object[] findObjectsWithPerm(Statement stmt, String table, int[] permMask, Vector<?> executerIds, String fromTables,
            String joinCondition, String condition) throws OZRepositoryException {
        Vector<Integer> objects = new Vector<Integer>();
        Hashtable<Integer, int[]> masks = new Hashtable<Integer, int[]>();
        if (executerIds == null || executerIds.isEmpty())
            return new Object[] { objects, masks };
        for (int[] row : selectPermissions(stmt, "SELECT " + table + ".* FROM " + table + fromTables + " WHERE "
                + makeIdCondition(executerIds, table + ".executer_id") + joinCondition + condition)) {
            if (!grants(row, permMask))
                continue;
            Integer object = Integer.valueOf(row[1]);
            if (!objects.contains(object))
                objects.add(object);
            int[] mask = masks.get(object);
            if (mask == null)
                masks.put(object, mask = new int[5]);
            addMask(mask, row, null);
        }
        return new Object[] { objects, masks };
    }
}
