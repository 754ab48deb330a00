/*
 * Collects user infos in the order addUserInfo appends them, and getUserInfo reads one back by
 * position.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * Users as the repository lists them.
 */
public class OZUserInfoListImpl extends OZInfoList<OZUserInfoImpl> implements IOZUserInfoList {
    public void addUserInfo(OZUserInfoImpl info) {
        add(info);
    }

    /**
     * The index runs from 0 to getSize() - 1; outside it, Vector.get throws.
     */
    public OZUserInfoImpl getUserInfo(int index) {
        return get(index);
    }
}
