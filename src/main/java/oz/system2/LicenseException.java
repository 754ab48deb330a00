package oz.system2;

/**
 * The licence file cannot be read.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
