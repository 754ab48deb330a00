package oz.scheduler.idletime;

import org.apache.log4j.Category;

/**
 * An idle-time plug-in (IdleTime.Classname): run when nothing has been dispatched for
 * IdleTime.Overtime. It logs through a log4j category.
 */
public interface OZSchedulerIdleTime {
    void init(Category log) throws OZSchedulerIdleTimeException;
    void idleTimeProcess(Category log) throws OZSchedulerIdleTimeException;
    void release(Category log) throws OZSchedulerIdleTimeException;
}
