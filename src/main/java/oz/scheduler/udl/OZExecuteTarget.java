package oz.scheduler.udl;

/**
 * A task as it is started: which reports it runs and the load of the scheduler at that moment.
 */
public interface OZExecuteTarget extends OZSchedulerUDLTarget {
    String getTaskID();
    /** "REQ", "EXE" or "END": the monitor point being traced. */
    String getMarkType();
    String getSchedulingType();
    String getSVGType();
    String[] getReportFiles();
    String getViewerParamString();
    int getConcurrentCount();
    int getWaitQueueCount();
    long getFreeMemory();
    long getTotalMemory();
    long getServiceTime();
}
