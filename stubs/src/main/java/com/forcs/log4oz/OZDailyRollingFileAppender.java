/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.DailyRollingFileAppender;

/** Writes to a file that rolls over by date. */
public class OZDailyRollingFileAppender extends OZAppenderSuper implements IDailyRollingFileAppender {
    public OZDailyRollingFileAppender() {
        super(new DailyRollingFileAppender());
    }

    private DailyRollingFileAppender daily() {
        return (DailyRollingFileAppender) appender;
    }

    public void setFile(String file) { daily().setFile(file); }
    public void setImmediateFlush(boolean flush) { daily().setImmediateFlush(flush); }
    public void setDatePattern(String pattern) { daily().setDatePattern(pattern); }
}
