package oz.framework.sdm;

/**
 * A scheduled data file can't be read or written.
 */
public class ScheduledDataIOException extends Exception {
    public ScheduledDataIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
