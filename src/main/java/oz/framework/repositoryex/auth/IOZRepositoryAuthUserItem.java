package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * Permissions of users on items: bits 1, 2 and 4 (7 is all); 0 removes the user's entry.
 */
public interface IOZRepositoryAuthUserItem {
    boolean modifyItemUserAuth(Object caller, String userName, String itemName, int permission, String clientIP)
            throws OZRepositoryException;
}
