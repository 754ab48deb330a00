package oz.framework.db;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oz.server.PathProperties;
import oz.util.SortProperties;

/**
 * The connection pools of the server, by alias. Each alias is configured by the keys
 * "alias.driver", "alias.url", "alias.user" and "alias.password" of db.properties, e.g.
 * "repository.url=jdbc:hsqldb:file:%OZ_HOME%/db/repository".
 */
public class ConnectionPoolManager {
    private final SortProperties config;
    private final Map<String, ConnectionPool> pools = new HashMap<String, ConnectionPool>();

    public ConnectionPoolManager(SortProperties config) {
        this.config = config;
    }

    /** The pool of the alias; null when db.properties does not name it. */
    public synchronized ConnectionPool getConnectionPoolByAlias(String alias) throws SQLException {
        ConnectionPool pool = pools.get(alias);
        if (pool == null && config.getProperty(alias + ".url") != null) {
            pool = new ConnectionPool(alias, config.getProperty(alias + ".driver"),
                    PathProperties.getInstance().replaceOZHOME(config.getProperty(alias + ".url")),
                    config.getProperty(alias + ".user", ""), config.getProperty(alias + ".password", ""));
            pools.put(alias, pool);
        }
        return pool;
    }

    public synchronized void release() {
        for (ConnectionPool pool : pools.values())
            pool.close();
        pools.clear();
    }
}
