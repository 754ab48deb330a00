/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.OptionHandler;

/** Base of the appenders the configurator creates by class name; wraps one reload4j appender. */
public abstract class OZAppenderSuper {
    protected final AppenderSkeleton appender;

    protected OZAppenderSuper(AppenderSkeleton appender) {
        this.appender = appender;
        appender.setLayout(new PatternLayout("%d{ISO8601} %-5p [%c] %m%n"));
    }

    public Appender getAppender() {
        return appender;
    }

    public void setName(String name) {
        appender.setName(name);
    }

    /** A reload4j PatternLayout conversion pattern. */
    public void setLayout(String pattern) {
        appender.setLayout(new PatternLayout(pattern));
    }

    public void setThreshold(String level) {
        if (level != null)
            appender.setThreshold(Level.toLevel(level));
    }

    public void activateOptions() {
        ((OptionHandler) appender).activateOptions();
    }
}
