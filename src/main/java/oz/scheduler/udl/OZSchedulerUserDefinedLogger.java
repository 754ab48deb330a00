package oz.scheduler.udl;

import org.apache.log4j.Category;

/**
 * A user defined logger (OZ_UDL.Class in the log configuration) that logs through a log4j
 * category. The scheduler calls init once, traceLog for each traced event, release at the end.
 */
public interface OZSchedulerUserDefinedLogger {
    void init(Category log) throws OZSchedulerUDLException;
    void traceLog(OZSchedulerUDLTarget target, Category log) throws OZSchedulerUDLException;
    void release(Category log) throws OZSchedulerUDLException;
}
