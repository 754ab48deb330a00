/*
 * Carries one version of an item as listed: which item, its version number, who checked it in,
 * with what comment and when. Text fields default to empty strings and the version and time to
 * zero, and setters store whatever they get without checks.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZHistoryInfo;

/**
 * One version of an item as the repository lists it.
 */
public class OZHistoryInfoImpl implements IOZHistoryInfo {
    private String itemID = "";
    private String itemName = "";
    /**
     * Zero until set, which a reader cannot tell apart from a version that really is 0.
     */
    private int historyItemVersion;
    private String historyCheckInUser = "";
    private String historyCheckInComment = "";
    /**
     * Kept as a long and stored unchanged, so it is in the unit the setter's caller uses.
     */
    private long historyCheckInTime;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getHistoryItemVersion() {
        return historyItemVersion;
    }

    public void setHistoryItemVersion(int historyItemVersion) {
        this.historyItemVersion = historyItemVersion;
    }

    public String getHistoryCheckInUser() {
        return historyCheckInUser;
    }

    public void setHistoryCheckInUser(String historyCheckInUser) {
        this.historyCheckInUser = historyCheckInUser;
    }

    public String getHistoryCheckInComment() {
        return historyCheckInComment;
    }

    public void setHistoryCheckInComment(String historyCheckInComment) {
        this.historyCheckInComment = historyCheckInComment;
    }

    public long getHistoryCheckInTime() {
        return historyCheckInTime;
    }

    public void setHistoryCheckInTime(long historyCheckInTime) {
        this.historyCheckInTime = historyCheckInTime;
    }
}
