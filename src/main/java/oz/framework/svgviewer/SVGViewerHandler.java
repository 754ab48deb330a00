/*
 * Serves one viewer request by handing it to a new SvgViewerService, built from the query string
 * and given the client address, servlet and request. The service stays registered with
 * HandlerMonitor while it dispatches.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.framework.log.OZLogManager;
import oz.framework.monitor.HandlerMonitor;
import oz.server.OZServlet;
import oz.version.OZSERVERFRAMEWORKVER;

public class SVGViewerHandler { 
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SVGViewerHandler");

	public void handleRequest(OZServlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		logger.info("Start Handing Message.");
		
		String queryString = request.getQueryString();
		SvgViewerService service = new SvgViewerService(queryString);
		service.clientIP = request.getRemoteAddr();
		service.httpServlet = servlet;
		service.httpRequest = request;
		HandlerMonitor.getInstance().register(service);
		try {
			service.dispatch(request, response);
		} finally {
			// Unregistering in finally keeps the monitor from holding a service whose dispatch
			// threw. The end log line is written only on a normal return.
			if(service != null)
				HandlerMonitor.getInstance().unregister(service);
		}
		logger.info("End Handing Message.");
	}
}
