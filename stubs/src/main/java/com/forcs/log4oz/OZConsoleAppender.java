/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.ConsoleAppender;

/** Writes to standard output. */
public class OZConsoleAppender extends OZAppenderSuper {
    public OZConsoleAppender() {
        super(new ConsoleAppender());
    }
}
