/*
 * Stand-in for the outside utility library com.forcs.util, over java.io.
 */
package com.forcs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class OZStreamUtil {
    /** Everything up to the end of the stream; the stream stays open. A read error is unchecked. */
    public static byte[] getBytes(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
