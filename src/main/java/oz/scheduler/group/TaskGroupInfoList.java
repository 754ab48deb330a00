/*
 * Moves a Vector of TaskGroupInfo as a count followed by each group's name, and reads it back the
 * same way.
 */
package oz.scheduler.group;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * The task groups of the scheduler.
 */
public class TaskGroupInfoList {
    private Vector<TaskGroupInfo> groups = new Vector<TaskGroupInfo>();

    public Vector<TaskGroupInfo> getGroups() {
        return groups;
    }

    public void serialize(OZDataInputStream in) throws IOException {
        int count = in.readInt();
        // Reading builds a new Vector instead of appending. A Vector taken earlier from getGroups
        // keeps its old contents, and a second read leaves only that read's groups.
        groups = new Vector<TaskGroupInfo>();
        for (int i = 0; i < count; i++) {
            TaskGroupInfo group = new TaskGroupInfo();
            group.serialize(in);
            groups.add(group);
        }
    }

    public void serialize(OZDataOutputStream out) throws IOException {
        out.writeInt(groups.size());
        for (TaskGroupInfo group : groups)
            group.serialize(out);
    }
}
