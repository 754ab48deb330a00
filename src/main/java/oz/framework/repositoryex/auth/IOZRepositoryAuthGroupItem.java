package oz.framework.repositoryex.auth;

/**
 * Permissions of groups on items.
 */
public interface IOZRepositoryAuthGroupItem {
}
