package oz.scheduler.ude;

import java.util.Hashtable;

import oz.util.SortProperties;

/**
 * A finished task as a user defined extract (UDE) hook sees it.
 */
public interface OZUDEPostTarget {
    String getTaskID();
    String getSchedulingType();
    /** The folders the export files were written to. */
    String[] getExportFolder();
    String[] getExportedFileName();
    /** Exported file contents by file name. */
    Hashtable getByteArray();
    SortProperties getExportMap();
    String getPrinterName();
    String getPrinterDriverName();
    int getPageCopy();
    int getPageCount();
    String getPageRange();
}
