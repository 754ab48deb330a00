package oz.scheduler.task;

import java.io.File;

import oz.util.StringUtil;

/**
 * One file a task exports: export.&lt;name&gt;.* of the task file.
 */
public class ExportItem {
    /** The item's name; "child1.pdf" exports from the bound report child1. */
    public String name;
    /** The export format, e.g. "pdf". */
    public String format;
    public String fileName;
    /** Folder under the repository; empty to use one named after the format. */
    public String path = "";
    /** The item's viewer options, "key=value" lines. */
    public StringBuffer options = new StringBuffer();
    /** Its key in ExportTask.saveAllOptions. */
    public String optionKey;
    public File tempDir;
    public File destDir;
    public String saveFileName;

    public void init(String name, String format) {
        this.name = name;
        this.format = format;
        this.optionKey = name;
    }

    public boolean hasExtension() {
        return fileName.lastIndexOf('.') > fileName.lastIndexOf('/');
    }

    public boolean useFormatFolder() {
        return StringUtil.isEmpty(path);
    }

    /** Items are the same when name and format are. */
    public boolean equals(Object other) {
        return other instanceof ExportItem && StringUtil.isEqual(name, ((ExportItem) other).name)
                && StringUtil.isEqual(format, ((ExportItem) other).format);
    }

    public int hashCode() {
        return String.valueOf(name).hashCode() * 31 + String.valueOf(format).hashCode();
    }
}
