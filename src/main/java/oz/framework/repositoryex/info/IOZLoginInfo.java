package oz.framework.repositoryex.info;

/**
 * The client a login or logout comes from.
 */
public interface IOZLoginInfo {
    String getClientIP();
}
