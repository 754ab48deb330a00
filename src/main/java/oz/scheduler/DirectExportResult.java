package oz.scheduler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The outcome of running a task's report once: export files for an export, printer figures for a
 * print (DirectPrintResult).
 */
public class DirectExportResult {
    public String taskID;
    public String taskName;
    public String taskGroupName;
    /** category/report file. */
    public String formName;
    public String formCategoryName;
    public boolean isSuccessful;
    /** Repository paths of the exported files, separated by '|'. */
    public String exportFileList = "";
    /** Seconds the run took. */
    public String executeTime;
    public String errorMessage;
    public int pageCount;
    /** When the run ended, yyyy-MM-dd HH:mm:ss. */
    public String completedTime;

    public void setCompletedTimeConvert(long time) {
        completedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
