package oz.dm.meta.xmldtd;

/**
 * Base64 text to bytes; line breaks and other characters outside the alphabet are skipped.
 */
public class Base64 {
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
