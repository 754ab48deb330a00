/*
 * Gives typed add and get over the OZInfoList base so that callers deal in OZCategoryInfoImpl;
 * getCategoryInfo passes the index to the base get unchanged.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZCategoryInfoList;

/**
 * Categories as the repository lists them.
 */
public class OZCategoryInfoListImpl extends OZInfoList<OZCategoryInfoImpl> implements IOZCategoryInfoList {
    public void addCategoryInfo(OZCategoryInfoImpl info) {
        add(info);
    }

    public OZCategoryInfoImpl getCategoryInfo(int index) {
        return get(index);
    }
}
