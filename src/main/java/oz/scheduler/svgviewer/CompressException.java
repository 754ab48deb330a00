package oz.scheduler.svgviewer;

/**
 * Export files could not be put into one zip.
 */
public class CompressException extends Exception {
    public CompressException(String message) {
        super(message);
    }
}
