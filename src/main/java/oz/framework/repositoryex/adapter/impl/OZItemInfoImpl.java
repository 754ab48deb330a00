package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZItemInfo;

/**
 * An item as the repository lists it.
 */
public class OZItemInfoImpl implements IOZItemInfo {
    private String itemID = "";
    private String itemName = "";
    private String desc = "";
    private String categoryID = "";
    private int version;
    private long updateTime;
    private int perm;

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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    /** The item type stored with an item, by the extension of its name: 1 for a report (.ozr), 2 for a data module (.odi), 0 for other files. */
    public static int getItemType(String itemName) {
        String name = itemName.toLowerCase();
        return name.endsWith(".ozr") ? 1 : name.endsWith(".odi") ? 2 : 0;
    }
}
