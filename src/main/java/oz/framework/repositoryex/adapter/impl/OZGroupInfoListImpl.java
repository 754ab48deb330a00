/*
 * Gives typed add and get over the OZInfoList base so that callers deal in OZGroupInfoImpl; the
 * index goes to the base get unchanged.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZGroupInfoList;

/**
 * Groups as the repository lists them.
 */
public class OZGroupInfoListImpl extends OZInfoList<OZGroupInfoImpl> implements IOZGroupInfoList {
    public void addGroupInfo(OZGroupInfoImpl info) {
        add(info);
    }

    public OZGroupInfoImpl getGroupInfo(int index) {
        return get(index);
    }
}
