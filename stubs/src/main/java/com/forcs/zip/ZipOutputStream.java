/*
 * Stand-in for the outside zip library com.forcs.zip, over java.util.zip.
 */
package com.forcs.zip;

import java.io.OutputStream;
import java.nio.charset.Charset;

/** A zip writer whose entry names may be written in a named charset. */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {
    public ZipOutputStream(OutputStream out) {
        super(out);
    }

    public ZipOutputStream(OutputStream out, String charsetName) {
        super(out, Charset.forName(charsetName));
    }
}
