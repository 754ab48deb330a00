package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * Users as the repository lists them.
 */
public class OZUserInfoListImpl implements IOZUserInfoList {
    private final Vector<OZUserInfoImpl> infos = new Vector<OZUserInfoImpl>();

    public void addUserInfo(OZUserInfoImpl info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    public OZUserInfoImpl getUserInfo(int index) {
        return infos.get(index);
    }
}
