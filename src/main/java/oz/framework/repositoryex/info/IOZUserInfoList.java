package oz.framework.repositoryex.info;

/**
 * Users, in the order the repository listed them.
 */
public interface IOZUserInfoList {
    int getSize();
    IOZUserInfo getUserInfo(int index);
}
