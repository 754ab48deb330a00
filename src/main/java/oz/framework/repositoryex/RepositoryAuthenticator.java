package oz.framework.repositoryex;

/**
 * Logs users in through the repository or its external login plug-in.
 */
public interface RepositoryAuthenticator {
    /** Null or "" when the user may log in, else why not. */
    String login(Object loginUser, String name, String password) throws OZRepositoryException;

    boolean isExternalLoginEnabled();
}
