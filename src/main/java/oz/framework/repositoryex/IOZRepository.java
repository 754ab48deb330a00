package oz.framework.repositoryex;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.repositoryex.adapter.ItemHistoryHandler;
import oz.framework.repositoryex.adapter.UserRepositoryAdapter;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.util.SortProperties;

/**
 * A repository: an adapter chosen by REPOSITORY_TYPE, configured by setProperty and opened.
 */
public interface IOZRepository {
    void setProperty(SortProperties properties) throws OZRepositoryException;

    void openRepository() throws OZRepositoryException;

    UserRepositoryAdapter getRepositoryUser() throws OZRepositoryException;

    RepositoryAuthenticator getRepositoryAuthenticator();

    /** The versions of the items. */
    ItemHistoryHandler getRepositoryItemHistory();

    /** The external login plug-in, or null. */
    OZRepositoryExternalLogin getExternalLogin();

    void repositoryLogout(Object loginUser, String user, IOZLoginInfo loginInfo, HttpServletRequest request, HttpServlet servlet)
            throws OZRepositoryException;
}
