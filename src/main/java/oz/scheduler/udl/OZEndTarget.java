package oz.scheduler.udl;

/**
 * A task as it ends: its outcome and the files it made.
 */
public interface OZEndTarget extends OZSchedulerUDLTarget {
    String getTaskID();
    String getMarkType();
    /** "true" or "false". */
    String isSuccessfulString();
    String getErrorMsg();
    String[] getExportedFileName();
    long getExecuteTime();
    long getServiceTime();
}
