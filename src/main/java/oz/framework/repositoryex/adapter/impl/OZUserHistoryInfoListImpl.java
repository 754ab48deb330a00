package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZUserHistoryInfo;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;

/**
 * Entries of the user history as the repository lists them.
 */
public class OZUserHistoryInfoListImpl implements IOZUserHistoryInfoList {
    private final Vector<OZUserHistoryInfoImpl> infos = new Vector<OZUserHistoryInfoImpl>();

    public void addUserHistoryInf(OZUserHistoryInfoImpl info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    public OZUserHistoryInfoImpl getUserHistoryInfo(int index) {
        return infos.get(index);
    }
}
