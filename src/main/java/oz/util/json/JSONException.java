package oz.util.json;

/**
 * Text that is not the JSON expected.
 */
public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
