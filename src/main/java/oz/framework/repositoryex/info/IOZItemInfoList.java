package oz.framework.repositoryex.info;

/**
 * Items, in the order the repository listed them.
 */
public interface IOZItemInfoList {
    int getSize();
    IOZItemInfo getItemInfo(int index);
}
