package oz.framework.repositoryex.info;

/**
 * Categories, in the order the repository listed them.
 */
public interface IOZCategoryInfoList {
    int getSize();
    IOZCategoryInfo getCategoryInfo(int index);
}
