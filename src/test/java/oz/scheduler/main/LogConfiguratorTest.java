/*
 * Tests LogConfigurator, which builds log4j appenders from a flat property set. The "Priority" key
 * sets the level, and NAME.Type, NAME.File, NAME.Layout and similar keys describe each named
 * appender. The tests write through real loggers and read the files or captured console output
 * back. They cover rolling and plain files, a custom layout and an asynchronous console. They also
 * cover a monitor channel kept apart from the main log, bare file names and the refusal of
 * incomplete or unknown settings.
 */
package oz.scheduler.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Test;

import oz.util.SortProperties;

public class LogConfiguratorTest {

    @Test
    public void buildsFileAndMonitorAppendersFromTheLogProperties() throws Exception {
        File dir = Files.createTempDirectory("logcfg").toFile();
        SortProperties props = new SortProperties();
        props.setProperty("Priority", "INFO");
        props.setProperty("ROLLING_FILE.Type", "RollingFile");
        // The sub folder does not exist yet, so the later read of sub/main.log only succeeds if
        // configure creates missing parent folders.
        props.setProperty("ROLLING_FILE.File", dir + "/sub/main.log");
        props.setProperty("ROLLING_FILE.ImmediateFlush", "true");
        props.setProperty("MONITOR.Active", "true");
        props.setProperty("MONITOR.File", dir + "/monitor.log");
        // The static flags and enabled fields of LogConfigurator are checked after configure, from
        // this monitor section with its two point names.
        props.setProperty("MONITOR.point", "req,end");
        new LogConfigurator().configure(props);

        Logger.getLogger("some.part").info("main line");
        // Debug is below the INFO priority, so this line must not reach the main file.
        Logger.getLogger("some.part").debug("below the priority");
        // Lines of the scheduler_monitor logger go to monitor.log only; the assertions check they
        // are absent from main.log.
        Logger.getLogger("scheduler_monitor").info("monitor line");

        String main = new String(Files.readAllBytes(new File(dir, "sub/main.log").toPath()));
        String monitor = new String(Files.readAllBytes(new File(dir, "monitor.log").toPath()));
        assertTrue(main.contains("main line"));
        assertFalse(main.contains("below the priority"));
        assertFalse("monitor lines stay out of the main log", main.contains("monitor line"));
        assertTrue(monitor.contains("monitor line"));
        assertEquals(5, LogConfigurator.flags);
        assertTrue(LogConfigurator.enabled);
    }

    @Test
    public void fileAndAsynchronousConsoleAppendersWrite() throws Exception {
        File dir = Files.createTempDirectory("logcfg").toFile();
        SortProperties props = new SortProperties();
        props.setProperty("Priority", "INFO");
        props.setProperty("PLAIN.Type", "File");
        props.setProperty("PLAIN.File", dir + "/plain.log");
        props.setProperty("PLAIN.Layout", "%p <%m>%n");
        props.setProperty("CONSOLE.Type", "Stdout");
        props.setProperty("CONSOLE.Async", "true");
        // System.out is swapped before configure so the Stdout appender it builds writes into the
        // buffer; the finally block restores it for later tests.
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            new LogConfigurator().configure(props);
            Logger.getLogger("some.part").info("both lines");
            // The asynchronous appender writes on another thread, so the buffer is polled up to 50
            // times, 50 ms apart.
            for (int i = 0; i < 50 && !printed.toString().contains("both lines"); i++)
                Thread.sleep(50);
        } finally {
            System.setOut(stdout);
        }
        // With no layout given, the console line shows the level padded to five characters, then
        // the logger name in brackets, then the message.
        assertTrue(printed.toString().contains("INFO  [some.part] both lines"));
        // The PLAIN.Layout pattern "%p <%m>%n" turns the info call into "INFO <both lines>".
        assertTrue(new String(Files.readAllBytes(new File(dir, "plain.log").toPath())).contains("INFO <both lines>"));
    }

    @Test
    public void plainFileNamesAreFilesOfTheWorkingFolder() throws Exception {
        SortProperties props = new SortProperties();
        props.setProperty("Priority", "INFO");
        props.setProperty("ROLLING_FILE.Type", "RollingFile");
        // A name with no folder part is resolved against the working folder, so the file is read
        // from there.
        props.setProperty("ROLLING_FILE.File", "plain-main.log");
        props.setProperty("MONITOR.Active", "true");
        props.setProperty("MONITOR.File", "plain-monitor.log");
        try {
            new LogConfigurator().configure(props);
            Logger.getLogger("some.part").info("main line");
            assertTrue(new String(Files.readAllBytes(new File("plain-main.log").toPath())).contains("main line"));
        } finally {
            // Resetting log4j closes the appenders before the files are deleted and keeps later
            // tests from writing into them.
            org.apache.log4j.LogManager.resetConfiguration();
            new File("plain-main.log").delete();
            new File("plain-monitor.log").delete();
        }
    }

    @Test
    public void refusesMissingPriorityAndUnknownAppenderTypes() {
        SortProperties props = new SortProperties();
        // Only an appender is given here, with no Priority key, so configure must throw.
        props.setProperty("CONSOLE.Type", "Stdout");
        try {
            new LogConfigurator().configure(props);
            fail("Priority is required");
        } catch (IllegalArgumentException expected) {
        }
        props.setProperty("Priority", "WARN");
        // Priority is now set and CONSOLE remains valid, so the failure comes from the unknown
        // type, whose name must appear in the message.
        props.setProperty("OTHER.Type", "Carrier");
        try {
            new LogConfigurator().configure(props);
            fail("unknown type");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Carrier"));
        }
    }
}
