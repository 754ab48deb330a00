/*
 * Writes license text to a temporary file and runs LicenseManager.checkLicense on it for a product
 * and version 7.0.0101. Going by the assertions, row 0 of the result holds the messages and row 1
 * the product names. One test breaks a single field rule per entry, one passes every rule but has
 * the key refused, and a missing file gives a LicenseException.
 */
package oz.system2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

public class LicenseManagerTest {

    /**
     * Builds a section "[name]" with seven fields whose defaults fit any machine. The named field
     * gets the given value instead. Passing "" as the field matches none, so the entry keeps all
     * its defaults.
     */
    private static String entry(String name, String field, String value) {
        StringBuilder sb = new StringBuilder("[" + name + "]\n");
        String[][] fields = { { "PRODUCT-VERSION", "7.1.0101" }, { "OS-NAME", "any" }, { "HOSTNAME", "any" },
                { "IP", "any" }, { "EXPIRE-DATE", "any" }, { "CPU-COUNT", "" }, { "LICENSE-KEY", "k" } };
        for (String[] f : fields)
            sb.append(f[0]).append('=').append(f[0].equals(field) ? value : f[1]).append('\n');
        return sb.toString();
    }

    private static String[][] check(String product, String text) throws Exception {
        File file = File.createTempFile("lic", ".license");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return new LicenseManager().checkLicense(file.getPath(), product, "7.0.0101", new HashMap());
    }

    @Test
    public void eachFieldRuleRefusesAnEntryThatDoesNotFitThisMachine() throws Exception {
        // Each row holds a field, a value that cannot fit (for example version 8.0.0101 against a
        // running 7.0.0101), and a word expected in the message.
        String[][] fields = { { "PRODUCT-VERSION", "8.0.0101", "product version" }, { "OS-NAME", "Windows", "OS name" },
                { "HOSTNAME", "no-such-host", "host name" }, { "IP", "203.0.113.7", "licensed IP address" },
                { "EXPIRE-DATE", "2000-01-01", "expired" }, { "CPU-COUNT", "0", "cpu count" } };
        StringBuilder text = new StringBuilder();
        for (String[] f : fields)
            text.append(entry("OZSCHEDULER", f[0], f[1]));
        String[][] result = check("OZSCHEDULER", text.toString());
        // Message i starts with "i + 1." and contains no CRLF. So six entries give messages 1 to
        // 6, each naming just its one broken rule.
        for (int i = 0; i < fields.length; i++) {
            // failures are numbered through all entries: one rule each gives 1, 2, 3, ...
            assertTrue(result[0][i], result[0][i].startsWith("License is Fail : " + (i + 1) + ". "));
            assertTrue(result[0][i], result[0][i].contains(fields[i][2]));
            assertFalse("one rule each: " + result[0][i], result[0][i].contains("\r\n"));
        }
        // A section for OZSCHEDULER checked as OZSCHEDULER2 gets a message naming the current
        // product.
        assertTrue(check("OZSCHEDULER2", entry("OZSCHEDULER", "", ""))[0][0].contains("current product name is OZSCHEDULER2"));
    }

    @Test
    public void anEntryThatFitsIsStillRefusedByTheVerifier() throws Exception {
        // The IGNORED section yields no message, so only one message comes back. The fitting entry
        // with key "k" is still refused by the key check.
        String[][] result = check("OZSCHEDULER", entry("OZSCHEDULER", "", "") + entry("IGNORED", "", ""));
        assertEquals(1, result[0].length);
        assertEquals("The license key is invalid", result[0][0]);
        assertEquals("OZSCHEDULER", result[1][0]);
    }

    @Test(expected = LicenseException.class)
    public void aMissingFileIsALicenseException() throws Exception {
        new LicenseManager().checkLicense("/no/such/file.license", "OZSCHEDULER", "7.0.0101", new HashMap());
    }
}
