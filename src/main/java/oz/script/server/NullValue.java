package oz.script.server;

/**
 * The value of a field that holds SQL NULL.
 */
public class NullValue {
    public String toString() {
        return "null";
    }
}
