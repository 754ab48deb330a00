package oz.scheduler.svgviewer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oz.util.SortProperties;

/**
 * Reads the JSON the HTML5 viewer sends: an object whose entries are request values, and whose
 * "param" entry, when there, is a list of name, value, name, value ... viewer properties.
 */
public class PropertyStringParser {
    /** The JSON object as a map (a JSONObject); an empty text is an empty map. */
    public static HashMap parseMap(String json) throws ParseException {
        if (json == null || json.trim().length() == 0)
            return new JSONObject();
        Object parsed = new JSONParser().parse(json);
        if (!(parsed instanceof JSONObject))
            throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, parsed);
        return (JSONObject) parsed;
    }

    /** parseMap as properties; text that is not a JSON object gives none. */
    public static SortProperties parseProperties(String json, String processorId) {
        try {
            return mapToProperties(parseMap(json), processorId);
        } catch (ParseException e) {
            return new SortProperties();
        }
    }

    /**
     * Each entry as a property (the values as text), the "param" pairs as properties of their
     * own, and global.processorid when a processor id is given.
     */
    public static SortProperties mapToProperties(HashMap map, String processorId) {
        SortProperties props = new SortProperties();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if ("param".equals(entry.getKey()) && entry.getValue() instanceof List) {
                List pairs = (List) entry.getValue();
                for (int i = 0; i + 1 < pairs.size(); i += 2)
                    props.setProperty(String.valueOf(pairs.get(i)), String.valueOf(pairs.get(i + 1)));
            } else if (entry.getValue() != null) {
                props.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        if (processorId != null && processorId.length() > 0)
            props.setProperty("global.processorid", processorId);
        return props;
    }
}
