package oz.scheduler.ude;

/**
 * Thrown by a user defined extract (UDE) hook.
 */
public class OZSchedulerUDEException extends Exception {
    public OZSchedulerUDEException(String message) {
        super(message);
    }

    public OZSchedulerUDEException(String message, Throwable cause) {
        super(message, cause);
    }
}
