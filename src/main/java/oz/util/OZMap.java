package oz.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order.
 */
public class OZMap extends LinkedHashMap {
    public Iterator keys() {
        return keySet().iterator();
    }
}
