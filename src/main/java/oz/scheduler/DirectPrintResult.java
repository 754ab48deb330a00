package oz.scheduler;

/**
 * The outcome of printing a task's report once.
 */
public class DirectPrintResult extends DirectExportResult {
    public String printerName;
    public String printerDriverName;
    public int pageCopy;
    public String pageRange;
}
