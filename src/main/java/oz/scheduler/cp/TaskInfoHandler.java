/*
 * Dispatches an OZSCHDRequestTaskInfo on its type: proposes a free task id, lists tasks or groups,
 * lists old .ozs files, fetches ODI lists from a report server, and moves tasks between groups. It
 * reads TaskInfoStore's shared entries vector, where each element is a group vector whose element
 * 0 is the TaskGroupInfo and the rest are ParsedTask objects. Walks over that structure hold the
 * entries lock; moves go through the store.
 */
package oz.scheduler.cp;

import java.io.File;
import java.util.Vector;

import oz.scheduler.ScheduledTask;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestTaskInfo;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseTaskInfo;
import oz.scheduler.group.TaskGroupInfo;
import oz.scheduler.group.TaskGroupInfoList;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.SuffixFilenameFilter;
import oz.scheduler.main.TaskInfoStore;
import oz.scheduler.task.ParsedTask;
import oz.scheduler.task.ServerConnection;

/**
 * Answers OZSCHDRequestTaskInfo from the task store.
 */
public class TaskInfoHandler implements OZHandlerManage.Handler {

    public OZSCHDResponseAbstract handle(OZSCHDRequestAbstract message) throws Exception {
        OZSCHDRequestTaskInfo request = (OZSCHDRequestTaskInfo) message;
        OZSCHDResponseTaskInfo response = new OZSCHDResponseTaskInfo();
        response.setType(request.getType());
        TaskInfoStore store = TaskInfoStore.getInstance();
        Vector entries = TaskInfoStore.getEntries();
        switch (request.getType()) {
        case 23:
            // Takes the lowest n for which neither a file taskN.task exists in the task info
            // folder nor the store knows that id; e.g. with task1 and task2 taken, the answer is
            // task3.
            int n = 1;
            while (new File(PropertiesManager.getTaskInfoDir(), "task" + n + ".task").exists() || store.find("task" + n + ".task") != null)
                n++;
            response.setTaskId("task" + n + ".task");
            break;
        case 24:
        case 94:
            Vector<ScheduledTask> tasks = new Vector<ScheduledTask>();
            // Locks entries while walking the groups, so code that synchronizes on the same vector
            // can't change it mid-walk.
            synchronized (entries) {
                for (int i = 0; i < entries.size(); i++) {
                    Vector group = (Vector) entries.elementAt(i);
                    // Type 94 keeps only the group whose name equals the request's group name;
                    // type 24 lists every group.
                    if (request.getType() == 94 && !((TaskGroupInfo) group.elementAt(0)).getName().equals(request.getTaskGroupName()))
                        continue;
                    // Starts at 1 to skip the group header at index 0.
                    for (int j = 1; j < group.size(); j++)
                        tasks.add(new ScheduledTask((ParsedTask) group.elementAt(j)));
                }
            }
            response.setTaskList(tasks.toArray(new ScheduledTask[tasks.size()]));
            break;
        case 38:
            response.setODIList(new ServerConnection(request.getServer()).getODIList(request.getReportFile(), request.getCategory()));
            break;
        case 52:
            String[] old = new File(PropertiesManager.getTaskInfoDir()).list(new SuffixFilenameFilter("ozs"));
            // File.list returns null when the folder can't be listed; that becomes an empty list.
            response.setOldOZSList(old == null ? new String[0] : old);
            break;
        case 91:
            response.setTaskGroupInfo(group(entries, request.getTaskGroupName()));
            break;
        case 92:
            TaskGroupInfoList list = new TaskGroupInfoList();
            synchronized (entries) {
                for (int i = 0; i < entries.size(); i++)
                    list.getGroups().add((TaskGroupInfo) ((Vector) entries.elementAt(i)).elementAt(0));
            }
            response.setTaskGroupInfoList(list);
            break;
        case 89:
        case 97:
            Vector<String> moved = new Vector<String>();
            if (request.getType() == 89) {
                // Type 89 checks every id before moving any, so an unknown id fails the request
                // with nothing moved.
                for (String id : request.getTaskIDList()) {
                    if (store.find(id) == null)
                        throw new Exception("No task '" + id + "'");
                    moved.add(id);
                }
            } else {
                // Called only for its exception: an unknown group name fails the request before
                // anything moves.
                group(entries, request.getTaskGroupName());
                synchronized (entries) {
                    for (int i = 0; i < entries.size(); i++) {
                        Vector group = (Vector) entries.elementAt(i);
                        if (((TaskGroupInfo) group.elementAt(0)).getName().equals(request.getTaskGroupName()))
                            for (int j = 1; j < group.size(); j++)
                                moved.add(((ParsedTask) group.elementAt(j)).taskId);
                    }
                }
            }
            // Ids are gathered first and moved after the entries lock is released, so move doesn't
            // run while this code holds that lock.
            for (String id : moved)
                store.move(store.find(id), request.getNewGroupName());
            response.setTaskIDList(moved.toArray(new String[moved.size()]));
            response.setNewTaskGroupName(request.getNewGroupName());
            break;
        case 41:
            // Type 41 answers with only its type set.
            break;
        default:
            throw new Exception("Unknown task info type " + request.getType());
        }
        return response;
    }

    /**
     * Returns the first group with exactly this name and throws when none matches, which callers
     * also use as an existence check.
     */
    private static TaskGroupInfo group(Vector entries, String name) throws Exception {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                TaskGroupInfo group = (TaskGroupInfo) ((Vector) entries.elementAt(i)).elementAt(0);
                if (group.getName().equals(name))
                    return group;
            }
        }
        throw new Exception("No task group '" + name + "'");
    }
}
