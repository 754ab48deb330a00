package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.svgviewer.SVGViewerHandler;

/**
 * The report server's servlet: a request with one of the HTML5 viewer's function flags (newFrame,
 * getPage, ...) goes to SVGViewerHandler, one with serverPrint to ServerPrint (a PDF answer), one
 * with serverExport to ServerExportHandler, and a binary post (application/octet-stream) to
 * ProtocolHandler.
 */
public class OZServlet extends HttpServlet {
    static final String[] SVG_FLAGS = { "newFrame", "checkStatus", "getPage", "requestExport", "checkExport", "getExport",
            "requestPrint", "checkPrint", "getPrint", "requestSchedulerPrint", "checkSchedulerPrint", "getSchedulerPrint",
            "requestSchedulerExport", "checkSchedulerExport", "getSchedulerExport", "getMHTPage", "getPDFPage", "getIMAGE" };

    /**
     * In a servlet container the resources are built from the OZ home (-Dpath.oz.home) when none
     * exist yet; a bare stand-alone OZServer builds its own.
     */
    public void init() throws ServletException {
        try {
            if (ResourceManager.getInstance() == null && !OZServer.isBareStandAlone)
                new ResourceManager();
        } catch (Exception e) {
            throw new ServletException("Can't build the server resources: " + e.getMessage(), e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        service(request, response, false);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        service(request, response, true);
    }

    private void service(HttpServletRequest request, HttpServletResponse response, boolean post) throws ServletException, IOException {
        // before the first parameter is read: the handlers take their parameters as UTF-8
        request.setCharacterEncoding("UTF-8");
        for (String flag : SVG_FLAGS) {
            if (request.getParameter(flag) != null) {
                new SVGViewerHandler().handleRequest(this, request, response);
                return;
            }
        }
        if (request.getParameter("serverPrint") != null) {
            ServerPrint print = new ServerPrint(request, response);
            try {
                print.servePdf(print.buildProperties());
            } catch (Exception e) {
                throw new ServletException(e.getMessage(), e);
            }
        } else if (request.getParameter("serverExport") != null) {
            ServerExportHandler export = new ServerExportHandler(request, response);
            try {
                export.serveExport(export.buildProperties());
            } catch (Exception e) {
                throw new ServletException(e.getMessage(), e);
            }
        } else if (post && "application/octet-stream".equals(request.getContentType())) {
            response.setContentType("application/octet-stream");
            new ProtocolHandler(ResourceManager.getInstance()).process(new DataInputStream(request.getInputStream()),
                    new DataOutputStream(response.getOutputStream()), null, request, response, this, null,
                    request.getRemoteAddr(), true, false, null);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No function requested.");
        }
    }

    /**
     * A guest request through the web is let in only when its HTTP session holds one of the guest
     * session keys (guest_account_sessionkey), when any are configured.
     */
    public static void guestSessionCheck(HttpServletRequest request, Environment env, String[] guestSessionKeys, OZLog log)
            throws OZCPException {
        if (!"guest".equals(env.getUser()) || guestSessionKeys == null || guestSessionKeys.length == 0)
            return;
        HttpSession session = request.getSession(false);
        for (int i = 0; session != null && i < guestSessionKeys.length; i++) {
            if (session.getAttribute(guestSessionKeys[i]) != null)
                return;
        }
        log.info("A guest request without a guest session key from " + request.getRemoteAddr() + " is refused.");
        throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_DENY_CLIENT, "The guest account needs a session of the web application.");
    }
}
