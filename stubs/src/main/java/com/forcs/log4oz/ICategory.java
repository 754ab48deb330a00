/*
 * Stand-in for the outside logging library com.forcs.log4oz, written over reload4j (org.apache.log4j).
 */
package com.forcs.log4oz;

/** A log handle that appenders can be attached to. */
public interface ICategory extends OZLog {
    void addAppender(OZAppenderSuper appender);
}
