package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZUserHistoryInfoList;

/**
 * Entries of the user history as the repository lists them.
 */
public class OZUserHistoryInfoListImpl extends OZInfoList<OZUserHistoryInfoImpl> implements IOZUserHistoryInfoList {
    public void addUserHistoryInf(OZUserHistoryInfoImpl info) {
        add(info);
    }

    public OZUserHistoryInfoImpl getUserHistoryInfo(int index) {
        return get(index);
    }
}
