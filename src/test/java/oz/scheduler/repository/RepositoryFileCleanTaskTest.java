/*
 * Checks the two repository cleaners against file times set by hand. Export files older than the
 * retention are deleted from nested folders, while newer files and the folders themselves stay. In
 * the SVG viewer repository, whole report folders older than the delete time are removed with
 * their contents.
 */
package oz.scheduler.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import oz.scheduler.SchedulerHome;
import oz.scheduler.main.PropertiesManager;

public class RepositoryFileCleanTaskTest {

    @Test
    public void deletesOnlyFilesOlderThanTheRetention() throws Exception {
        SchedulerHome home = new SchedulerHome();
        home.load();
        File dir = home.file("Repository/pdf/nested");
        dir.mkdirs();
        File old = new File(dir, "old.pdf");
        File fresh = new File(dir, "fresh.pdf");
        old.createNewFile();
        fresh.createNewFile();
        // Backdating old.pdf by 11 minutes puts it past a retention of 10, while fresh.pdf, just
        // created, stays within it.
        old.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);

        new RepositoryFileCleanTask(10).run();

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue("folders stay", dir.exists());
    }

    @Test
    public void theSvgRepositoryCleanerDeletesReportFoldersOlderThanDeleteFileTime() throws Exception {
        SchedulerHome home = new SchedulerHome();
        home.load();
        File old = home.file("SVGViewerRepository/oldtoken");
        File fresh = home.file("SVGViewerRepository/freshtoken");
        new File(old, "page1.svg").getParentFile().mkdirs();
        new File(old, "page1.svg").createNewFile();
        fresh.mkdirs();
        // Only the folder is backdated, by 61 minutes; its page file is new, yet the whole folder
        // is removed, so the folder's own time decides.
        old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000);

        PropertiesManager.getSVGViewerRepositoryClean().run();

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
