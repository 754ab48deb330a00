/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

/** A file appender that rolls by size. */
public interface IRollingFileAppender {
    void setFile(String file);
    void setAppend(boolean append);
    void setMaxBackupIndex(int maxBackups);
    void setMaxFileSize(String size);
    void setImmediateFlush(boolean flush);
}
