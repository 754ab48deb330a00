package oz.framework.repositoryex.adapter;

/**
 * The groups of a repository and the users in them.
 */
public interface IOZGroupUserAdapter {
}
