/*
 * Collects item infos in the order addItemInfo appends them, as makeItemInfoList does row by row,
 * and getItemInfo reads them back by position.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * Items as the repository lists them.
 */
public class OZItemInfoListImpl extends OZInfoList<OZItemInfoImpl> implements IOZItemInfoList {
    public void addItemInfo(OZItemInfoImpl info) {
        add(info);
    }

    /**
     * The index runs from 0 to getSize() - 1; outside it, Vector.get throws.
     */
    public OZItemInfoImpl getItemInfo(int index) {
        return get(index);
    }
}
