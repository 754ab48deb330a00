/*
 * Holds a report server's connection target and credentials as plain mutable fields, and moves
 * them to and from the scheduler's OZData streams. read and write handle the same six fields in
 * the same order: daemon flag, URL, IP, port, ID, password. The string fields start as empty
 * strings, not null.
 */
package oz.scheduler;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A report server a task runs against (daemon address or servlet URL) and the account used there;
 * also the sender of an administration request.
 */
public class ServerInfo {
    private boolean isDaemon;
    private String url = "";
    private String ip = "";
    private int portNo;
    private String id = "";
    private String pwd = "";

    public boolean getIsDaemon() { return isDaemon; }
    public void setIsDaemon(boolean isDaemon) { this.isDaemon = isDaemon; }
    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public String getIP() { return ip; }
    public void setIP(String ip) { this.ip = ip; }
    public int getPortNo() { return portNo; }
    public void setPortNo(int portNo) { this.portNo = portNo; }
    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    public String getPWD() { return pwd; }
    public void setPWD(String pwd) { this.pwd = pwd; }

    /**
     * Must read in exactly the order write produces; a field added to one method but not the other
     * shifts every later field and misreads the rest of the message.
     */
    public void read(OZDataInputStream in) throws IOException {
        isDaemon = in.readBoolean();
        url = in.readString();
        ip = in.readString();
        portNo = in.readInt();
        id = in.readString();
        pwd = in.readString();
    }

    public void write(OZDataOutputStream out) throws IOException {
        out.writeBoolean(isDaemon);
        out.writeString(url);
        out.writeString(ip);
        out.writeInt(portNo);
        out.writeString(id);
        out.writeString(pwd);
    }
}
