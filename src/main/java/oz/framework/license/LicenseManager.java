package oz.framework.license;

import oz.system2.SystemInfo;

/**
 * What the licence of this installation is checked against.
 */
public class LicenseManager {
    /** The systems this installation runs on: this machine. */
    public static SystemInfo[] getSystems() {
        String[] addresses = oz.system2.LicenseManager.getLocalAddresses();
        return new SystemInfo[] { new SystemInfo(oz.system2.LicenseManager.getLocalHostName(), addresses,
                System.getProperty("os.name"), oz.system2.LicenseManager.getCpuCount(), System.getProperty("java.version")) };
    }
}
