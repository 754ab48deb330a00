package oz.framework.license;

import java.util.Map;

/**
 * A special licence checker: the class MAIN of a special licence entry, loaded from its
 * MODULEPATH jar.
 */
public interface ILicense {
    /** Null when the licence holds for this product and version, else why not. */
    String check(String licenseName, String productVersion, Map requestInfo);

    void confirmService(Map requestInfo) throws OZSpecialLicenseException;

    void confirmConnection(Map requestInfo) throws OZSpecialLicenseException;

    void confirmUDS(Map requestInfo) throws OZSpecialLicenseException;
}
