package oz.framework.repositoryex.info;

/**
 * An item (a file) of the repository; its id is its full path.
 */
public interface IOZItemInfo {
    String getItemID();
    String getItemName();
    String getCategoryID();
    int getVersion();
    long getUpdateTime();
    int getPerm();
}
