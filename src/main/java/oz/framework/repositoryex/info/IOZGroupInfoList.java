package oz.framework.repositoryex.info;

/**
 * Groups, in the order the repository listed them.
 */
public interface IOZGroupInfoList {
    int getSize();
    IOZGroupInfo getGroupInfo(int index);
}
