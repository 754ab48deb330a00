/*
 * Checked exception that an idle-time plug-in throws from its hooks, carrying a message and
 * optionally a cause.
 */
package oz.scheduler.idletime;

/**
 * Thrown by an idle-time plug-in.
 */
public class OZSchedulerIdleTimeException extends Exception {
    public OZSchedulerIdleTimeException(String message) {
        super(message);
    }

    public OZSchedulerIdleTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
