package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.log.OZLogManager;
import oz.framework.monitor.HandlerMonitor;
import oz.framework.odm.ODIInfo;
import oz.framework.policy.SecureLevel;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.util.StringUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Serves one request of the report server protocol, over TCP or posted to the servlet. A request
 * is an int command, the Environment (user, password, user id, session id, viewer type, protocol
 * date) and the command's fields; the answer is an int status, 0 and the command's answer, or an
 * error code and its message. Every request passes the security policy's session and access
 * checks first; a guest must come from the policy's guest addresses, when any are set. Commands:
 * LOGIN (176) answers a new session id, LOGOUT (177) ends the session (the repository records both),
 * ODI_LIST (38; category and report file) answers the data sources the report names: the
 * repository item's line "odi.odinames=NAME,NAME" (the viewer parameter of that name).
 */
public class ProtocolHandler implements OZFrameworkConst, OZRepositoryConst {
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Protocol");
    private static int lastSessionId = OZRepositoryAdapterManager.SERVER_START_TIME;
    private final ResourceManager resources;

    public ProtocolHandler(ResourceManager resources) {
        this.resources = resources;
    }

    public void process(DataInputStream input, DataOutputStream output, Socket socket, HttpServletRequest request,
            HttpServletResponse response, HttpServlet servlet, IOZLoginInfo loginInfo, String clientIP, boolean http,
            boolean skipGuestCheck, Object repConn) throws IOException {
        OZDataInputStream in = new OZDataInputStream(input);
        OZDataOutputStream out = new OZDataOutputStream(output);
        HandlerMonitor.getInstance().register(this);
        try {
            int command = in.readInt();
            Environment env = new Environment();
            env.read(in);
            SecurityPolicy policy = resources.getSecurityPolicyManagerEx();
            try {
                String packageName = command == LOGIN || command == LOGOUT ? REPOSITORY_PACKAGE : FRAMEWORK_PACKAGE;
                policy.checkLoginSession(repConn, loginInfo, env, command, request, servlet, skipGuestCheck);
                if (!skipGuestCheck && "guest".equals(env.getUser()) && policy.guestAllowedIps.length > 0 && !policy.isAllowedGuestIp(clientIP))
                    throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_DENY_CLIENT, "The guest account is not allowed from " + clientIP + ".");
                policy.checkClientAccess(repConn, packageName, command, env);
                switch (command) {
                case LOGIN:
                    if (!policy.checkUserPassword(repConn, env))
                        throw new OZCPException(10705001, "Invalid user name or password.");
                    int session = nextSessionId();
                    policy.registerSession(session, env);
                    if (!OZServer.isBareStandAlone) { // a bare server keeps no accounts
                        resources.getRepositoryAdapter().getOZRepositoryUser().loginUser(env.getUser(), String.valueOf(session), clientIP);
                        resources.getRepositoryAdapter().getOZRepositoryUser().recordUserHistory(env.getUser(), clientIP);
                    }
                    logger.info("[" + clientIP + "] " + env.getUser() + " logged in, session " + session);
                    out.writeInt(0);
                    out.writeInt(session);
                    break;
                case LOGOUT:
                    // where sessions are kept, only the session the user really held is logged out
                    boolean held = policy.removeSession(env) || !policy.multiLogin;
                    if (held && !OZServer.isBareStandAlone)
                        resources.getRepositoryAdapter().getOZRepository().repositoryLogout(repConn, env.getUser(), loginInfo, request, servlet);
                    logger.info("[" + clientIP + "] " + env.getUser() + " logged out");
                    out.writeInt(0);
                    break;
                case ODI_LIST:
                    String[] odis = odiNames(env, in.readString(), in.readString());
                    out.writeInt(0);
                    out.writeInt(odis.length);
                    for (String odi : odis)
                        new ODIInfo(odi).serialize(out);
                    break;
                default:
                    throw new OZCPException(10900002, "Unknown command " + policy.findIntConstantName(OZFrameworkConst.class, command));
                }
            } catch (OZCPException e) {
                error(out, e.getErrorCode(), e.getMessage());
            } catch (OZRepositoryException e) {
                error(out, e.getErrorCode(), e.getMessage());
            }
            out.flush();
        } finally {
            HandlerMonitor.getInstance().unregister(this);
        }
    }

    /** The data sources the report names, read from the repository as the user. */
    private String[] odiNames(Environment env, String category, String report) throws OZRepositoryException, IOException {
        String path = OZRDBRepositoryAdapter.makeFullPath(category, report);
        InputStream item = resources.getRepositoryAdapter().getOZRepository().getRepositoryItemHistory().getItemByTime(env.getUser(), path,
                System.currentTimeMillis());
        if (item == null)
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_GET_ODI_OBJ, "no report " + path);
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(item, StandardCharsets.UTF_8))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine())
                if (line.trim().startsWith("odi.odinames="))
                    return StringUtil.splitToStrings(line.substring(line.indexOf('=') + 1).trim(), ",");
        }
        return new String[0];
    }

    private static void error(OZDataOutputStream out, int code, String message) throws IOException {
        logger.warn("[" + code + "] " + message);
        out.writeInt(code == 0 ? 10900000 : code);
        out.writeString(SecureLevel.filterMessage(message));
    }

    /** Session ids count up from the server's start time in seconds, so they are newer than any earlier run's. */
    private static synchronized int nextSessionId() {
        return ++lastSessionId;
    }
}
