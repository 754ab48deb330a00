package oz.framework.repositoryex.adapter;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.RepositoryAuthenticator;
import oz.server.PathProperties;
import oz.server.RepositoryDefaults;
import oz.util.SortProperties;

/**
 * The report server's repository: the adapter REPOSITORY_TYPE names (NONE for none), and the
 * policy settings its parts read. ozp:// paths name folders under ROOT_PATH.
 */
public class OZRepositoryAdapterManager {
    public static final String DEFAULT_REPOSITORY_FILE_PATH = RepositoryDefaults.defaults.getProperty("REPOSITORY_FILE_PATH");
    public static final String DEFAULT_REPOSITORY_HYBRID_PATH = "%OZ_HOME%/repository_hybrid/";
    public static final String DEFAULT_REPOSITORY_TEMP_DIRECTORY = "%OZ_HOME%/repository_temp/";
    /** The repository's file folder (REPOSITORY_FILE_PATH), %OZ_HOME% resolved. */
    public static String ROOT_PATH = PathProperties.getInstance().replaceOZHOME(DEFAULT_REPOSITORY_FILE_PATH);
    /** Seconds since 1970 when this server started; older session ids are from an earlier run. */
    public static final int SERVER_START_TIME = (int) (System.currentTimeMillis() / 1000);
    private static String tempDirectory = PathProperties.getInstance().replaceOZHOME(DEFAULT_REPOSITORY_TEMP_DIRECTORY);

    /** REPOSITORY_TYPE to adapter class; types not listed are taken as class names. */
    private static final String[][] ADAPTERS = { { "BuiltIn", "oz.framework.repositoryex.adapter.hybrid.OZHYBRIDRepositoryAdapter" },
            { "HYBRID", "oz.framework.repositoryex.adapter.hybrid.OZHYBRIDRepositoryAdapter" } };

    public int min_passwd_length = 4;
    public int max_passwd_length = 64;
    public boolean enable_login_when_user_create = true;
    /** A user inherits its group's permissions. */
    public boolean with_G = true;
    /** A group inherits its parent group's permissions. */
    public boolean with_GIPG = true;
    /** An item inherits its category's permissions. */
    public boolean with_C = true;
    /** A category inherits its parent category's permissions. */
    public boolean with_CIPC = true;
    private IOZRepository repository;

    public static String getTempDirectory() {
        return tempDirectory;
    }

    public static void setTempDirectory(String directory) {
        tempDirectory = directory;
    }

    /** Makes the adapter REPOSITORY_TYPE names, configures and opens it; NONE leaves no repository. */
    public synchronized void open(SortProperties properties) throws OZRepositoryException {
        String type = properties.getProperty("REPOSITORY_TYPE", "NONE");
        ROOT_PATH = PathProperties.getInstance().replaceOZHOME(properties.getProperty("REPOSITORY_FILE_PATH", DEFAULT_REPOSITORY_FILE_PATH));
        repository = null;
        if ("NONE".equalsIgnoreCase(type))
            return;
        String className = type;
        for (String[] adapter : ADAPTERS)
            if (adapter[0].equalsIgnoreCase(type))
                className = adapter[1];
        IOZRepository opened;
        try {
            opened = (IOZRepository) Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_DATAHANDLE, "Unknown repository type '" + type + "': " + e);
        }
        opened.setProperty(properties);
        opened.openRepository();
        repository = opened;
    }

    public synchronized IOZRepository getOZRepository() throws OZRepositoryException {
        if (repository == null)
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_DATAHANDLE_INT_VALUE, "The server has no repository (REPOSITORY_TYPE=NONE).");
        return repository;
    }

    public UserRepositoryAdapter getOZRepositoryUser() throws OZRepositoryException {
        return getOZRepository().getRepositoryUser();
    }

    public RepositoryAuthenticator getOZRepositoryExternalLogin() throws OZRepositoryException {
        return getOZRepository().getRepositoryAuthenticator();
    }

    /** The external login plug-in, or null (also when there is no repository). */
    public synchronized OZRepositoryExternalLogin getOZRepositoryExternalLoginEx() {
        return repository == null ? null : repository.getExternalLogin();
    }

    public void setPermInheritRule(boolean userInheritsGroup, boolean groupInheritsParent, boolean itemInheritsCategory,
            boolean categoryInheritsParent) {
        with_G = userInheritsGroup;
        with_GIPG = groupInheritsParent;
        with_C = itemInheritsCategory;
        with_CIPC = categoryInheritsParent;
    }

    public void setLoginEnableWhenCreateUser(boolean enable) {
        enable_login_when_user_create = enable;
    }

    public void setMinimumPasswordLength(int length) {
        min_passwd_length = length;
    }
}
