package oz.framework.repositoryex.adapter;

import oz.server.PathProperties;
import oz.server.RepositoryDefaults;

/**
 * The report server's repository. ozp:// paths name folders under ROOT_PATH.
 */
public class OZRepositoryAdapterManager {
    /** The repository's file folder, %OZ_HOME% resolved. */
    public static String ROOT_PATH = PathProperties.getInstance()
            .replaceOZHOME(RepositoryDefaults.defaults.getProperty("REPOSITORY_FILE_PATH"));
}
