package oz.scheduler.udl;

import com.forcs.log4oz.OZLog;

/**
 * OZSchedulerUserDefinedLogger for loggers that log through an OZLog.
 */
public interface OZSchedulerUserDefinedLoggerOZLog {
    void init(OZLog log) throws OZSchedulerUDLException;
    void traceLog(OZSchedulerUDLTarget target, OZLog log) throws OZSchedulerUDLException;
    void release(OZLog log) throws OZSchedulerUDLException;
}
