package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * The users of a repository.
 */
public interface UserRepositoryAdapter {
    boolean checkUserPwd(Object loginUser, String userId, String password) throws OZRepositoryException;

    boolean isCheckAdmin(Object loginUser, String userName) throws OZRepositoryException;
}
