package oz.server;

/**
 * A server policy or configuration that can't be loaded: an error code, the part that failed and
 * why.
 */
public class PolicyException extends Exception {
    private final int errorCode;
    private final String part;

    public PolicyException(int errorCode, String part, String message) {
        this(errorCode, part, message, null);
    }

    public PolicyException(int errorCode, String part, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.part = part;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPart() {
        return part;
    }
}
