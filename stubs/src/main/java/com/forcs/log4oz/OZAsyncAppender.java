/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.ConsoleAppender;

/** Writes to standard output on a worker thread (a Stdout appender with Async=true). */
public class OZAsyncAppender extends OZAppenderSuper {
    public OZAsyncAppender() {
        super(new AsyncAppender());
        ((AsyncAppender) appender).addAppender(new ConsoleAppender(appender.getLayout()));
    }
}
