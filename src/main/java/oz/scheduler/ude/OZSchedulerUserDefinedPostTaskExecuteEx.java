package oz.scheduler.ude;

import org.apache.log4j.Category;

import oz.util.SortProperties;

/**
 * A user defined extract hook that is told of failures too. exportMap holds "logTrace" (the
 * viewer's output) on success and "errorMsgForMail" on failure.
 */
public interface OZSchedulerUserDefinedPostTaskExecuteEx {
    boolean postTaskExecuteSuccess(String param, SortProperties exportMap, OZUDEPostTarget target, Category log)
            throws OZSchedulerUDEException;

    void postTaskExecuteFail(String param, SortProperties exportMap, OZUDEPostTarget target, Category log)
            throws OZSchedulerUDEException;
}
