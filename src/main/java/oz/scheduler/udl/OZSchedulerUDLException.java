package oz.scheduler.udl;

/**
 * Thrown by a user defined logger.
 */
public class OZSchedulerUDLException extends Exception {
    public OZSchedulerUDLException(String message) {
        super(message);
    }

    public OZSchedulerUDLException(String message, Throwable cause) {
        super(message, cause);
    }
}
