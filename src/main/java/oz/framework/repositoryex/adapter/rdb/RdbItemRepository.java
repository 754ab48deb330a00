package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

/**
 * The items of an RDB repository. Items are created, listed and moved through their categories
 * (RDBCategoryRepository) and their versions kept by RdbItemHistoryHandler; this part holds where
 * their files live.
 */
public class RdbItemRepository {
    private final OZRDBRepositoryAdapter adapter;
    private final OZLog log;
    private final String basePath;
    private final int bufferSize;
    private String storageDir = "";
    /** Whether items are also kept as plain files under the storage folder. */
    public boolean useLocalFiles = false;

    public RdbItemRepository(OZRDBRepositoryAdapter adapter, OZLog log, String basePath, int bufferSize) {
        this.adapter = adapter;
        this.log = log;
        this.basePath = basePath;
        this.bufferSize = bufferSize;
    }

    public void setStorageDir(String storageDir) {
        this.storageDir = storageDir;
    }
}
