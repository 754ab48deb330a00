package oz.framework.repositoryex.info;

/**
 * Versions of an item, in the order the repository listed them.
 */
public interface IOZHistoryInfoList {
    int getSize();
    IOZHistoryInfo getHistoryInfo(int index);
}
