package oz.scheduler;

/**
 * A scheduler failure, with an optional error code (0 when none) and the exception that caused it.
 */
public class SchedulerException extends Exception {
    private final int errorCode;

    public SchedulerException(String message) {
        this(0, message);
    }

    public SchedulerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SchedulerException(String message, Throwable origin) {
        super(message, origin);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The exception this one was made from, or null. */
    public Throwable getOriginEx() {
        return getCause();
    }
}
