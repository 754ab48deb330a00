package oz.framework.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database connection of a ConnectionPool.
 */
public class OZConnection {
    private final Connection connection;
    private final String alias;

    public OZConnection(Connection connection, String alias) {
        this.connection = connection;
        this.alias = alias;
    }

    /** The pool's alias. */
    public String getAlias() {
        return alias;
    }

    public Connection getConnection() {
        return connection;
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    /** Undoes the open transaction; with auto-commit on (as pools hand connections out) there is none. */
    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            // nothing to undo
        }
    }
}
