package oz.scheduler.svgviewer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The exported files of a work folder: not the marks, JSON answers, parameter file, gzip copies
 * or the zip the files are bundled into.
 */
public class ExportFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return new File(dir, name).isFile() && !name.endsWith(".mark") && !name.endsWith(".json") && !name.endsWith(".oz")
                && !name.endsWith(".gzip") && !name.equals("noname.zip");
    }
}
