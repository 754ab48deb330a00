/*
 * Checks StringUtil against the shared OZ home: path resolution relative to the home, parsing and
 * matching of IP ranges, and the small text helpers.
 */
package oz.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.server.OZHome;

public class StringUtilTest {
    private static String home;

    @BeforeClass
    public static void setHome() throws Exception {
        // Backslashes are turned into slashes so that the expectations compare with forward-slash
        // results on Windows too.
        home = OZHome.get().getPath().replace('\\', '/');
    }

    @Test
    public void resolvesPathsAgainstTheHome() {
        assertEquals(home + "/conf/a.properties", StringUtil.resolvePath("conf\\a.properties"));
        assertEquals(home.substring(0, home.lastIndexOf('/')) + "/x", StringUtil.resolvePath("../x"));
        // For a home like "/tmp/oz1", split gives ["", "tmp", "oz1"], length 3. So "../" is
        // repeated twice, reaching the root, and the result is "/x".
        assertEquals("up to the root", "/x", StringUtil.resolvePath("../".repeat(home.split("/").length - 1) + "x"));
        assertEquals("/abs/dir", StringUtil.resolvePath("/abs//dir/"));
        assertEquals("http://h/a", StringUtil.resolvePath("http://h/a"));
        // The ozp scheme maps to repository_oztmp under the home, and the text after the colon is
        // dropped.
        assertEquals(home + "/repository_oztmp/forms", StringUtil.resolvePath("ozp://forms:x"));
        try {
            StringUtil.resolvePath("a/../b");
            throw new AssertionError("'..' after a name is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ipRangesMatchAddressesWildcardsAndSpans() {
        // Three forms separated by ';': a single address, a trailing wildcard and a span. Each row
        // is a low/high pair given to isIpInRange, and both ends count, so .9 is inside and .10 is
        // not.
        long[][] ranges = StringUtil.parseIpRanges("10.0.0.5;192.168.1.*;172.16.0.1-172.16.0.9");
        assertEquals(3, ranges.length);
        assertTrue(StringUtil.isIpInRange(ranges[0][0], ranges[0][1], "10.0.0.5"));
        assertFalse(StringUtil.isIpInRange(ranges[0][0], ranges[0][1], "10.0.0.6"));
        assertTrue(StringUtil.isIpInRange(ranges[1][0], ranges[1][1], "192.168.1.200"));
        assertTrue(StringUtil.isIpInRange(ranges[2][0], ranges[2][1], "172.16.0.9"));
        assertFalse(StringUtil.isIpInRange(ranges[2][0], ranges[2][1], "172.16.0.10"));
        assertEquals(0, StringUtil.parseIpRanges(null).length);
    }

    @Test
    public void textHelpersOtherPartsRelyOn() {
        // Empty pieces between repeated separators are dropped.
        assertArrayEquals(new String[] { "a", "b" }, StringUtil.splitToStrings("a;;b", ";"));
        assertEquals("x/y/z", StringUtil.replaceAll("x\\y\\z", "\\", "/"));
        // The replacement is not searched again, so "aa" becomes "aaaa" and does not loop.
        assertEquals("aaaa", StringUtil.replaceAll("aa", "a", "aa"));
        assertEquals(7, StringUtil.toIntOrDefault("x", 7));
        // 100 × 1024 = 102400.
        assertEquals(102400, StringUtil.parseSize("100kb", -1));
        // Empty text falls back to the default "5", which is parsed as well.
        assertEquals(5, StringUtil.parseSizeWithDefault("", "5"));
    }
}
