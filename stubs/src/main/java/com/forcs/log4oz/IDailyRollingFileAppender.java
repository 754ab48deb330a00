/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

/** A file appender that rolls by date. */
public interface IDailyRollingFileAppender {
    void setFile(String file);
    void setImmediateFlush(boolean flush);
    void setDatePattern(String pattern);
}
