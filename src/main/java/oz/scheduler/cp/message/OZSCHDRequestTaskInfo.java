package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.ServerInfo;

/**
 * Asks about the scheduled tasks; answered by OZSCHDResponseTaskInfo of the same type:
 * 23 a free task id, 24 all tasks, 94 the tasks of taskGroupName, 38 the data sources of a
 * report on a report server, 41 the mode options, 52 the old (.ozs) task files, 91 the group
 * taskGroupName, 92 all groups, 89 moves the tasks of taskIDList into newGroupName, 97 moves all
 * tasks of taskGroupName into newGroupName.
 */
public class OZSCHDRequestTaskInfo extends OZSCHDRequestAbstract {
    private int type;
    private String taskGroupName;
    private String newGroupName;
    private String[] taskIDList = new String[0];
    private ServerInfo server = new ServerInfo();
    private String category;
    private String reportFile;

    public OZSCHDRequestTaskInfo() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestTaskInfo");
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getTaskGroupName() { return taskGroupName; }
    public void setTaskGroupName(String taskGroupName) { this.taskGroupName = taskGroupName; }
    public String getNewGroupName() { return newGroupName; }
    public void setNewGroupName(String newGroupName) { this.newGroupName = newGroupName; }
    public String[] getTaskIDList() { return taskIDList; }
    public void setTaskIDList(String[] taskIDList) { this.taskIDList = taskIDList; }
    public ServerInfo getServer() { return server; }
    public void setServer(ServerInfo server) { this.server = server; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getReportFile() { return reportFile; }
    public void setReportFile(String reportFile) { this.reportFile = reportFile; }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        type = in.readInt();
        taskGroupName = in.readString();
        newGroupName = in.readString();
        taskIDList = new String[in.readInt()];
        for (int i = 0; i < taskIDList.length; i++)
            taskIDList[i] = in.readString();
        server.read(in);
        category = in.readString();
        reportFile = in.readString();
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(type);
        out.writeString(taskGroupName);
        out.writeString(newGroupName);
        out.writeInt(taskIDList.length);
        for (String id : taskIDList)
            out.writeString(id);
        server.write(out);
        out.writeString(category);
        out.writeString(reportFile);
    }
}
