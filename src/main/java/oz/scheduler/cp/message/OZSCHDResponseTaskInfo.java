package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.ArrayList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.ODIInfo;
import oz.scheduler.ScheduledTask;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.group.TaskGroupInfo;
import oz.scheduler.group.TaskGroupInfoList;

/**
 * 서버로 부터 ScheduledTask에 대한 응답</p>.
 */
public class OZSCHDResponseTaskInfo extends OZSCHDResponseAbstract implements
        IMessageConst {

    /**
     * OZSCHDResponseTaskInfo 클래스의 생성자</p>.
     * 메시지의 ClassName을 설정한다.
     */
    public OZSCHDResponseTaskInfo() {
        // Field initializers such as taskId = "" run before this body.
        setClassName("oz.scheduler.cp.message.OZSCHDResponseTaskInfo");
    }
    /** ScheduledTask Id */
    private String taskId = "";

    /** ScheduledTask의 리스트 */
    private ScheduledTask[] taskList;

    /** ODI 정보 리스트*/
    protected ODIInfo[] odiList;

    /** Request 타입*/
    private int type;

    /** 이전 .ozs 파일 이름 리스트 */
    private String[] oldOZSList;

	/** group 명 */
	protected String taskGroupName;

	/** old group 명 */
	protected String old_GroupName;

	/** new group 명 */
	protected String new_GroupName;

	/** task id 배열 */
	protected String[] taskIDList;

	/** 옮길 대상의 group 명 */
	protected String target_GroupName;

	private TaskGroupInfo taskGroupInfo;
	private TaskGroupInfoList taskGroupInfoList;

    /**
     * TaskId 설정
     *
     * @param taskId
     *            taskId
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** ScheduledTask Id를 반환 */
    public String getTaskId() {
        return taskId;
    }

    /** ScheduledTask 리스트를 반환 */
    public ScheduledTask[] getTaskList() {
        return taskList;
    }

    /**
     * TaskList 설정
     */
    public void setTaskList(ScheduledTask[] taskList) {
        this.taskList = taskList;
    }

    /** ODI List 반환 */
    public ODIInfo[] getODIList() {
        return odiList;
    }

    /**
     * ODIList 설정
     */
    public void setODIList(ODIInfo[] odiList) {
        this.odiList = odiList;
    }


    /** 요구타입을 반환 */
    public int getType() {
        return type;
    }

    /**
     * 요구타입 설정
     * */
    public void setType(int type) {
        this.type = type;
    }

    /** 이전 .ozs 파일 이름 반환 */
    public String[] getOldOZSList() {
        return oldOZSList;
    }

    /**
     * oldOZSList 설정
     */
    public void setOldOZSList(String[] oldOZSList) {
        this.oldOZSList = oldOZSList;
    }


	/**
	 * group 명 반환
	 * @return taskGroupName
	 */
	public String getTaskGroupName() {
		return taskGroupName;
	}

	/**
	 * taskGroupName 설정
	 * @param taskGroupName
	 */
	public void setTaskGroupName(String taskGroupName) {
		this.taskGroupName = taskGroupName;
	}

	/**
	 * old group명 반환
	 * @return old_GroupName
	 */
	public String getOldTaskGroupName() {
		return old_GroupName;
	}

	/**
	 * old_GroupName 설정
	 * @param old_GroupName
	 */
	public void setOldTaskGroupName(String old_GroupName) {
		this.old_GroupName = old_GroupName;
	}

	/**
	 * new group명 반환
	 * @return new_GroupName
	 */
	public String getNewTaskGroupName() {
		return new_GroupName;
	}

	/**
	 * new_GroupName 설정
	 * @param new_GroupName
	 */
	public void setNewTaskGroupName(String new_GroupName) {
		this.new_GroupName = new_GroupName;
	}

	/**
	 * task ID 배열 반환
	 * @return taskIDList
	 */
	public String[] getTaskIDList() {
		return taskIDList;
	}

	/**
	 * taskIDList 설정
	 * @param taskIDList
	 */
	public void setTaskIDList(String[] taskIDList) {
		this.taskIDList = taskIDList;
	}

	public void setTaskGroupInfo(TaskGroupInfo taskGroupInfo) {
		this.taskGroupInfo = taskGroupInfo;
	}

	public void setTaskGroupInfoList(TaskGroupInfoList taskGroupInfoList) {
		this.taskGroupInfoList = taskGroupInfoList;
	}

	public TaskGroupInfoList getTaskGroupInfoList() {
		return taskGroupInfoList;
	}

    /**
     * InputStream으로부터 읽어들이기</p>.
     * 메시지 타입에 따라 해당하는 데이터를 in을 통해 읽어들인다.
     *
     * @param in
     * 			Data를 읽어들일 InputStream
     * @param inSize
     * 			데이터 사이즈
     *
     */
    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);

        type = in.readInt();

        int taskListSize = 0;
        int odiListSize = 0;
        int oldOZSListSize = 0;

		int taskIDListSize = 0;

        // Type 41 has no branch here. write sends mode options for it, but read consumes only the
        // type.
        switch (type) {
        case 23:
            taskId = in.readString();
            break;
        case 24:
            taskListSize = in.readInt();
            // Types 24 and 94 share this format: a count, then tasks read with this message's
            // version. write must use the same version.
            taskList = readTaskList(in, taskListSize);
            break;
        case 38:
            odiListSize = in.readInt();
            // A negative count fails with IOException instead of yielding an empty list.
            checkListSize(odiListSize);
            ArrayList odis = new ArrayList();
            for(int i=0; i<odiListSize; i++) {
        		ODIInfo odi = new ODIInfo();
        		odi.serialize(in);
        		odis.add(odi);
        	}
            odiList = (ODIInfo[]) odis.toArray(new ODIInfo[odis.size()]);
            break;
        case 52:
        	oldOZSListSize = in.readInt();
        	oldOZSList = readStringList(in, oldOZSListSize);
        	break;

        case 91:
        	// Each read replaces the previous group object with a new one.
        	taskGroupInfo = new TaskGroupInfo();
        	taskGroupInfo.serialize(in);
        	break;
        case 92:
        	taskGroupInfoList = new TaskGroupInfoList();
        	taskGroupInfoList.serialize(in);
        	break;

		case 89:
		case 97:
			taskIDListSize = in.readInt();
			taskIDList = readStringList(in, taskIDListSize);
			// The target group follows the ID list; this order matches write.
			new_GroupName = in.readString();
			break;

        case 94:
            taskListSize = in.readInt();
            taskList = readTaskList(in, taskListSize);
            break;
		default:
			break;
		}

    }

    /**
     * OutputStream에 Data write</p>.
     * 메시지 타입에 따라 해당하는 데이터를 out에 기록한다.
     *
     * @param out
     *            Data를 기록할 OutputStream
     */
    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);

        out.writeInt(type);

		int cnt = 0;

        switch (type) {
        case 23:
            out.writeString(taskId);
            break;
        case 24:
            out.writeInt(taskList.length);
            for (int i = 0; i < taskList.length; i++) {
                // Tasks are serialized with the message version, so both ends must carry the same
                // version for the layout to match.
                taskList[i].write(out, this.getVersion());
            }
            break;
        case 38:
            out.writeInt(odiList.length);
            for(int i=0; i<odiList.length; i++) {
        		odiList[i].serialize(out);
        	}
            break;
        case 41:
        	this.writeModeOptions(out);
        	break;
        case 52:
        	out.writeInt(oldOZSList.length);
        	for(int i=0; i<oldOZSList.length; i++){
        		out.writeString(oldOZSList[i]);
        	}
        	break;
        case 91:
        	taskGroupInfo.serialize(out);
        	break;
        case 92:
        	taskGroupInfoList.serialize(out);
        	break;

		case 89:
        case 97:
		   // For types 89 and 97, taskIDList and the new group name must be set before write.
		   cnt = taskIDList.length;
		   out.writeInt(cnt);
		   for(int ii=0; ii<taskIDList.length; ii++){
			   out.writeString(taskIDList[ii]);
		   }
		   out.writeString(new_GroupName);
		   break;

        case 94:
            out.writeInt(taskList.length);
            for (int i = 0; i < taskList.length; i++) {
                taskList[i].write(out, this.getVersion());
            }
            break;
		default:
			break;
        }

    }

    /** 모드 옵션 이름과 선택 가능한 값 목록을 기록한다. */
    private void writeModeOptions(OZDataOutputStream out) throws IOException {

    	// Each row is an option name followed by its allowed values. The wire form is the row
    	// count (3), then for each row its length and its strings; the first row is written as 3,
    	// "fetch_mode", "batch", "concurrent".
    	String[][] s = new String[][]{
    			{ "fetch_mode"	, "batch", "concurrent"},
    			{"client_dm_type" , "memory", "normal" , "file"},
    			{"server_dm_type", "memory" , "file"},
    	};

    	out.writeInt(s.length);

    	for ( int i = 0 ; i < s.length ; i ++){
    		out.writeInt(s[i].length);
    		for (int j = 0 ;j<s[i].length ; j ++){
    		    out.writeString(s[i][j]);
    		}
    	}
    }

    /** 스트림에서 읽은 리스트 크기를 확인한다. */
    private static void checkListSize(int size) throws IOException {
    	// Zero is accepted and produces an empty array.
    	if (size < 0) {
    		throw new IOException("Invalid list size: " + size);
    	}
    }

    /** size 개의 ScheduledTask를 읽어들인다. */
    private ScheduledTask[] readTaskList(OZDataInputStream in, int size) throws IOException {
    	checkListSize(size);
    	ArrayList list = new ArrayList();
    	for (int i = 0; i < size; i++) {
    		ScheduledTask task = new ScheduledTask();
    		task.read(in, this.getVersion());
    		list.add(task);
    	}
    	// A typed array is passed so toArray returns ScheduledTask[] and the cast succeeds.
    	return (ScheduledTask[]) list.toArray(new ScheduledTask[list.size()]);
    }

    /** size 개의 문자열을 읽어들인다. */
    private static String[] readStringList(OZDataInputStream in, int size) throws IOException {
    	checkListSize(size);
    	ArrayList list = new ArrayList();
    	for (int i = 0; i < size; i++) {
    		list.add(in.readString());
    	}
    	return (String[]) list.toArray(new String[list.size()]);
    }
}
