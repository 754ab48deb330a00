package oz.framework.repositoryex.info;

/**
 * Entries of the user history, newest first.
 */
public interface IOZUserHistoryInfoList {
    int getSize();
    IOZUserHistoryInfo getUserHistoryInfo(int index);
}
