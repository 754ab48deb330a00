package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Iterator;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;

/**
 * HolidayTask 정보를 대한 응답</p>.
 * HolidayTask 정보를 가져오는 메시지를 클라이언트쪽으로 응답한다.
 */
public class OZSCHDResponseTaskHoliday extends OZSCHDResponseAbstract implements IMessageConst {

	/** 서버에서 넘어온 HolidayTask정보리스트 */
	private OZMap taskHolidayInfoList;

	/** 서버에서 넘어온 Group타입의 HolidayTask정보리스트 */
	private OZMap taskHolidayGroupInfoList;

	private int type;

	/**
	 * 생성자</p>.
	 * 메시지의 ClassName을 설정한다.
	 */
	public OZSCHDResponseTaskHoliday() {
		setClassName("oz.scheduler.cp.message.OZSCHDResponseTaskHoliday");
	}

	/**
	 * 								값을 얻기</p>.
	 * HolidayTask 리스트를 반환
	 * @return OZMap HolidayTask 객체
	 */
	public OZMap getTaskHolidayInfoList() {
		return taskHolidayInfoList;
	}

	/**
	 * 								값 설정</p>.
	 * HolidayTask 리스트값을 설정
	 * @param taskHolidayInfoList HolidayTask 객체
	 */
	public void setTaskHolidayInfoList(OZMap taskHolidayInfoList) {
		this.taskHolidayInfoList = taskHolidayInfoList;
	}

	/**
	 * 		 Group HolidayTask 리스트를 반환</p>.
	 * Group HolidayTask 리스트를 반환
	 * @return OZMap  Group HolidayTask 객체
	 */
	public OZMap getTaskHolidayGroupInfoList() {
		return taskHolidayGroupInfoList;
	}

	/**
	 * 								값 설정</p>.
	 * Group HolidayTask 리스트값을 설정
	 * @param taskHolidayGroupInfoList  Group HolidayTask 객체
	 */
	public void setTaskHolidayGroupInfoList(OZMap taskHolidayGroupInfoList) {
		this.taskHolidayGroupInfoList = taskHolidayGroupInfoList;
	}

	/**
	 * 								값을 얻기</p>.
	 */
	public int getType() {
		return type;
	}

	/**
	 * 								값 설정</p>.
	 * @param type 전송받은 작업의 타입을 설정
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 				Inputstream으로부터 읽어들이기</p>.
	 * 				type을 읽고 메시지 작업구분에따라 리스트의 수와 리스트객체정보를 읽어들임
	 */
	public void read(OZDataInputStream in, int inSize) throws IOException {
		super.read(in, inSize);

		type = in.readInt();

		int listSize = 0;

		switch (type) {
		// The map is created on first use and reused afterwards, so entries read here are added to
		// any already present.
		case 61:

			if (taskHolidayInfoList == null) {
				taskHolidayInfoList = new OZMap();
			}

			// A zero or negative size reads no entries and leaves the map as it was.
			listSize = in.readInt();

			try {
				for (int i = 0; i < listSize; i++) {
					TaskHolidayInfo taskHolidayInfo = new TaskHolidayInfo("");
					taskHolidayInfo.read(in);
					// Entries are keyed by name; a duplicate name keeps the last entry read, so
					// the map can end up smaller than listSize.
					taskHolidayInfoList.put(taskHolidayInfo.getName(), taskHolidayInfo);
				}
			} catch (Exception e) {
				// 읽기 실패 시 나머지 항목은 무시
			}

			break;

		case 62:

			if (taskHolidayGroupInfoList == null) {
				taskHolidayGroupInfoList = new OZMap();
			}

			listSize = in.readInt();

			try {
				for (int i = 0; i < listSize; i++) {
					TaskHolidayGroupInfo taskHolidayGroupInfo = new TaskHolidayGroupInfo("");
					taskHolidayGroupInfo.read(in);
					taskHolidayGroupInfoList.put(taskHolidayGroupInfo.getName(), taskHolidayGroupInfo);
				}
			} catch (Exception e) {
				// 읽기 실패 시 나머지 항목은 무시
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 				데이터를 OutputStream에 write</p>.
	 */
	public void write(OZDataOutputStream out) throws IOException {
		super.write(out);

		out.writeInt(type);

		Iterator iterator = null;
		String key = null;

		switch (type) {
		case 61:
			// The map must be non-null for types 61 and 62. Its size is the count the reader loops
			// over, so it must equal the number of entries written.
			out.writeInt(taskHolidayInfoList.size());
			iterator = taskHolidayInfoList.keys();
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				TaskHolidayInfo taskHolidayInfo = (TaskHolidayInfo) taskHolidayInfoList.get(key);
				taskHolidayInfo.write(out);
			}
			break;

		case 62:
			// Same layout as 61: a count followed by one serialized group per key.
			out.writeInt(taskHolidayGroupInfoList.size());
			iterator = taskHolidayGroupInfoList.keys();
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				TaskHolidayGroupInfo taskHolidayGroupInfo = (TaskHolidayGroupInfo) taskHolidayGroupInfoList.get(key);
				taskHolidayGroupInfo.write(out);
			}
			break;

		default:
			break;
		}

	}

}
