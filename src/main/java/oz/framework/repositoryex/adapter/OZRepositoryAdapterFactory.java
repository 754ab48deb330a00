/*
 * Makes one OZRepositoryAdapterManager on the first getInstance call and returns that same object
 * after that; the method is synchronized, so two first calls cannot make two managers.
 */
package oz.framework.repositoryex.adapter;

/**
 * Hands out the server's one repository manager.
 */
public class OZRepositoryAdapterFactory {
    private static OZRepositoryAdapterManager instance;

    public static synchronized OZRepositoryAdapterManager getInstance() {
        if (instance == null)
            instance = new OZRepositoryAdapterManager();
        return instance;
    }
}
