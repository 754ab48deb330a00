package oz.framework.repositoryex.auth;

/**
 * Permissions of groups on categories.
 */
public interface IOZRepositoryAuthGroupCategory {
}
