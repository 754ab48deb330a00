package oz.framework.repositoryex.adapter;

/**
 * The versions of the items of a repository.
 */
public interface ItemHistoryHandler {
}
