/*
 * Carries one group's listing data plus a list of its group admins. Text fields start as empty
 * strings and numbers at zero, and setters store what they are given without checks. Admins are
 * added one at a time and read back together as an array.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZGroupInfo;

/**
 * A group as the repository lists it, with its group admins.
 */
public class OZGroupInfoImpl implements IOZGroupInfo {
    private String groupID = "";
    private String groupName = "";
    private String desc = "";
    private String parentGroupID = "";
    private String parentGroupName = "";
    private long updateTime;
    private int perm;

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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParentGroupID() {
        return parentGroupID;
    }

    public void setParentGroupID(String parentGroupID) {
        this.parentGroupID = parentGroupID;
    }

    public String getParentGroupName() {
        return parentGroupName;
    }

    public void setParentGroupName(String parentGroupName) {
        this.parentGroupName = parentGroupName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getPerm() {
        return perm;
    }

    public void setPerm(int perm) {
        this.perm = perm;
    }

    /**
     * A Vector keeps admins in the order they were added and allows the same admin twice.
     */
    private final java.util.Vector<String> groupAdmins = new java.util.Vector<String>();

    /** Adds a group admin by user id and name (the repository uses the name for both). */
    public void addGroupAdmin(String userID, String userName) {
        // Only the id is stored; userName is not kept, so getGroupAdmins returns ids.
        groupAdmins.add(userID);
    }

    /**
     * Copies the vector into a new array, so changing the returned array leaves the stored list as
     * it was.
     */
    public String[] getGroupAdmins() {
        return groupAdmins.toArray(new String[0]);
    }
}
