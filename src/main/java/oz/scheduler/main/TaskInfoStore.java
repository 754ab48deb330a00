package oz.scheduler.main;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.group.TaskGroupInfo;
import oz.scheduler.task.ParsedTask;

/**
 * The scheduled tasks, by group: each entry is a Vector whose element 0 is the TaskGroupInfo and
 * whose other elements are the group's ParsedTasks.
 */
public class TaskInfoStore {
    private static final OZLog logger = OZLogManager.getLogger("TaskInfoStore");
    private static TaskInfoStore instance;
    private static final Vector entries = new Vector();

    public static synchronized TaskInfoStore getInstance() {
        if (instance == null)
            instance = new TaskInfoStore();
        return instance;
    }

    public static Vector getEntries() {
        return entries;
    }

    /** Loads every *.task file of the directory; a file that can't be read is logged and left out. */
    public void loadFrom(String dir) {
        File[] files = new File(dir).listFiles(new SuffixFilenameFilter("task"));
        if (files == null)
            return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            try {
                add(ParsedTask.load(file));
            } catch (SchedulerException e) {
                logger.error("[Task file : " + file + "] " + e.getMessage());
            }
        }
        logger.info(files.length + " task file(s) read from " + dir);
    }

    /** Puts the task into its group, making the group when it is new. */
    public void add(ParsedTask task) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                Vector group = (Vector) entries.elementAt(i);
                if (((TaskGroupInfo) group.elementAt(0)).getName().equals(task.getTaskGroupName())) {
                    group.add(task);
                    return;
                }
            }
            Vector group = new Vector();
            group.add(new TaskGroupInfo(task.getTaskGroupName()));
            group.add(task);
            entries.add(group);
        }
    }

    /** The task with the id, or null. */
    public ParsedTask find(String taskId) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                Vector group = (Vector) entries.elementAt(i);
                for (int j = 1; j < group.size(); j++)
                    if (((ParsedTask) group.elementAt(j)).taskId.equals(taskId))
                        return (ParsedTask) group.elementAt(j);
            }
        }
        return null;
    }

    /** Puts the task into another group, in the store and in its file; a group it empties is dropped. */
    public void move(ParsedTask task, String groupName) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--)
                if (((Vector) entries.elementAt(i)).remove(task) && ((Vector) entries.elementAt(i)).size() == 1)
                    entries.removeElementAt(i);
            task.exportMap.setProperty("task.group", groupName);
            task.save();
            add(task);
        }
    }
}
