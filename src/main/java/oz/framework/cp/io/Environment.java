package oz.framework.cp.io;

import java.io.IOException;

/**
 * What a request to the report server says about its client and session. It heads every request
 * (see ProtocolHandler).
 */
public class Environment {
    /** What this process runs as (256 when it was started as a server); its requests say so. */
    public static int s_viewer_type;

    private String user = "";
    private String passwd = "";
    private int userID;
    private int sessionID;
    private int viewerType = s_viewer_type;
    /** The client's protocol date, yyyyMMdd. */
    private int cpYourVersion = 20190306;
    private int serverSessionTimeOut;

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPasswd() { return passwd; }
    public void setPasswd(String passwd) { this.passwd = passwd; }
    public void setUserID(int userID) { this.userID = userID; }
    public int getSessionID() { return sessionID; }
    public void setSessionID(int sessionID) { this.sessionID = sessionID; }
    public int getViewerType() { return viewerType; }
    public void setViewerType(int viewerType) { this.viewerType = viewerType; }
    public int getCPYourVersion() { return cpYourVersion; }
    public void setServerSessionTimeOut(int timeout) { this.serverSessionTimeOut = timeout; }

    public void read(OZDataInputStream in) throws IOException {
        user = in.readString();
        passwd = in.readString();
        userID = in.readInt();
        sessionID = in.readInt();
        viewerType = in.readInt();
        cpYourVersion = in.readInt();
    }

    public void write(OZDataOutputStream out) throws IOException {
        out.writeString(user);
        out.writeString(passwd);
        out.writeInt(userID);
        out.writeInt(sessionID);
        out.writeInt(viewerType);
        out.writeInt(cpYourVersion);
    }
}
