package oz.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values under an optional namespace. Keys of the form "namespace.name" can be split into
 * one list per namespace.
 */
public class OZAttributeList {
    private final String namespace;
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public OZAttributeList() {
        this(null);
    }

    public OZAttributeList(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public void put(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * One list per prefix before the first '.', in the order the prefixes first appear, holding
     * the rest of each key: "s1.scheduler_ip" goes to list "s1" as "scheduler_ip". Keys without a
     * '.' are left out.
     */
    public OZAttributeList[] split() {
        LinkedHashMap<String, OZAttributeList> lists = new LinkedHashMap<String, OZAttributeList>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            int dot = entry.getKey().indexOf('.');
            if (dot <= 0)
                continue;
            String prefix = entry.getKey().substring(0, dot);
            OZAttributeList list = lists.get(prefix);
            if (list == null)
                lists.put(prefix, list = new OZAttributeList(prefix));
            list.put(entry.getKey().substring(dot + 1), entry.getValue());
        }
        List<OZAttributeList> result = new ArrayList<OZAttributeList>(lists.values());
        return result.toArray(new OZAttributeList[result.size()]);
    }
}
