/*
 * Holds one user history entry as plain values: its creation time, the task's category and
 * content, the client IP and the user id. Strings start as "", so getters return "" rather than
 * null until a setter runs.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZUserHistoryInfo;

/**
 * An entry of the user history.
 */
public class OZUserHistoryInfoImpl implements IOZUserHistoryInfo {
    /**
     * Stays 0 until setCreateDate is called; the value is stored as given, with no unit
     * conversion.
     */
    private long createDate;
    private String taskCategory = "";
    private String taskContent = "";
    private String ip = "";
    /**
     * Setters store what they receive unchecked, so a null passed in is returned as null.
     */
    private String userid = "";

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    public String getTaskContent() {
        return taskContent;
    }

    public void setTaskContent(String taskContent) {
        this.taskContent = taskContent;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
