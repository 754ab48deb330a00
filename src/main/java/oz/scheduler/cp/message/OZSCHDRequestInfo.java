package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Asks for what a type names: 61 the holidays outside groups and 62 the holiday groups of
 * TaskHoliday.xml (OZSCHDResponseTaskHoliday); 121 the systems the licence is checked against
 * (OZSCHDResponseServerInfo).
 */
public class OZSCHDRequestInfo extends OZSCHDRequestAbstract {
    private int type;

    public OZSCHDRequestInfo() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestInfo");
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        type = in.readInt();
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(type);
    }
}
