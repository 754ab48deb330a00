package oz.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Properties kept sorted by key. propertyNames() lists the keys in that order. Putting a null
 * value removes the key instead of failing.
 */
public class SortProperties {
    private final TreeMap<String, String> entries = new TreeMap<String, String>();

    public void load(InputStream in) throws IOException {
        loader().load(in);
    }

    public void load(Reader in) throws IOException {
        loader().load(in);
    }

    /** java.util.Properties parses the text; each pair it reads lands here. */
    private Properties loader() {
        return new Properties() {
            public synchronized Object put(Object key, Object value) {
                return SortProperties.this.put((String) key, (String) value);
            }
        };
    }

    public String getProperty(String key) {
        return entries.get(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = entries.get(key);
        return value == null ? defaultValue : value;
    }

    public Object get(String key) {
        return entries.get(key);
    }

    public synchronized Object put(String key, String value) {
        if (value == null)
            return entries.remove(key);
        return entries.put(key, value);
    }

    public Object setProperty(String key, String value) {
        return put(key, value);
    }

    public synchronized Vector propertyNames() {
        return new Vector(entries.keySet());
    }
}
