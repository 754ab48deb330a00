package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;

/**
 * Groups as the repository lists them.
 */
public class OZGroupInfoListImpl implements IOZGroupInfoList {
    private final Vector<OZGroupInfoImpl> infos = new Vector<OZGroupInfoImpl>();

    public void addGroupInfo(OZGroupInfoImpl info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    public OZGroupInfoImpl getGroupInfo(int index) {
        return infos.get(index);
    }
}
