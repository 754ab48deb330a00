package oz.framework.repositoryex.info;

/**
 * A category (folder) of the repository; its id is its full path.
 */
public interface IOZCategoryInfo {
    String getCategoryID();
    String getCategoryName();
    String getDesc();
    String getParentCategoryID();
    int getPerm();
}
