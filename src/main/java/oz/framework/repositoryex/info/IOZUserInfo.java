package oz.framework.repositoryex.info;

/**
 * A user of the repository.
 */
public interface IOZUserInfo {
    String getUserID();
    String getUserName();
    String getGroupID();
    String getDesc();
    boolean isLoginEnabled();
    int getPerm();
}
