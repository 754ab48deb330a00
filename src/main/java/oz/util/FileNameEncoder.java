package oz.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a file name for a Content-Disposition header.
 */
public class FileNameEncoder {
    /** Percent-encodes the name in the given charset, with spaces as %20. */
    public static String encode(String fileName, String charset) throws UnsupportedEncodingException {
        return URLEncoder.encode(fileName, charset).replace("+", "%20");
    }
}
