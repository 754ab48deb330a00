/*
 * Runs tasks through the scheduler on a home started once for the class with a user defined
 * extract hook and a user defined logger. Some tests add task files to TaskInfoStore and poll
 * until the scheduler's own threads produce the repository file and result log line. Others call
 * ReportExportTask directly to check export, print, option passing, the hook's bytes and failure
 * reporting. The hook and logger write into static lists that the assertions read. The task helper
 * supplies common lines, and tests append or filter their own.
 */
package oz.scheduler.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.scheduler.DirectPrintResult;
import oz.scheduler.SchedulerHome;
import oz.scheduler.task.ParsedTask;
import oz.scheduler.task.ScheduledTask;
import oz.scheduler.ude.OZSchedulerUDEException;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.scheduler.udl.OZSchedulerUserDefinedLoggerOZLog;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;

/** Tasks run by the scheduler's own threads, on a home loaded behind the licence check. */
public class TaskRunTest {
    /**
     * Each hook call adds its kind, its param and the key set of the exported bytes, such as
     * "success p1 [hooked.xls]".
     */
    static final List<String> hookCalls = new CopyOnWriteArrayList<String>();
    /**
     * Every target the user defined logger is handed, in arrival order; the first test searches it
     * for the end mark of its run.
     */
    static final List<OZSchedulerUDLTarget> traced = new CopyOnWriteArrayList<OZSchedulerUDLTarget>();
    private static SchedulerHome home;

    /** A user defined extract hook. */
    public static class Hook implements OZSchedulerUserDefinedPostTaskExecuteOZLog {
        public boolean postTaskExecuteSuccess(String param, SortProperties map, OZUDEPostTarget target, OZLog log) {
            hookCalls.add("success " + param + " " + target.getByteArray().keySet());
            return true;
        }

        public void postTaskExecuteFail(String param, SortProperties map, OZUDEPostTarget target, OZLog log) throws OZSchedulerUDEException {
            hookCalls.add("fail " + param);
        }
    }

    /** A user defined logger. */
    public static class Trace implements OZSchedulerUserDefinedLoggerOZLog {
        public void init(OZLog log) {
        }

        public void traceLog(OZSchedulerUDLTarget target, OZLog log) {
            // The report files of each execute target are read while tracing, so that accessor is
            // exercised during real runs.
            if (target instanceof OZExecuteTarget)
                ((OZExecuteTarget) target).getReportFiles();
            traced.add(target);
        }

        public void release(OZLog log) {
        }
    }

    @BeforeClass
    public static void startScheduler() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Registers Hook under the name hook, which tasks select with ude.name=hook, and turns on
        // Trace as the user defined logger.
        home = new SchedulerHome("SchedulerPort", String.valueOf(port), "OZ_UDE.hook.classname", Hook.class.getName(),
                "log:OZ_UDL.Active", "true", "log:OZ_UDL.Class", Trace.class.getName());
        home.start();
    }

    @AfterClass
    public static void stopScheduler() throws Exception {
        SchedulerHome.stop();
    }

    /**
     * Builds a once-only task whose start lies in the past, so it is due at once, naming the
     * report both by category and file and by viewer report name.
     */
    private static String[] task(String type, String... more) {
        Vector<String> lines = new Vector<String>();
        lines.add("task.type=" + type);
        lines.add("schedule.type=once");
        lines.add("schedule.start=2020-01-01 00:00");
        lines.add("report.category=/sales");
        lines.add("report.file=daily.ozr");
        lines.add("viewer.connection.reportname=/sales/daily.ozr");
        // This argument is printed into the exported PDF, where the first test looks for
        // month=2027-01.
        lines.add("viewer.connection.args1=month=2027-01");
        for (String line : more)
            lines.add(line);
        return lines.toArray(new String[0]);
    }

    /**
     * Polls up to 200 times, 100 ms apart, waking the checker each time so due tasks are picked up
     * without waiting for its own period.
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            SchedulerHome.wakeChecker();
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String resultLog() {
        try {
            return new String(Files.readAllBytes(home.file("log/OZSchedulerResult.log").toPath()));
        } catch (java.io.IOException e) {
            // A missing result log reads as empty, so polling callers simply keep waiting.
            return "";
        }
    }

    @Test
    public void aDueTaskIsExportedIntoTheRepositoryOnceAndThenDeleted() throws Exception {
        File taskFile = home.task("daily.task", task("export", "export.items=pdf", "export.pdf.filename=daily.pdf"));
        // Adding the task to TaskInfoStore hands it to the scheduler's own threads instead of
        // running it here.
        oz.scheduler.main.TaskInfoStore.getInstance().add(ParsedTask.load(taskFile));
        File pdf = home.file("Repository/pdf/daily.pdf");
        waitFor("the export is in the repository", pdf::exists);
        // ISO-8859-1 maps each byte to one character, so binary PDF content can be searched as
        // text.
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("report=/sales/daily.ozr") && text.contains("month=2027-01"));
        // A once-only task has no run left after its run, so its task file is removed.
        waitFor("a task with no run left is deleted", () -> !taskFile.exists());
        assertTrue(pdf.delete());
        // The PDF was deleted, so if it does not come back within half a second the task did not
        // run again.
        Thread.sleep(500);
        assertFalse("it ran once", pdf.exists());
        boolean ended = false;
        // Looks for an end target of daily.task whose mark type is END and whose success string is
        // "true".
        for (OZSchedulerUDLTarget target : traced)
            ended |= target instanceof OZEndTarget && "daily.task".equals(((OZEndTarget) target).getTaskID())
                    && "END".equals(((OZEndTarget) target).getMarkType()) && "true".equals(((OZEndTarget) target).isSuccessfulString());
        assertTrue("the user defined logger saw the end of the run", ended);
        String result = resultLog();
        assertTrue(result.contains("[daily.task] Succeeded"));
    }

    @Test
    public void aPdfTaskGetsTheDataSourcesOfItsReportFromTheReportServer() throws Exception {
        // The served report carries odi.odinames naming two data sources, orders and stock, that
        // the PDF run must pass to the engine.
        oz.server.TcpServer server = oz.framework.repositoryex.BuiltInRepository.serveReport("pdfreports", "sales", "daily.ozr",
                "odi.odinames=orders,stock\n");
        try {
            int port = oz.server.PathProperties.getInstance().getPortNo();
            // the report is named by report.category and report.file alone
            File taskFile = home.task("odi.task", java.util.Arrays.stream(task("pdf", "export.items=pdf", "export.pdf.filename=odi.pdf", "retry.count=1",
                    "server.port=" + port, "server.id=admin", "server.password=secret", "report.param.orders.month=2027-02",
                    "report.param.[FORM].region=east")).filter(line -> !line.startsWith("viewer.connection.reportname")).toArray(String[]::new));
            oz.scheduler.main.TaskInfoStore.getInstance().add(ParsedTask.load(taskFile));
            File pdf = home.file("Repository/pdf/odi.pdf");
            waitFor("the PDF is in the repository", pdf::exists);
            String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
            // the engine prints the values of the run's parameters: the form's, then each data source's
            // arguments and count (orders: month, 1; stock: 0), then the data source names
            assertTrue(text, text.contains("(report=/sales/daily.ozr) '\n(region=east) '\n(month=2027-02) '\n(1) '\n(0) '\n(orders,stock) '"));
            waitFor("the result names the PDF", () -> resultLog().contains("[odi.task] Succeeded : files " + pdf.getPath()));
        } finally {
            // Whatever the outcome, the report server is restarted and the built-in repository
            // closed before other tests run.
            server.restart();
            oz.framework.repositoryex.BuiltInRepository.close();
        }
    }

    @Test
    public void exportItemOptionsReachTheEngine() throws Exception {
        // The same option check is made for both export and aviewer task types.
        for (String type : new String[] { "export", "aviewer" }) {
            ReportExportTask run = new ReportExportTask((ScheduledTask) ParsedTask.load(home.task(type + "opt.task",
                    task(type, "export.items=pdf", "export.pdf.option.pdf.fontembedding=true"))));
            assertTrue(run.directExport(true).isSuccessful);
            // Each export option reaches the engine as key=value followed by the ^OZSEP^ separator
            // in the viewer parameter string.
            assertTrue(type, run.getViewerParamString().contains("pdf.fontembedding=true^OZSEP^"));
        }
    }

    @Test
    public void aTaskNamedByItsViewerReportNameAloneRunsUnderTheLogger() throws Exception {
        // This task has no task.type, category or file lines; only the viewer report name
        // identifies the report.
        ScheduledTask task = (ScheduledTask) ParsedTask.load(home.task("named.task", "schedule.start=2020-01-01 00:00",
                "viewer.connection.reportname=/sales/daily.ozr", "export.items=pdf"));
        assertTrue(new ReportExportTask(task).directExport(true).isSuccessful);
    }

    @Test
    public void theExtractHookGetsTheExportedBytes() throws Exception {
        ScheduledTask task = (ScheduledTask) ParsedTask.load(home.task("hooked.task",
                task("export", "export.items=xls", "ude.name=hook", "ude.param=p1")));
        // The hook runs after the export, which still writes the file into the repository as well.
        assertTrue(new ReportExportTask(task).directExport(true).exportFileList.endsWith("hooked.xls"));
        assertEquals("[success p1 [hooked.xls]]", hookCalls.toString());
        assertTrue("the files are in the repository too", home.file("Repository/xls/hooked.xls").exists());

        SortProperties settings = PropertiesManager.getProperties();
        // With unique names on, a second export of hooked.xls finds the first run's file and
        // becomes hooked(1).xls, which is the key checked below.
        settings.setProperty("RepositoryUniqueFileName", "true");
        PropertiesManager.setProperties(settings);
        try {
            // with a live connection the exported bytes are read back from the repository
            ScheduledTask live = (ScheduledTask) ParsedTask.load(home.task("hooked.task",
                    task("export", "export.items=xls", "live.connect=true")));
            assertEquals("the bytes of this run's file", "[hooked(1).xls]", new ReportExportTask(live).directExportToByteArray(true).keySet().toString());
        } finally {
            settings.setProperty("RepositoryUniqueFileName", "false");
            // The setting is switched back off in finally so later tests keep plain file names.
            PropertiesManager.setProperties(settings);
        }
    }

    @Test
    public void anAViewerTaskSavesItsFilesThroughTheConverter() throws Exception {
        ScheduledTask task = (ScheduledTask) ParsedTask.load(home.task("aview.task",
                task("aviewer", "export.items=pdf", "viewer.aviewer.dpi=300")));
        assertTrue(new ReportExportTask(task).directExport(true).isSuccessful);
        assertTrue(home.file("Repository/pdf/aview.pdf").exists());
    }

    @Test
    public void aPrintReportsPrinterCopiesAndPages() throws Exception {
        ScheduledTask task = (ScheduledTask) ParsedTask.load(home.task("print.task", task("print",
                "viewer.print.printername=Office", "viewer.print.copies=2", "viewer.child1.connection.reportname=/sales/part.ozr")));
        // executePrint reports the printer name and copies taken from the task, along with the
        // page count of the print run.
        DirectPrintResult result = new ReportExportTask(task).executePrint();
        assertTrue(result.isSuccessful);
        assertEquals("Office", result.printerName);
        assertEquals(2, result.pageCopy);
        assertEquals(2, result.pageCount);
    }

    @Test
    public void aFailedRunIsReportedWithItsStep() throws Exception {
        // No report name is given in any form, so the export step must fail with that reason.
        File taskFile = home.task("broken.task", "task.type=export", "schedule.type=once",
                "schedule.start=2020-01-01 00:00", "export.items=pdf");
        ParsedTask task = ParsedTask.load(taskFile);
        assertEquals(1, task.checkStatus());
        // Running the thread body directly makes the result log complete before it is read.
        new TaskExecuteThread(task).run();
        String result = resultLog();
        assertTrue(result.contains("Fail Step    : Creating Export files."));
        assertTrue(result.contains("connection.reportname is not given"));
        // Even a failed run records its last run time in the task's export map.
        assertNotNull(task.exportMap.getProperty("status.lastrun"));
    }
}
