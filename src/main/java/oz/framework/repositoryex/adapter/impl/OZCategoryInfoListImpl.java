package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;

/**
 * Categories as the repository lists them.
 */
public class OZCategoryInfoListImpl implements IOZCategoryInfoList {
    private final Vector<OZCategoryInfoImpl> infos = new Vector<OZCategoryInfoImpl>();

    public void addCategoryInfo(OZCategoryInfoImpl info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    public OZCategoryInfoImpl getCategoryInfo(int index) {
        return infos.get(index);
    }
}
