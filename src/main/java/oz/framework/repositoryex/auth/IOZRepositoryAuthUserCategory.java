/*
 * Declares how a caller reads and sets one user's permission bits on a category, both given by
 * name.
 */
package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * Permissions of users on categories: bits 1, 2 and 4 (7 is all).
 */
public interface IOZRepositoryAuthUserCategory {
    /**
     * Returns whether the change was made; the client IP goes with the request.
     */
    boolean modifyCategoryUserAuth(Object caller, String userName, String categoryName, int permission, String clientIP)
            throws OZRepositoryException;

    /**
     * Returns the user's current permission bits on the category.
     */
    int getUserAuthToCategory(Object caller, String userName, String categoryName) throws OZRepositoryException;
}
