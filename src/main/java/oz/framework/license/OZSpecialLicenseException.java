package oz.framework.license;

/**
 * A special licence checker refuses a service, connection or data source.
 */
public class OZSpecialLicenseException extends Exception {
    public OZSpecialLicenseException(String message) {
        super(message);
    }
}
