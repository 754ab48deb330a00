/*
 * Holds one user's record as plain values, with a getter and setter for each field and no further
 * logic: identity and description, group, login state and address, password, session, update time,
 * allowed IP and a permission value. The string fields start as "", so their getters return ""
 * rather than null on a fresh instance. Setters neither check nor convert what they receive, so a
 * null or out-of-range value passed in is returned as is.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZUserInfo;

/**
 * A user as the repository lists it.
 */
public class OZUserInfoImpl implements IOZUserInfo {
    private String userID = "";
    private String userName = "";
    private String desc = "";
    private String groupID = "";
    private String groupName = "";
    /**
     * Both times stay 0 until their setters are called and are stored unconverted.
     */
    private long lastLoginTime;
    /**
     * Both flags start false until their setters are called.
     */
    private boolean loggedin;
    private boolean loginEnabled;
    private String loginIP = "";
    /**
     * Kept exactly as set; this class applies no encryption or masking to it.
     */
    private String password = "";
    private String sessionID = "";
    private long updateUserTime;
    private String allowip = "";
    /**
     * Defaults to 0 and is stored as given, with no range check.
     */
    private int perm;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public boolean isLoggedin() {
        return loggedin;
    }

    public void setLoggedin(boolean loggedin) {
        this.loggedin = loggedin;
    }

    public boolean isLoginEnabled() {
        return loginEnabled;
    }

    public void setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public long getUpdateUserTime() {
        return updateUserTime;
    }

    public void setUpdateUserTime(long updateUserTime) {
        this.updateUserTime = updateUserTime;
    }

    public String getAllowip() {
        return allowip;
    }

    public void setAllowip(String allowip) {
        this.allowip = allowip;
    }

    public int getPerm() {
        return perm;
    }

    public void setPerm(int perm) {
        this.perm = perm;
    }
}
