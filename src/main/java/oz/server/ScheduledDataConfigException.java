/*
 * Carries a numeric error code with the message, so callers can tell configuration faults apart by
 * code.
 */
package oz.server;

/**
 * The scheduled data configuration (sdm.properties) is wrong.
 */
public class ScheduledDataConfigException extends Exception {
    private final int errorCode;

    public ScheduledDataConfigException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
