package oz.framework.repositoryex.adapter.impl;

import java.util.Vector;

/**
 * Infos in the order the repository listed them.
 */
public class OZInfoList<T> {
    private final Vector<T> infos = new Vector<T>();

    protected void add(T info) {
        infos.add(info);
    }

    public int getSize() {
        return infos.size();
    }

    protected T get(int index) {
        return infos.get(index);
    }
}
