/*
 * Keeps reusable JDBC connections for one configured database alias. The constructor loads the
 * driver class. getConnection hands out an idle connection or opens a new one through
 * DriverManager, releaseConnection puts one back on the idle list, and close shuts the idle ones.
 * The three list methods are synchronized on the pool, so threads take turns on the shared idle
 * list.
 */
package oz.framework.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Connections to one database (an alias of db.properties), opened on demand and kept for reuse.
 */
public class ConnectionPool {
    private final String alias;
    private final String url;
    private final String user;
    private final String password;
    /**
     * Connections given back and not yet handed out again; the oldest is taken first, since
     * getConnection removes from the front and releaseConnection adds at the back.
     */
    private final LinkedList<OZConnection> idle = new LinkedList<OZConnection>();

    public ConnectionPool(String alias, String driver, String url, String user, String password) throws SQLException {
        this.alias = alias;
        this.url = url;
        this.user = user;
        this.password = password;
        // A null or empty driver skips loading, leaving DriverManager to find a driver for the URL
        // by itself.
        if (driver != null && driver.length() > 0) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                // Turns a missing driver class into an SQLException, so building the pool fails
                // with the alias named in the message.
                throw new SQLException("JDBC driver " + driver + " of '" + alias + "' is not on the class path");
            }
        }
    }

    public String getAlias() {
        return alias;
    }

    /** An idle connection, or a new one; auto-commit is on. */
    public synchronized OZConnection getConnection() throws SQLException {
        // Closed connections met here are removed and dropped, so the loop ends either with a live
        // connection or an empty list.
        while (!idle.isEmpty()) {
            OZConnection connection = idle.removeFirst();
            if (!connection.getConnection().isClosed()) {
                // Resets auto-commit because the last borrower may have turned it off; without
                // this a reused connection could keep open transactions.
                connection.setAutoCommit(true);
                return connection;
            }
        }
        Connection connection = DriverManager.getConnection(url, user, password);
        return new OZConnection(connection, alias);
    }

    /** Gives the connection back for reuse. */
    public synchronized void releaseConnection(OZConnection connection) {
        // Null is ignored, so a caller may release whatever it got even after a failed
        // getConnection.
        if (connection != null)
            idle.add(connection);
    }

    /** Closes the idle connections. */
    public synchronized void close() {
        // Only idle connections are closed; connections still handed out are not tracked here.
        for (OZConnection connection : idle) {
            try {
                connection.getConnection().close();
            } catch (SQLException e) {
                // already gone
            }
        }
        idle.clear();
    }
}
