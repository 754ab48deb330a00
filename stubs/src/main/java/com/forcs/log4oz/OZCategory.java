/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** An OZLog over one reload4j logger. */
public class OZCategory implements ICategory {
    private final Logger logger;
    private final Runnable onRelease;

    public OZCategory(Logger logger, Runnable onRelease) {
        this.logger = logger;
        this.onRelease = onRelease;
    }

    /** The reload4j category behind this handle. */
    public Category getCategory() {
        return logger;
    }

    public void setAdditivity(boolean additive) {
        logger.setAdditivity(additive);
    }

    public void addAppender(OZAppenderSuper appender) {
        logger.addAppender(appender.getAppender());
    }

    public void removeAllAppenders() {
        logger.removeAllAppenders();
    }

    public void setPriority(String priority) {
        logger.setLevel(Level.toLevel(priority, Level.DEBUG));
    }

    public void release() {
        if (onRelease != null)
            onRelease.run();
    }

    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public void debug(Object message) { logger.debug(message); }
    public void debug(Object message, Throwable t) { logger.debug(message, t); }
    public void info(Object message) { logger.info(message); }
    public void info(Object message, Throwable t) { logger.info(message, t); }
    public void warn(Object message) { logger.warn(message); }
    public void warn(Object message, Throwable t) { logger.warn(message, t); }
    public void error(Object message) { logger.error(message); }
    public void error(Object message, Throwable t) { logger.error(message, t); }
    public void fatal(Object message) { logger.fatal(message); }
}
