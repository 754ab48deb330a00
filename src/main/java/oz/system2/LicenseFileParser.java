package oz.system2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a licence file. The file is plain text: a line "[NAME]" starts the entry of a product or
 * module, each "KEY=VALUE" line below it is a field, and lines starting with '#' are comments.
 * The fields LICENSE-KEY, CHECK-VALUE, SIGNATURE and CHECKSUM are the ones the verifier checks;
 * the others (PRODUCT-VERSION, OS-NAME, HOSTNAME, IP, EXPIRE-DATE yyyy-MM-dd, CPU-COUNT, and
 * MODULEPATH and MAIN for special licences) are checked against this machine.
 */
public class LicenseFileParser {
    public LicenseEntry[] parse(String file, String[] moduleNames, String specialName) throws LicenseException {
        return parse(file, moduleNames, new String[] { specialName });
    }

    /** The entries named in moduleNames or specialNames, in file order. */
    public LicenseEntry[] parse(String file, String[] moduleNames, String[] specialNames) throws LicenseException {
        List<String> wanted = new ArrayList<String>(Arrays.asList(moduleNames));
        wanted.addAll(Arrays.asList(specialNames));
        List<LicenseEntry> entries = new ArrayList<LicenseEntry>();
        LicenseEntry entry = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String text = line.trim();
                if (text.startsWith("[") && text.endsWith("]")) {
                    String name = text.substring(1, text.length() - 1).trim();
                    entry = wanted.contains(name) ? new LicenseEntry(name) : null;
                    if (entry != null)
                        entries.add(entry);
                } else if (entry != null && !text.startsWith("#") && text.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1);
                    entry.put(key, value);
                    if (key.equals("LICENSE-KEY"))
                        entry.licenseKey = value.trim();
                    else if (key.equals("CHECK-VALUE"))
                        entry.checkValue = value.trim();
                    else if (key.equals("SIGNATURE"))
                        entry.signature = value.trim();
                    else if (key.equals("CHECKSUM"))
                        entry.checksum = value.trim();
                }
            }
        } catch (IOException e) {
            throw new LicenseException("Can't read license file '" + file + "': " + e.getMessage());
        }
        return entries.toArray(new LicenseEntry[entries.size()]);
    }
}
