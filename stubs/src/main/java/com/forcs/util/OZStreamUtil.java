/*
 * Stand-in for the outside utility library com.forcs.util, over java.io.
 */
package com.forcs.util;

import java.io.IOException;
import java.io.InputStream;

public class OZStreamUtil {
    /** Everything up to the end of the stream; the stream stays open. */
    public static byte[] getBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
