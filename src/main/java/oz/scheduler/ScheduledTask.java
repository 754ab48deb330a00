package oz.scheduler;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.task.ParsedTask;

/**
 * A scheduled task as administration replies carry it: its id, names, report, schedule and
 * status, as strings.
 */
public class ScheduledTask {
    private static final String[] KEYS = { "task.name", "task.group", "task.type", "report.category", "report.file",
            "schedule.type", "schedule.start", "schedule.end", "status.lastrun" };
    public String taskId;
    /** The values of KEYS, in that order. */
    public String[] values = new String[KEYS.length];
    /** 'W' waiting, 'R' queued or running. */
    public char state;

    public ScheduledTask() {
    }

    public ScheduledTask(ParsedTask task) {
        taskId = task.taskId;
        for (int i = 0; i < KEYS.length; i++)
            values[i] = task.exportMap.getProperty(KEYS[i], "");
        state = task.getState();
    }

    /** The version is the protocol version of the message; this layout is the same for all. */
    public void read(OZDataInputStream in, String version) throws IOException {
        taskId = in.readString();
        for (int i = 0; i < KEYS.length; i++)
            values[i] = in.readString();
        state = in.readChar();
    }

    public void write(OZDataOutputStream out, String version) throws IOException {
        out.writeString(taskId);
        for (int i = 0; i < KEYS.length; i++)
            out.writeString(values[i]);
        out.writeChar(state);
    }
}
