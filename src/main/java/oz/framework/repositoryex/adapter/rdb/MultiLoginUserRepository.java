package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

/**
 * Users logged in more than once, of an RDB repository. The server's security policy keeps the
 * sessions itself (SecurityPolicy multiLogin); this part only belongs to the adapter.
 */
public class MultiLoginUserRepository {
    private final OZRDBRepositoryAdapter adapter;
    private final OZLog log;

    public MultiLoginUserRepository(OZRDBRepositoryAdapter adapter, OZLog log) {
        this.adapter = adapter;
        this.log = log;
    }
}
