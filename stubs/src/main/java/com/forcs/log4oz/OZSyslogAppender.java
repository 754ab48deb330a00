/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.net.SyslogAppender;

/** Sends to the syslog daemon of this machine. */
public class OZSyslogAppender extends OZAppenderSuper {
    public OZSyslogAppender() {
        super(new SyslogAppender());
        ((SyslogAppender) appender).setSyslogHost("localhost");
    }
}
