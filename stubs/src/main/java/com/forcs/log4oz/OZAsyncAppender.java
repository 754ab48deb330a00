/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.AsyncAppender;

/** Hands events to the appenders attached to it on a worker thread. */
public class OZAsyncAppender extends OZAppenderSuper {
    public OZAsyncAppender() {
        super(new AsyncAppender());
    }
}
