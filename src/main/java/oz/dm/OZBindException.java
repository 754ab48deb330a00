package oz.dm;

/**
 * Binding a data set to its data failed, with an error code.
 */
public class OZBindException extends Exception {
    private final int errorCode;

    public OZBindException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
