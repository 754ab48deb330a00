/*
 * Carries one category's listing data as a plain bean. Every text field starts as an empty string
 * and both numbers start at zero, so a reader of an unset field gets "" or 0 rather than null.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZCategoryInfo;

/**
 * A category as the repository lists it.
 */
public class OZCategoryInfoImpl implements IOZCategoryInfo {
    /**
     * Starts empty rather than null, as every text field here does, so it can be compared or
     * joined without a null check.
     */
    private String categoryID = "";
    private String categoryName = "";
    private String comment = "";
    private String createUserID = "";
    private String createUserName = "";
    private String desc = "";
    private String parentCategoryID = "";
    private String parentCategoryName = "";
    /**
     * Zero until setPerm is called; the setter stores any int without a range check.
     */
    private int perm;
    /**
     * Zero until set; the setter stores the value as given, in whatever unit the caller uses.
     */
    private long updateTime;

    public String getCategoryID() {
        return categoryID;
    }

    /**
     * Like every setter here, this stores null as is, so the empty-string default holds only until
     * a setter is called.
     */
    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreateUserID() {
        return createUserID;
    }

    public void setCreateUserID(String createUserID) {
        this.createUserID = createUserID;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParentCategoryID() {
        return parentCategoryID;
    }

    public void setParentCategoryID(String parentCategoryID) {
        this.parentCategoryID = parentCategoryID;
    }

    public String getParentCategoryName() {
        return parentCategoryName;
    }

    public void setParentCategoryName(String parentCategoryName) {
        this.parentCategoryName = parentCategoryName;
    }

    public int getPerm() {
        return perm;
    }

    public void setPerm(int perm) {
        this.perm = perm;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
