package oz.framework.cp;

/**
 * A failure in talking to the report engine or server, with an optional error code (0 when none).
 */
public class OZCPException extends Exception {
    private final int errorCode;

    public OZCPException(String message) {
        this(0, message);
    }

    public OZCPException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
