/*
 * Stand-in for the licence verifier, which checks a licence key against the maker's signature.
 * The real verifier and its keys cannot be had, so this stand-in refuses every licence: verify is
 * always false and computeChecksum never matches a checksum from a licence file.
 */
package oz.system2;

public class LicenseVerifier {
    public static boolean verify(String licenseKey, String checkValue, String signature, String licenseFile) {
        return false;
    }

    /** A line break, which no value of a (line based) licence file can hold. */
    public static String computeChecksum(String modulePath, String licenseKey) {
        return "\n";
    }
}
