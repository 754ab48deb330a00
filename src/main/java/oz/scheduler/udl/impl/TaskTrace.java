package oz.scheduler.udl.impl;

import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.util.SortProperties;

/**
 * A task about to run its viewer, as traced to the user defined logger.
 */
public class TaskTrace implements OZSchedulerUDLTarget {
    public String taskId;
    /** The export settings of the task. */
    public SortProperties exportMap;
}
