package oz.scheduler.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.ODIInfo;
import oz.scheduler.ServerInfo;

/**
 * Requests to the report server a task runs against, in a session of their own: over TCP to its
 * daemon, or posted to its servlet URL. A request is an int command, the Environment, then the
 * command's fields; the answer starts with an int status, 0 for success, else the error code and
 * a message.
 */
public class ServerConnection {
    /** The data sources (ODI) a report reads. */
    public static final int CMD_ODI_LIST = oz.framework.cp.message.OZFrameworkConst.ODI_LIST;
    private static final int LOGIN = oz.framework.cp.message.repository.OZRepositoryConst.LOGIN;
    private static final int LOGOUT = oz.framework.cp.message.repository.OZRepositoryConst.LOGOUT;
    private final ServerInfo server;

    public ServerConnection(ServerInfo server) {
        this.server = server;
    }

    /** Logs in as the task's server user, asks for the report's data sources and logs out. */
    public ODIInfo[] getODIList(String reportFile, String category) throws OZCPException {
        try {
            int session = request(LOGIN, 0).readInt();
            try {
                OZDataInputStream in = request(CMD_ODI_LIST, session, category, reportFile);
                ODIInfo[] odis = new ODIInfo[in.readInt()];
                for (int i = 0; i < odis.length; i++) {
                    odis[i] = new ODIInfo();
                    odis[i].serialize(in);
                }
                return odis;
            } finally {
                request(LOGOUT, session);
            }
        } catch (IOException e) {
            throw new OZCPException(10900001, "Can't talk to the OZ server: " + e.getMessage());
        }
    }

    private OZDataInputStream request(int command, int session, String... fields) throws IOException, OZCPException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        OZDataOutputStream out = new OZDataOutputStream(request);
        out.writeInt(command);
        Environment env = new Environment();
        env.setUser(server.getID());
        env.setPasswd(server.getPWD());
        env.setSessionID(session);
        env.write(out);
        for (String field : fields)
            out.writeString(field);
        out.flush();
        return send(request.toByteArray());
    }

    private OZDataInputStream send(byte[] request) throws IOException, OZCPException {
        InputStream answer;
        if (server.getIsDaemon()) {
            Socket socket = new Socket(server.getIP(), server.getPortNo());
            socket.getOutputStream().write(request);
            socket.getOutputStream().flush();
            answer = new java.io.ByteArrayInputStream(socket.getInputStream().readAllBytes());
            socket.close();
        } else {
            HttpURLConnection http = (HttpURLConnection) new URL(server.getURL()).openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = http.getOutputStream()) {
                out.write(request);
            }
            answer = http.getInputStream();
        }
        OZDataInputStream in = new OZDataInputStream(answer);
        int status = in.readInt();
        if (status != 0)
            throw new OZCPException(status, in.readString());
        return in;
    }
}
