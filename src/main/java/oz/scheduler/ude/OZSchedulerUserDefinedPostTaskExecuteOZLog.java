/*
 * Defines a post-task hook with one callback for a successful task and one for a failed task, both
 * given the hook parameter, export settings, finished task and an OZLog.
 */
package oz.scheduler.ude;

import com.forcs.log4oz.OZLog;

import oz.util.SortProperties;

/**
 * OZSchedulerUserDefinedPostTaskExecuteEx for hooks that log through an OZLog.
 */
public interface OZSchedulerUserDefinedPostTaskExecuteOZLog {
    boolean postTaskExecuteSuccess(String param, SortProperties exportMap, OZUDEPostTarget target, OZLog log)
            throws OZSchedulerUDEException;

    void postTaskExecuteFail(String param, SortProperties exportMap, OZUDEPostTarget target, OZLog log)
            throws OZSchedulerUDEException;
}
