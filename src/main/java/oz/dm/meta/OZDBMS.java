package oz.dm.meta;

import java.sql.Connection;
import java.sql.SQLException;

import oz.dm.OZBindException;
import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.server.ResourceManager;

/**
 * The database a data module reads: a connection pool of db.properties, and the character sets
 * of its text (decodeSet, the database's; encodeSet, the one to bind and send).
 */
public class OZDBMS {
    private final OZDataModule dataModule;
    private final String poolAlias;
    private final String decodeSet;
    private final String encodeSet;
    private OZConnection connection;

    public OZDBMS(OZDataModule dataModule, String poolAlias, String decodeSet, String encodeSet) {
        this.dataModule = dataModule;
        this.poolAlias = poolAlias;
        this.decodeSet = decodeSet;
        this.encodeSet = encodeSet;
    }

    /** The module's connection, taken from the pool on first use. */
    public synchronized Connection getDBConnection() throws OZBindException {
        try {
            if (connection == null) {
                ConnectionPool pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(poolAlias);
                if (pool == null)
                    throw new OZBindException(OZErrorCode.MDUL_DM_RDB_CONNECTION_BY_ALIAS, "No connection pool of the alias '" + poolAlias + "'", null);
                connection = pool.getConnection();
            }
            return connection.getConnection();
        } catch (SQLException e) {
            throw new OZBindException(OZErrorCode.MDUL_DM_RDB_CONNECTION_NOR, "Fail to connect to '" + poolAlias + "': " + e.getMessage(), e);
        }
    }

    public OZDataModule getDataModule() {
        return dataModule;
    }

    public String getPoolAlias() {
        return poolAlias;
    }

    public String getDecodeSet() {
        return decodeSet;
    }

    public String getEncodeSet() {
        return encodeSet;
    }
}
