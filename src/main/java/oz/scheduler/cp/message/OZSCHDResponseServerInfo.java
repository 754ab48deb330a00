package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.license.LicenseManager;
import oz.scheduler.cp.IMessageConst;
import oz.system2.SystemInfo;

/**
 * 서버 정보에 대한 응답</p>.
 * 서버 정보를 가져오는 메시지를 클라이언트쪽으로 응답한다.
 */
public class OZSCHDResponseServerInfo extends OZSCHDResponseAbstract implements
		IMessageConst {

	private int type;

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 생성자</p>.
	 * 메시지의 ClassName을 설정한다.
	 */
	public OZSCHDResponseServerInfo() {
		setClassName("oz.scheduler.cp.message.OZSCHDResponseServerInfo");
	}

	/**
	 * 				Inputstream으로부터 읽어들이기</p>.
	 */
	public void read(OZDataInputStream in, int inSize) throws IOException {
		super.read(in, inSize);

		type = in.readInt();
	}

	/**
	 * 				데이터를 OutputStream에 write</p>.
	 */
	public void write(OZDataOutputStream out) throws IOException {
		super.write(out);

		out.writeInt(type);

		SystemInfo[] sss = null;

		switch (type) {
		// Only type 121 writes a body: the system count followed by each entry. read consumes only
		// the type, so this class never parses these entries.
		case 121:
			sss = LicenseManager.getSystems();
			out.writeInt(sss.length);

			for (int i = 0; i < sss.length; i++) {
				// Each entry receives the total count and its own index.
				sss[i].writeTo(out, sss.length, i);
			}
			break;
		default:
			break;
		}

	}

}
