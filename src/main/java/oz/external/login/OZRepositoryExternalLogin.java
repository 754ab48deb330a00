package oz.external.login;

import com.forcs.log4oz.OZLog;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * An external login plug-in (OZ_EXTERNAL_LOGIN.Class of the repository configuration): it checks
 * user names and passwords against another system.
 */
public interface OZRepositoryExternalLogin {
    /** Null or "" when the user may log in, else why not. */
    String login(OZLog log, String user, String password) throws OZRepositoryException;

    /** Tells the other system of a user made in the repository: null or "" when it agrees, else why not. */
    String createUser(OZLog log, String user, String password) throws OZRepositoryException;
}
