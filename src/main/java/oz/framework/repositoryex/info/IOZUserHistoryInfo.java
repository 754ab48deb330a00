package oz.framework.repositoryex.info;

/**
 * An entry of the user history (audit log).
 */
public interface IOZUserHistoryInfo {
    long getCreateDate();
    String getTaskCategory();
    String getTaskContent();
    String getIp();
    String getUserid();
}
