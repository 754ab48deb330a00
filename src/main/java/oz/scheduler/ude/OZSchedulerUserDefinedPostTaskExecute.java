package oz.scheduler.ude;

import org.apache.log4j.Category;

import oz.util.SortProperties;

/**
 * A user defined extract hook (OZ_UDE.<name>.classname), called after a task has made its files.
 * Returns whether it made new files.
 */
public interface OZSchedulerUserDefinedPostTaskExecute {
    boolean postTaskExecute(String param, SortProperties exportMap, OZUDEPostTarget target, Category log)
            throws OZSchedulerUDEException;
}
