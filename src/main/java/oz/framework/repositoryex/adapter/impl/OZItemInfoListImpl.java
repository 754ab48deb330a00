package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * Items as the repository lists them.
 */
public class OZItemInfoListImpl implements IOZItemInfoList {
    private final Vector<OZItemInfoImpl> infos = new Vector<OZItemInfoImpl>();

    public void addItemInfo(OZItemInfoImpl info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    public OZItemInfoImpl getItemInfo(int index) {
        return infos.get(index);
    }
}
