package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;

/**
 * Versions of an item as the repository lists them.
 */
public class OZHistoryInfoListImpl implements IOZHistoryInfoList {
    private final Vector<OZHistoryInfoImpl> infos = new Vector<OZHistoryInfoImpl>();

    public void addHistoryInfo(OZHistoryInfoImpl info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    public OZHistoryInfoImpl getHistoryInfo(int index) {
        return infos.get(index);
    }
}
