/*
 * Holds one group name and moves it as a single string. Both directions are named serialize, and
 * the stream type picks the overload.
 */
package oz.scheduler.group;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A group of scheduled tasks (task.group of a task file).
 */
public class TaskGroupInfo {
    /**
     * Stays null after the no-argument constructor until serialize fills it from a stream.
     */
    private String name;

    public TaskGroupInfo() {
    }

    public TaskGroupInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void serialize(OZDataInputStream in) throws IOException {
        name = in.readString();
    }

    public void serialize(OZDataOutputStream out) throws IOException {
        out.writeString(name);
    }
}
