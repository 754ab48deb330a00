package oz.scheduler.cp.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

/**
 * A message of the scheduler's wire protocol. Each starts with its class name and the protocol
 * version. On the wire a message is framed as an int byte count followed by those bytes; the
 * receiver rebuilds it from the class name.
 */
public abstract class OZSCHDMessage {
    private String className;
    private String version = IMessageConst.PROTOCOL_VERSION;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getVersion() {
        return version;
    }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        className = in.readString();
        version = in.readString();
    }

    public void write(OZDataOutputStream out) throws IOException {
        out.writeString(className);
        out.writeString(version);
    }

    /** Writes one framed message. */
    public static void send(OutputStream out, OZSCHDMessage message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OZDataOutputStream body = new OZDataOutputStream(bytes);
        message.write(body);
        body.flush();
        DataOutputStream frame = new DataOutputStream(out);
        frame.writeInt(bytes.size());
        bytes.writeTo(frame);
        frame.flush();
    }

    /**
     * Reads one framed message and rebuilds it by its class name. Whatever the message's read
     * leaves unread (e.g. file contents) stays in the stream the message was read from.
     */
    public static OZSCHDMessage receive(InputStream in) throws IOException {
        DataInputStream frame = new DataInputStream(in);
        int size = frame.readInt();
        byte[] bytes = new byte[size];
        frame.readFully(bytes);
        String name = new OZDataInputStream(new ByteArrayInputStream(bytes)).readString();
        OZSCHDMessage message;
        try {
            message = (OZSCHDMessage) Class.forName(name).getConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException("Unknown message class '" + name + "'", e);
        }
        message.read(new OZDataInputStream(new ByteArrayInputStream(bytes)), size);
        return message;
    }

    /** A properties block: the count of pairs (-1 for none), then each key and value. */
    protected void writeProperties(OZDataOutputStream out, SortProperties props) throws IOException {
        if (props == null) {
            out.writeInt(-1);
            return;
        }
        Vector names = props.propertyNames();
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeString((String) names.elementAt(i));
            out.writeString(props.getProperty((String) names.elementAt(i)));
        }
    }

    protected SortProperties readProperties(OZDataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0)
            return null;
        SortProperties props = new SortProperties();
        for (int i = 0; i < count; i++)
            props.setProperty(in.readString(), in.readString());
        return props;
    }
}
