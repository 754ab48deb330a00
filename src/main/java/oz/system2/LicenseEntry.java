package oz.system2;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oz.util.StringUtil;

/**
 * One section of a licence file (see LicenseFileParser): a product or module name and its fields.
 */
public class LicenseEntry {
    public String name;
    public String licenseKey;
    public String checkValue;
    public String signature;
    public String checksum;
    private final Map<String, String> values = new HashMap<String, String>();

    public LicenseEntry(String name) {
        this.name = name;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** The field trimmed; "" when the file does not have it. */
    public String getValue(String key) {
        return getRawValue(key).trim();
    }

    /** The field as written; "" when the file does not have it. */
    public String getRawValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * Whether ip lies in the IP field: addresses, "a.b.c.*" and "from-to" ranges separated by ';'.
     */
    public boolean matchesIp(String ip) {
        try {
            long[][] ranges = StringUtil.parseIpRanges(getValue("IP"));
            for (int i = 0; i < ranges.length; i++) {
                if (StringUtil.isIpInRange(ranges[i][0], ranges[i][1], ip))
                    return true;
            }
        } catch (RuntimeException e) {
            // an address that is not IPv4 matches nothing
        }
        return false;
    }

    /** This machine and today, in the fields a licence entry is checked against. */
    public static LicenseEntry forCurrentSystem(String productName, String productVersion) {
        LicenseEntry entry = new LicenseEntry(productName);
        entry.put("PRODUCT-VERSION", productVersion);
        entry.put("OS-NAME", System.getProperty("os.name"));
        entry.put("HOSTNAME", String.valueOf(LicenseManager.getLocalHostName()));
        String ip = "127.0.0.1";
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // loopback stands for an unknown address
        }
        entry.put("IP", ip);
        entry.put("EXPIRE-DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return entry;
    }
}
