package oz.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits on a whole separator string (not on each of its characters, as StringTokenizer would).
 */
public class StringSplitUtil {
    /**
     * "a@SEP@b" split on "@SEP@" gives {"a", "b"}. Empty pieces are kept, so "a@SEP@" gives
     * {"a", ""}. A null string gives an empty array.
     */
    public static String[] split(String s, String separator) {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return new String[0];
        int from = 0;
        int index;
        while ((index = s.indexOf(separator, from)) >= 0) {
            parts.add(s.substring(from, index));
            from = index + separator.length();
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[parts.size()]);
    }
}
