package oz.scheduler.idletime;

import com.forcs.log4oz.OZLog;

/**
 * OZSchedulerIdleTime for plug-ins that log through an OZLog.
 */
public interface OZSchedulerIdleTimeOZLog {
    void init(OZLog log) throws OZSchedulerIdleTimeException;
    void idleTimeProcess(OZLog log) throws OZSchedulerIdleTimeException;
    void release(OZLog log) throws OZSchedulerIdleTimeException;
}
