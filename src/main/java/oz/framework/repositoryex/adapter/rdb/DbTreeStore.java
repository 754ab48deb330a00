package oz.framework.repositoryex.adapter.rdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import com.forcs.log4oz.OZLog;

import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZGroupInfo;

/**
 * The category and group trees of an RDB repository, kept as nested sets: a node's lft and rgt
 * enclose those of all its descendants. In the selects, P1 is the row returned by
 * selectDescendants and P2 the row returned by selectTreeNodes.
 */
public class DbTreeStore {
    private final OZLog log;
    private final RdbQueryHelper db;

    public DbTreeStore(OZLog log, RdbQueryHelper db) {
        this.log = log;
        this.db = db;
    }

    private int[] bounds(Statement stmt, String table, int id, String kind) throws OZRepositoryException {
        try (ResultSet rs = db.executeQuery(stmt, "SELECT lft, rgt FROM " + table + " WHERE id = " + id)) {
            if (!rs.next())
                throw new OZRepositoryException(kind + " has id '" + id + "' not found");
            return new int[] { rs.getInt(1), rs.getInt(2) };
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
    }

    /** Adds a child as the parent's last; its id. */
    public int insertNode(Statement stmt, String table, String kind, int parentId, String name, String description) throws OZRepositoryException {
        int right = bounds(stmt, table, parentId, kind)[1];
        String path = OZRDBRepositoryAdapter.makeFullPath(db.getPathAndName(stmt, parentId, table)[0], name);
        int id = db.allocateId(stmt, table, db.makeIdCandidates(db.escape(path)));
        db.executeUpdate(stmt, "UPDATE " + table + " SET rgt = rgt + 2 WHERE rgt >= " + right);
        db.executeUpdate(stmt, "UPDATE " + table + " SET lft = lft + 2 WHERE lft > " + right);
        db.executeUpdate(stmt, "INSERT INTO " + table + " VALUES(" + id + ", " + parentId + ", '" + db.escape(name) + "', '" + db.escape(path)
                + "', '" + db.escape(description) + "', " + db.toSqlDate(new Date()) + ", 1, -1, " + right + ", " + (right + 1) + ")");
        return id;
    }

    /** Deletes the node and its descendants; the number of rows deleted. */
    public int deleteNode(Statement stmt, String table, String kind, int id) throws OZRepositoryException {
        int[] lr = bounds(stmt, table, id, kind);
        int width = lr[1] - lr[0] + 1;
        int count = db.executeUpdate(stmt, "DELETE FROM " + table + " WHERE lft BETWEEN " + lr[0] + " AND " + lr[1]);
        db.executeUpdate(stmt, "UPDATE " + table + " SET rgt = rgt - " + width + " WHERE rgt > " + lr[1]);
        db.executeUpdate(stmt, "UPDATE " + table + " SET lft = lft - " + width + " WHERE lft > " + lr[1]);
        return count;
    }

    /** Makes the node, with its descendants, the new parent's last child; the number of rows moved. */
    public int moveNode(Statement stmt, String table, String kind, int id, int newParentId) throws OZRepositoryException {
        int[] lr = bounds(stmt, table, id, kind);
        int[] target = bounds(stmt, table, newParentId, kind);
        if (target[0] >= lr[0] && target[0] <= lr[1])
            throw new OZRepositoryException("a " + kind + " can not be moved into itself");
        int width = lr[1] - lr[0] + 1;
        // take the subtree out (negative bounds), close its gap, open one at the end of the new parent
        int count = db.executeUpdate(stmt, "UPDATE " + table + " SET lft = -lft, rgt = -rgt WHERE lft BETWEEN " + lr[0] + " AND " + lr[1]);
        db.executeUpdate(stmt, "UPDATE " + table + " SET rgt = rgt - " + width + " WHERE rgt > " + lr[1]);
        db.executeUpdate(stmt, "UPDATE " + table + " SET lft = lft - " + width + " WHERE lft > " + lr[1]);
        int right = bounds(stmt, table, newParentId, kind)[1];
        db.executeUpdate(stmt, "UPDATE " + table + " SET rgt = rgt + " + width + " WHERE rgt >= " + right);
        db.executeUpdate(stmt, "UPDATE " + table + " SET lft = lft + " + width + " WHERE lft > " + right);
        int offset = right - lr[0];
        db.executeUpdate(stmt, "UPDATE " + table + " SET lft = " + offset + " - lft, rgt = " + offset + " - rgt WHERE lft < 0");
        db.executeUpdate(stmt, "UPDATE " + table + " SET p_id = " + newParentId + " WHERE id = " + id);
        return count;
    }

    /** The nodes and all their descendants, parents first. */
    public Vector<Object> getDescendantIds(Statement stmt, String table, Vector<?> ids) throws OZRepositoryException {
        if (ids.isEmpty())
            return new Vector<Object>();
        return db.queryList(stmt, "SELECT DISTINCT P1.id, P1.lft FROM " + table + " P1, " + table + " P2 WHERE "
                + db.makeIdCondition(ids, "P2.id") + " AND P1.lft BETWEEN P2.lft AND P2.rgt ORDER BY P1.lft");
    }

    /** The nodes and all their ancestors. */
    public Vector<Object> getAncestorIds(Statement stmt, String table, Vector<?> ids) throws OZRepositoryException {
        if (ids == null || ids.isEmpty())
            return new Vector<Object>();
        return db.queryList(stmt, "SELECT DISTINCT P2.id FROM " + table + " P1, " + table + " P2 WHERE " + db.makeIdCondition(ids, "P1.id")
                + " AND P1.lft BETWEEN P2.lft AND P2.rgt");
    }

    /** Whether the user is the admin (u_id) of the group or of one of its ancestors. */
    public boolean isGroupTreeAdmin(Statement stmt, int userId, int groupId) throws OZRepositoryException {
        try (PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT P2.id FROM oz_group P1, oz_group P2 WHERE P1.id = ?"
                + " AND P1.lft BETWEEN P2.lft AND P2.rgt AND P2.u_id = ?")) {
            ps.setInt(1, groupId);
            ps.setInt(2, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
        }
    }

    /** Rows P1 of the nodes and their descendants, with more columns, tables and conditions. */
    public ResultSet selectDescendants(Statement stmt, String table, Vector<?> ids, String columns, String tables, String condition)
            throws OZRepositoryException {
        return db.executeQuery(stmt, "SELECT P1.*" + columns + " FROM " + table + " P1, " + table + " P2" + tables + " WHERE "
                + db.makeIdCondition(ids, "P2.id") + " AND P1.lft BETWEEN P2.lft AND P2.rgt" + condition + " ORDER BY P1.lft");
    }

    /** Rows P2 of the nodes, with more columns, tables and conditions. */
    public ResultSet selectTreeNodes(Statement stmt, String table, Vector<?> ids, String columns, String tables, String condition)
            throws OZRepositoryException {
        return db.executeQuery(stmt, "SELECT P2.*" + columns + " FROM " + table + " P2" + tables + " WHERE " + db.makeIdCondition(ids, "P2.id")
                + condition + " ORDER BY P2.lft");
    }

    /** After a move, sets the full paths of the moved categories (parents first) and of their items. */
    public int updateMovedPaths(Statement stmt, Vector<?> ids, IOZCategoryInfo[] moved) throws OZRepositoryException {
        return updateMovedPaths(stmt, ids, "oz_category", "oz_item");
    }

    /** After a move, sets the full paths of the moved groups (parents first) and of their users. */
    public int updateMovedPaths(Statement stmt, Vector<?> ids, IOZGroupInfo[] moved) throws OZRepositoryException {
        return updateMovedPaths(stmt, ids, "oz_group", "oz_user");
    }

    private int updateMovedPaths(Statement stmt, Vector<?> ids, String table, String childTable) throws OZRepositoryException {
        int count = 0;
        for (Object id : ids) {
            String parentPath;
            String name;
            try (ResultSet rs = db.executeQuery(stmt, "SELECT P.full_path, C.name FROM " + table + " C, " + table + " P WHERE C.id = " + id
                    + " AND P.id = C.p_id")) {
                if (!rs.next())
                    continue;
                parentPath = rs.getString(1);
                name = rs.getString(2);
            } catch (SQLException e) {
                throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_FAIL_TO_INIT, e.getMessage());
            }
            String path = OZRDBRepositoryAdapter.makeFullPath(parentPath, name);
            count += db.executeUpdate(stmt, "UPDATE " + table + " SET full_path = '" + db.escape(path) + "' WHERE id = " + id);
            count += db.executeUpdate(stmt, "UPDATE " + childTable + " SET full_path = '" + db.escape(path) + "/' || name WHERE p_id = " + id);
        }
        log.debug(count + " paths of " + table + " updated");
        return count;
    }
}
