/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.FileAppender;

/** Writes to one file. */
public class OZFileAppender extends OZAppenderSuper {
    public OZFileAppender() {
        super(new FileAppender());
    }
}
