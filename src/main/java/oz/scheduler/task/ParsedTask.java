package oz.scheduler.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil;

/**
 * A task file and its schedule. The file is a properties file (see README, "Task files"); the
 * scheduler keeps the task's status in it under the status.* keys.
 */
public class ParsedTask {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String[] DAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
    private static boolean statusReloadRequired = false;

    /** The task file's name, e.g. "daily.task". */
    public String taskId;
    /** The task file's path. */
    public String fileName;
    public ServerInfo serverInfo = new ServerInfo();
    /** All keys of the task file. */
    public SortProperties exportMap;
    /** 'W' waiting, 'R' queued or running. */
    private char state = 'W';
    private Date lastRun;

    protected ParsedTask() {
    }

    /** Reads the task file. */
    public static ParsedTask load(File file) throws SchedulerException {
        SortProperties props = new SortProperties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new SchedulerException(20501001, "Can't read task file '" + file + "': " + e.getMessage());
        }
        String type = props.getProperty("task.type", "export");
        ParsedTask task;
        if ("aviewer".equalsIgnoreCase(type))
            task = new AViewerTask();
        else if ("pdf".equalsIgnoreCase(type))
            task = new PdfTask();
        else
            task = new ExportTask();
        task.taskId = file.getName();
        task.fileName = file.getPath();
        task.setProperties(props);
        return task;
    }

    /** Takes the settings of the task from its properties. */
    public void setProperties(SortProperties props) throws SchedulerException {
        exportMap = props;
        serverInfo.setIsDaemon(StringUtil.toBoolean(props.getProperty("server.daemon", "true")));
        serverInfo.setIP(props.getProperty("server.ip", "127.0.0.1"));
        serverInfo.setPortNo(StringUtil.toIntOrDefault(props.getProperty("server.port"), 8003));
        serverInfo.setURL(props.getProperty("server.url", ""));
        serverInfo.setID(props.getProperty("server.id", ""));
        serverInfo.setPWD(props.getProperty("server.password", ""));
        lastRun = parseDate(props.getProperty("status.lastrun"));
        if (parseDate(props.getProperty("schedule.start")) == null)
            throw new SchedulerException(20501002, "[" + taskId + "] schedule.start is missing or not " + DATE_FORMAT);
    }

    public String getTaskName() {
        return exportMap.getProperty("task.name", taskId);
    }

    public String getTaskGroupName() {
        return exportMap.getProperty("task.group", "Default");
    }

    public String getSchedulingType() {
        return exportMap.getProperty("schedule.type", "once");
    }

    public synchronized void setState(char state) {
        this.state = state;
    }

    public synchronized char getState() {
        return state;
    }

    /**
     * 1 when the task is due, a negative number when it has no run left, 0 otherwise. A run that
     * falls on a holiday (schedule.holiday=true while TaskHoliday=true) is passed over.
     */
    public synchronized int checkStatus() {
        if (state == 'R')
            return 0;
        Date next = nextRun();
        if (next == null)
            return -1;
        if (next.after(new Date()))
            return 0;
        if (PropertiesManager.isTaskHoliday() && StringUtil.toBoolean(exportMap.getProperty("schedule.holiday"))
                && TaskHolidayLoader.isHoliday(next, exportMap.getProperty("schedule.holidaygroup"))) {
            recordRun(next);
            return 0;
        }
        return 1;
    }

    /** The first run after the last one, or null when the schedule has ended. */
    Date nextRun() {
        Date start = parseDate(exportMap.getProperty("schedule.start"));
        Date end = parseDate(exportMap.getProperty("schedule.end"));
        String type = getSchedulingType().toLowerCase();
        Calendar next = Calendar.getInstance();
        next.setTime(start);
        if (lastRun != null) {
            if ("once".equals(type))
                return null;
            while (!next.getTime().after(lastRun))
                advance(next, type);
        }
        if (!"once".equals(type) && !"interval".equals(type)) {
            for (int i = 0; i < 400 && !matchesDay(next, type); i++)
                next.add(Calendar.DATE, 1);
        }
        return end != null && next.getTime().after(end) ? null : next.getTime();
    }

    private void advance(Calendar time, String type) {
        if ("interval".equals(type))
            time.add(Calendar.MINUTE, Math.max(1, StringUtil.toIntOrDefault(exportMap.getProperty("schedule.interval"), 60)));
        else
            time.add(Calendar.DATE, 1);
    }

    private boolean matchesDay(Calendar time, String type) {
        if ("weekly".equals(type))
            return exportMap.getProperty("schedule.days", "").toUpperCase().indexOf(DAYS[time.get(Calendar.DAY_OF_WEEK) - 1]) >= 0;
        if ("monthly".equals(type))
            return time.get(Calendar.DAY_OF_MONTH) == StringUtil.toIntOrDefault(exportMap.getProperty("schedule.day"), 1);
        return true;
    }

    /** Notes that a run was done (or passed over) at time and keeps it in the file. */
    private synchronized void recordRun(Date time) {
        lastRun = time;
        exportMap.setProperty("status.lastrun", new SimpleDateFormat(DATE_FORMAT).format(time));
        save();
        statusReloadRequired = true;
    }

    /** Writes the task's keys back to its file. */
    public synchronized void save() {
        Properties file = new Properties();
        Vector keys = exportMap.propertyNames();
        for (int i = 0; i < keys.size(); i++)
            file.setProperty((String) keys.elementAt(i), exportMap.getProperty((String) keys.elementAt(i)));
        try (OutputStream out = new FileOutputStream(fileName)) {
            file.store(out, "task " + taskId);
        } catch (IOException e) {
            throw new IllegalStateException("Can't write task file '" + fileName + "'", e);
        }
    }

    /** Ends a run: it is recorded as done now, so the next run is the first one after now, and the task waits again. */
    public synchronized void finishRun() {
        recordRun(new Date());
        state = 'W';
    }

    /** True once after any task's status changed, so the checker reloads the statuses. */
    public static synchronized boolean isStatusReloadRequired() {
        boolean required = statusReloadRequired;
        statusReloadRequired = false;
        return required;
    }

    /** Takes the status kept in the task file again. */
    public synchronized void reloadStatus() {
        SortProperties props = new SortProperties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
            lastRun = parseDate(props.getProperty("status.lastrun"));
        } catch (IOException e) {
            // the file is gone: the status in memory stays
        }
    }

    public boolean deleteTaskInfoFile() {
        return new File(fileName).delete();
    }

    static Date parseDate(String text) {
        if (StringUtil.isEmpty(text))
            return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
