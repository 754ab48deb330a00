package oz.server;

import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;

/**
 * The report server's shared resources, built once.
 */
public class ResourceManager {
    private static ResourceManager instance;
    private OZRepositoryAdapterManager repositoryAdapter;

    public static synchronized ResourceManager getInstance() {
        if (instance == null)
            instance = new ResourceManager();
        return instance;
    }

    public PathProperties getPathProperties() {
        return PathProperties.getInstance();
    }

    public synchronized OZRepositoryAdapterManager getRepositoryAdapter() {
        if (repositoryAdapter == null)
            repositoryAdapter = new OZRepositoryAdapterManager();
        return repositoryAdapter;
    }
}
