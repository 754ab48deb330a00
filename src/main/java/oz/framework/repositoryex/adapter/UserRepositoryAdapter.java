/*
 * Declares the user operations of a repository: checking a password or admin rights, recording
 * logins and admin history, and creating, renaming, re-passwording and deleting users. Most
 * methods take the acting login user as an untyped object first, and every method may throw
 * OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * The users of a repository.
 */
public interface UserRepositoryAdapter {
    boolean checkUserPwd(Object loginUser, String userId, String password) throws OZRepositoryException;

    boolean isCheckAdmin(Object loginUser, String userName) throws OZRepositoryException;

    /** Records a login: the user's session and address. */
    boolean loginUser(String userName, String sessionID, String userIP) throws OZRepositoryException;

    /** Records an administrator's login in the user history. */
    void recordUserHistory(Object userInf, String ip) throws OZRepositoryException;

    String createUserWithDescription(Object loginUser, String name, String password, String description, String parent)
            throws OZRepositoryException;

    String modifyUserName(Object loginUser, String name, String newName) throws OZRepositoryException;

    boolean modifyUserPwd(Object loginUser, String userId, String password, String encodedPassword) throws OZRepositoryException;

    boolean deleteUser(Object loginUser, String userId) throws OZRepositoryException;
}
