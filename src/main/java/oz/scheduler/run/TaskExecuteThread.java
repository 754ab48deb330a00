/*
 * Runs one ParsedTask on its own thread. It checks that the task is initialized, makes a PDF or
 * prints or exports it, mails the result, and writes a line to the result log. TaskReportBuilder
 * is advanced before each phase, so on failure its status and report show how far the run got. Any
 * Throwable is logged and, when enabled, mailed to the sender. The finally block always calls
 * finishRun and, if the task file is gone, removes the task from every group in the Vector passed
 * to setTaskGroups. The result log is built once and shared by all threads.
 */
package oz.scheduler.run;

import com.forcs.log4oz.ICategory;
import com.forcs.log4oz.IDailyRollingFileAppender;
import com.forcs.log4oz.IRollingFileAppender;
import com.forcs.log4oz.OZAppenderSuper;
import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.svgviewer.StatusMailer;
import oz.scheduler.task.AViewerTask;
import oz.scheduler.task.ExportItem;
import oz.scheduler.task.ExportTask;
import oz.scheduler.task.ParsedTask;
import oz.scheduler.task.PdfTask;
import oz.scheduler.task.ScheduledTask;
import oz.util.StringUtil;

/**
 * Runs one due task: its report is exported or printed, the result is mailed (mail.to), and the
 * outcome goes to the result log. A failure is reported there and, with ErrorNotifyToSender, by
 * mail to the task's sender (task.sender).
 */
public class TaskExecuteThread extends Thread {
    private static final OZLog logger = OZLogManager.getLogger("TaskExecute");
    /**
     * Created lazily by result() under the class lock and reused by every later run.
     */
    private static OZLog resultLog;
    /**
     * Stays null until setTaskGroups is called; while null, the removal in the finally block is
     * skipped.
     */
    private static Vector taskGroups;
    private final ParsedTask task;

    public TaskExecuteThread(ParsedTask task) {
        // Putting the task id in the thread name ties log lines to their task.
        super("Task : " + task.taskId);
        this.task = task;
    }

    /** The groups of the store, so a task whose file is gone can be taken out after its run. */
    public static void setTaskGroups(Vector groups) {
        taskGroups = groups;
    }

    public void run() {
        TaskReportBuilder report = new TaskReportBuilder();
        try {
            // Step one covers the cast and the initialized check, step two the export or print,
            // and step three the mail.
            report.advanceStep();
            // A ParsedTask that is not a ScheduledTask fails this cast. The ClassCastException is
            // caught below and reported like any other failure.
            ScheduledTask scheduled = (ScheduledTask) task;
            if (!scheduled.initialized)
                throw new SchedulerException("[" + task.taskId + "] the task is not initialized.");
            report.advanceStep();
            ReportExportTask runner = new ReportExportTask(scheduled);
            DirectExportResult result;
            if (scheduled instanceof PdfTask) {
                result = new DirectExportResult();
                result.isSuccessful = runner.makePdf((PdfTask) scheduled, scheduled.exportMap, scheduled.exportMap);
                if (!result.isSuccessful)
                    throw new SchedulerException("[" + task.taskId + "] the PDF is not made.");
                ExportItem pdf = new ExportItem();
                pdf.init("pdf", "pdf");
                // indexOf compares with equals, so the probe must equal the task's pdf item. If
                // none matches, indexOf gives -1, get throws, and the run fails through the catch
                // below.
                pdf = (ExportItem) ((PdfTask) scheduled).exportItems.get(((PdfTask) scheduled).exportItems.indexOf(pdf));
                // The PDF path goes into exportFileList, so mailing and describe treat it like an
                // export's file list.
                result.exportFileList = new File(new File(PropertiesManager.getRepositoryRootDir(), "pdf"), pdf.fileName).getPath();
            } else if (scheduled instanceof ExportTask && !(scheduled instanceof AViewerTask) && ((ExportTask) scheduled).isPrint()) {
                result = runner.executePrint();
            } else {
                result = runner.directExport(true);
            }
            report.advanceStep();
            mailResult(scheduled, result);
            // Completes the steps before the success line so describeStatus reports a finished
            // run.
            report.completeAllSteps();
            result().info("[" + task.taskId + "] " + report.describeStatus() + " : " + describe(result));
        } catch (Throwable e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            String text = report.buildReport(task, String.valueOf(e.getMessage()));
            result().error("[" + task.taskId + "] " + text);
            logger.error("[" + task.taskId + "] " + report.describeStatus(), e);
            String sender = task.exportMap.getProperty("task.sender");
            // The notice goes out only when error notification is on and task.sender is not empty.
            if (PropertiesManager.isErrorNotify() && !StringUtil.isEmpty(sender)) {
                StatusMailer.Mail mail = new StatusMailer.Mail();
                mail.to = sender;
                mail.subject = "[" + task.getTaskName() + "] " + report.describeStatus();
                mail.body = text;
                // The send's result is not checked here, so a failed notice does not raise a new
                // error.
                StatusMailer.send(logger, mail);
            }
        } finally {
            // Runs after success and after failure alike.
            task.finishRun();
            // If the task file was deleted while the task ran, the task is removed from every
            // group, under the lock of the shared groups Vector.
            if (!new File(task.fileName).exists() && taskGroups != null) {
                synchronized (taskGroups) {
                    for (int i = 0; i < taskGroups.size(); i++)
                        ((Vector) taskGroups.elementAt(i)).remove(task);
                }
            }
        }
    }

    /** Mails the result to mail.to: exported files attached (mail.attach=true) or listed. */
    private void mailResult(ScheduledTask scheduled, DirectExportResult result) throws SchedulerException {
        String to = scheduled.exportMap.getProperty("mail.to");
        // A task without mail.to sends no mail, and the run still counts as successful.
        if (StringUtil.isEmpty(to))
            return;
        StatusMailer.Mail mail = new StatusMailer.Mail();
        mail.to = to;
        mail.cc = scheduled.exportMap.getProperty("mail.cc");
        // The subject falls back to the task name and the body to empty text.
        mail.subject = scheduled.exportMap.getProperty("mail.subject", scheduled.getTaskName());
        StringBuffer body = new StringBuffer(scheduled.exportMap.getProperty("mail.body", ""));
        // exportFileList separates paths with "|". For example, "a.pdf|b.xls" gives two files,
        // which are attached or listed as "files a.pdf,b.xls".
        String[] files = StringUtil.splitToStrings(result.exportFileList, "|");
        if (StringUtil.toBoolean(scheduled.exportMap.getProperty("mail.attach"))) {
            mail.attachments = new File[files.length];
            for (int i = 0; i < files.length; i++)
                mail.attachments[i] = new File(files[i]);
        } else {
            body.append("\n\n").append(describe(result));
        }
        mail.body = body.toString();
        // A failed send fails the run only when the retry count is 0; with retries configured,
        // this method does not throw.
        if (!StatusMailer.send(logger, mail) && PropertiesManager.getMailSendRetryCount() == 0)
            throw new SchedulerException("Mail to " + to + " could not be sent.");
    }

    private static String describe(DirectExportResult result) {
        // A print result reports the printer, copies and pages instead of files.
        if (result instanceof DirectPrintResult) {
            DirectPrintResult print = (DirectPrintResult) result;
            return "printer " + print.printerName + ", copies " + print.pageCopy + ", pages " + print.pageCount;
        }
        // Turns the "|" separators into commas for the log and mail text.
        return "files " + result.exportFileList.replace('|', ',');
    }

    /** The result log: ResultLog.* of the log configuration, beside the scheduler's log file. */
    private static synchronized OZLog result() {
        if (resultLog == null) {
            resultLog = OZLogManager.getLogger("ResultLog");
            String logFile = PropertiesManager.getLogAppenderFileName();
            // The log goes in the directory of the scheduler's log file, or in the working
            // directory when none is set. For example, "logs/sched.log" gives
            // "logs/OZSchedulerResult.log".
            File file = new File(logFile == null ? "." : new File(logFile).getAbsoluteFile().getParent(), "OZSchedulerResult.log");
            OZAppenderSuper appender;
            // The match is case-insensitive; any other type rolls by size with a backup count. The
            // daily pattern is prefixed with a quoted dot, so rolled names are the file name, a
            // dot, and then the date.
            if ("DailyRollingFile".equalsIgnoreCase(PropertiesManager.getResultAppenderType())) {
                appender = new com.forcs.log4oz.OZDailyRollingFileAppender();
                ((IDailyRollingFileAppender) appender).setFile(file.getPath());
                ((IDailyRollingFileAppender) appender).setDatePattern("'.'" + PropertiesManager.getResultDatePattern());
            } else {
                appender = new com.forcs.log4oz.OZRollingFileAppender();
                ((IRollingFileAppender) appender).setFile(file.getPath());
                ((IRollingFileAppender) appender).setMaxFileSize(String.valueOf(PropertiesManager.getMaxResultFileSize()));
                ((IRollingFileAppender) appender).setMaxBackupIndex(PropertiesManager.getMaxResultBackupIndex());
            }
            appender.setName("ResultLog");
            appender.setLayout("%d{ISO8601} %-5p %m%n");
            // Activates after all options are set. The appender then replaces any others on this
            // logger, and additivity is turned off so result lines go only to this file.
            appender.activateOptions();
            ((ICategory) resultLog).removeAllAppenders();
            ((ICategory) resultLog).addAppender(appender);
            ((OZCategory) resultLog).setAdditivity(false);
        }
        return resultLog;
    }
}
