/*
 * Read-only accessors for one version's check-in record: who checked it in, when, and with what
 * comment.
 */
package oz.framework.repositoryex.info;

/**
 * One version of an item.
 */
public interface IOZHistoryInfo {
    String getItemID();
    int getHistoryItemVersion();
    String getHistoryCheckInUser();
    String getHistoryCheckInComment();
    long getHistoryCheckInTime();
}
