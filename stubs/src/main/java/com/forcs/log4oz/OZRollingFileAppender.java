/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.RollingFileAppender;

/** Writes to a file that rolls over by size. */
public class OZRollingFileAppender extends OZAppenderSuper implements IRollingFileAppender {
    public OZRollingFileAppender() {
        super(new RollingFileAppender());
    }

    private RollingFileAppender rolling() {
        return (RollingFileAppender) appender;
    }

    public void setFile(String file) { rolling().setFile(file); }
    public void setAppend(boolean append) { rolling().setAppend(append); }
    public void setMaxBackupIndex(int maxBackups) { rolling().setMaxBackupIndex(maxBackups); }
    public void setMaxFileSize(String size) { rolling().setMaxFileSize(size); }
    public void setImmediateFlush(boolean flush) { rolling().setImmediateFlush(flush); }
}
