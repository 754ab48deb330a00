package oz;

/**
 * Formats log and error messages.
 */
public class Helper {
    /** "[10160004] message". */
    public static String msg(int code, String message) {
        return "[" + code + "] " + message;
    }
}
