package oz.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of a bare stand-alone server: OZServlet for clients on this machine only. A request
 * without a function is answered with the TCP port of the bare server.
 */
public class BareServlet extends OZServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!isLoopback(request.getRemoteAddr())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The bare server serves this machine only.");
            return;
        }
        if (request.getQueryString() == null && !"POST".equals(request.getMethod())) {
            response.setContentType("text/plain");
            response.getWriter().print(OZServer.BareStandAlone_port);
            return;
        }
        super.service(request, response);
    }

    private static boolean isLoopback(String address) {
        return address.startsWith("127.") || "0:0:0:0:0:0:0:1".equals(address) || "::1".equals(address);
    }
}
