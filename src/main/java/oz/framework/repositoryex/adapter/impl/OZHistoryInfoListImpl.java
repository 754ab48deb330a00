package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZHistoryInfoList;

/**
 * Versions of an item as the repository lists them.
 */
public class OZHistoryInfoListImpl extends OZInfoList<OZHistoryInfoImpl> implements IOZHistoryInfoList {
    public void addHistoryInfo(OZHistoryInfoImpl info) {
        add(info);
    }

    public OZHistoryInfoImpl getHistoryInfo(int index) {
        return get(index);
    }
}
