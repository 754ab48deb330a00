package oz.scheduler.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import oz.scheduler.main.PropertiesManager;

/**
 * Deletes the report folders under the HTML5 viewer repository (html5SVGViewerRepositoryFilePath)
 * that were last changed more than deleteFileTime minutes ago. Runs every minute once init is
 * called.
 */
public class SVGViewerRepositoryCleaner extends TimerTask {
    private OZLog log;

    public void init(OZLog log) {
        this.log = log;
        new Timer("SVGViewerRepositoryCleaner", true).schedule(this, 1000, 60000);
    }

    public void run() {
        File[] folders = new File(PropertiesManager.getSVGViewerRepositoryPath()).listFiles();
        if (folders == null)
            return;
        long cutoff = System.currentTimeMillis() - PropertiesManager.getSVGViewerRepositoryCleanTime() * 60000L;
        for (File folder : folders) {
            if (folder.isDirectory() && folder.lastModified() < cutoff) {
                delete(folder);
                log.debug("SVGViewer repository folder deleted: " + folder);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
