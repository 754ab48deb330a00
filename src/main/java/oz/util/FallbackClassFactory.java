package oz.util;

import com.forcs.log4oz.OZLog;

/**
 * What the running JRE offers, found once at class load, so callers can fall back on older ways.
 */
public class FallbackClassFactory {
    public static String javaVersion = System.getProperty("java.version");
    /** No java.util.concurrent: a JRE before 1.5. */
    public static boolean belowJre15 = !hasClass("java.util.concurrent.Executors");
    public static boolean networkInterfaceAvailable = hasClass("java.net.NetworkInterface");
    /** URLDecoder.decode(String, String) exists (1.4 and later). */
    public static boolean supportsCharsetDecode = hasMethod("java.net.URLDecoder", "decode", String.class, String.class);
    /** Runtime.exec takes the command as an argument array. */
    public static boolean useArgs = hasMethod("java.lang.Runtime", "exec", String[].class);
    /** javax.imageio is there to re-encode images. */
    public static boolean convertImageFormat = hasClass("javax.imageio.ImageIO");
    /** Old JREs left the daylight saving offset out of dates; it is added back there only. */
    public static boolean applyDstOffset = belowJre15;

    /** Logs what was found for the scheduler at home, configured by configFile. */
    public static void init(OZLog log, String home, String configFile) {
        log.info("JRE " + javaVersion + " (scheduler home " + home + ", configuration " + configFile + "): belowJre15="
                + belowJre15 + ", networkInterface=" + networkInterfaceAvailable + ", charsetDecode="
                + supportsCharsetDecode + ", commandArray=" + useArgs + ", imageIO=" + convertImageFormat);
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean hasMethod(String className, String method, Class... types) {
        try {
            Class.forName(className).getMethod(method, types);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
