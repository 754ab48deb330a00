/*
 * Stand-in for the outside zip library com.forcs.zip, over java.util.zip.
 */
package com.forcs.zip;

/** One entry of a zip written by com.forcs.zip.ZipOutputStream. */
public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(String name) {
        super(name);
    }
}
