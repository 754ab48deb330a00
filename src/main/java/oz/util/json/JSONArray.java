/*
 * Parses the text with json-simple and keeps the result only when it is a list, then exposes that
 * list's size and elements by index. A parse failure, or a runtime error thrown by the parser, is
 * reported as a JSONException whose message holds the cause.
 */
package oz.util.json;

import java.util.List;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON array read from text (parsed by json-simple).
 */
public class JSONArray {
    private final List values;

    public JSONArray(String text) throws JSONException {
        Object parsed;
        try {
            parsed = new JSONParser().parse(text);
        } catch (ParseException e) {
            throw new JSONException("Not JSON: " + e);
        } catch (RuntimeException e) {
            throw new JSONException("Not JSON: " + e);
        }
        // A JSON object, string or number parses without error but is still rejected here, so
        // values always holds a list.
        if (!(parsed instanceof List))
            throw new JSONException("Not a JSON array: " + text);
        values = (List) parsed;
    }

    public int length() {
        return values.size();
    }

    public Object get(int index) {
        return values.get(index);
    }
}
