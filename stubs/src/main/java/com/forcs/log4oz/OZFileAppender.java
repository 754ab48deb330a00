/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.RollingFileAppender;

/** Writes to one file (X.File of the log configuration); it rolls over only when X.MaxFileSize is set. */
public class OZFileAppender extends OZRollingFileAppender {
    public OZFileAppender() {
        ((RollingFileAppender) appender).setMaximumFileSize(Long.MAX_VALUE);
    }
}
