/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 * Only the members this product calls.
 */
package com.forcs.log4oz;

/** A named log handle. */
public interface OZLog {
    void debug(Object message);
    void debug(Object message, Throwable t);
    void info(Object message);
    void info(Object message, Throwable t);
    void warn(Object message);
    void warn(Object message, Throwable t);
    void error(Object message);
    void error(Object message, Throwable t);
    void fatal(Object message);
    boolean isDebugEnabled();
    /** Sets the level by its name (DEBUG, INFO, WARN, ERROR, FATAL). */
    void setPriority(String priority);
    void removeAllAppenders();
    /** Gives the handle back to the log manager. */
    void release();
}
