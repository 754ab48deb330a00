/*
 * Drives the scheduler's startup, both as separate JVM processes and inside the test JVM. Child
 * processes reuse the test's Java home and class path and write their combined output to a file in
 * a temporary scheduler home. One run checks that configuration, logging and repository folders
 * are set up before the licence refusal ends the start with exit code 0. Another starts a
 * scheduler and stops it with -k on its port. The last loads an idle-time plug-in by class name in
 * process and waits for it to run.
 */
package oz.scheduler.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oz.scheduler.SchedulerHome;
import oz.scheduler.idletime.OZSchedulerIdleTimeOZLog;

public class SchedulerStartTest {
    /**
     * Static so the Idle instance created by name from the properties can signal the test through
     * it.
     */
    static final CountDownLatch idleRuns = new CountDownLatch(1);

    /** An idle-time plug-in. */
    public static class Idle implements OZSchedulerIdleTimeOZLog {
        public void init(OZLog log) {
        }

        public void idleTimeProcess(OZLog log) {
            idleRuns.countDown();
        }

        public void release(OZLog log) {
        }
    }

    /**
     * Starts a new JVM from the running java.home with the test class path, merging stderr into
     * stdout and writing both to the given file.
     */
    private static Process java(File output, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(java.util.Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void theStartLoadsTheConfigurationAndEndsAtTheLicenceRefusal() throws Exception {
        SchedulerHome home = new SchedulerHome("SchedulerPort", String.valueOf(freePort()));
        File out = new File(home.dir, "out.txt");
        // The home folder is handed to the child through the path.oz.scheduler.home system
        // property.
        Process p = java(out, "-Dpath.oz.scheduler.home=" + home.dir, "oz.scheduler.main.OZScheduler");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(out.toPath()));
        assertTrue(printed, printed.contains("License FAIL. The license key is invalid"));
        assertEquals(0, p.exitValue());
        // The log and the two repository folders show configuration was loaded and the folders
        // were created before the licence check ended the start.
        assertTrue(new String(Files.readAllBytes(home.file("log/OZScheduler.log").toPath())).contains("ViewerType=Applet"));
        assertTrue(home.file("TempRepository").isDirectory() && home.file("SVGViewerRepository").isDirectory());
    }

    @Test
    public void minusKStopsASchedulerRunningOnThisMachine() throws Exception {
        int port = freePort();
        SchedulerHome home = new SchedulerHome("SchedulerPort", String.valueOf(port));
        // SchedulerHome's main takes the home folder path as its only argument.
        Process scheduler = java(new File(home.dir, "scheduler.txt"), "oz.scheduler.SchedulerHome", home.dir.getPath());
        String log = "";
        // The log is polled up to 100 times, 100 ms apart, until the daemon reports it listens, so
        // -k is not sent before the port is open.
        for (int i = 0; i < 100 && !log.contains("listens on port"); i++) {
            Thread.sleep(100);
            File file = home.file("log/OZScheduler.log");
            log = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        Process kill = java(new File(home.dir, "kill.txt"), "oz.scheduler.main.OZScheduler", "-k", String.valueOf(port));
        assertTrue(kill.waitFor(30, TimeUnit.SECONDS));
        assertTrue("the scheduler stops", scheduler.waitFor(30, TimeUnit.SECONDS));
        // A scheduler stopped through -k exits with code 1 and logs the forced termination.
        assertEquals(1, scheduler.exitValue());
        log = new String(Files.readAllBytes(home.file("log/OZScheduler.log").toPath()));
        assertTrue(log.contains("Scheduler server is forcibly terminated"));
    }

    @Test
    public void theIdleTimePlugInIsCreatedByNameAndRunsWhenNothingIsQueued() throws Exception {
        // IdleTime.Classname names the plug-in class to create; IdleTime.Overtime is set to 1.
        SchedulerHome home = new SchedulerHome("SchedulerPort", String.valueOf(freePort()), "IdleTime.Classname",
                Idle.class.getName(), "IdleTime.Overtime", "1");
        home.start();
        try {
            assertTrue(PropertiesManager.getOZSchedulerIdleTime() instanceof Idle);
            // Waits just over one second before waking the checker, with no task queued, so the
            // idle plug-in is expected to be called within ten seconds.
            Thread.sleep(1100);
            SchedulerHome.wakeChecker();
            assertTrue(idleRuns.await(10, TimeUnit.SECONDS));
        } finally {
            SchedulerHome.stop();
        }
    }
}
