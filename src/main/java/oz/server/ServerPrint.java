/*
 * Turns an HTTP request that describes one or more report documents into a PDF sent back in the
 * response. The constructors read `doc.cnt` and the paired `ozdN`/`paramN` parameters into two
 * parallel arrays. `buildProperties` then checks the session and flattens those arrays into one
 * `SortProperties`: the first document uses plain keys, and later documents get a `childN.`
 * prefix. `servePdf` takes that result, adds fixed export settings, runs `oz.api.OZReportAPI`
 * reflectively and streams the bytes it returns. Reflected methods are cached in static fields
 * shared by all instances.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.FileNameEncoder;
import oz.util.json.JSONArray;
import oz.util.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

public class ServerPrint {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".RequestServerPrint");

	private static String childPrefix = "child";
	private static String openFileKey = "connection.openfile";
	private static String openFileSuffix = ".connection.openfile";
	private static String childCountKey = "viewer.childcount";
	/**
	 * Looked up on the first call that needs it and reused afterwards by every instance.
	 */
	private static java.lang.reflect.Method runToServerMethod = null;
	private static java.lang.reflect.Method makeBinaryUrlMethod = null;

	private static String encoding = "UTF-8";

	private static java.lang.reflect.Method setEncodingMethod = null;
	/**
	 * Set before the lookup, so a failed lookup is not retried even though `setEncodingMethod`
	 * stays null.
	 */
	private static boolean encodingMethodLookedUp = false;

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private boolean checkSession = true;

	/**
	 * Parallel arrays of equal length, where index i in both belongs to document i.
	 */
	String[] documentNames = null;
	String[] documentParams = null;

	public ServerPrint(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		this.request = request;
		this.response = response;
		readDocumentParams();
	}

	public ServerPrint(HttpServletRequest request, HttpServletResponse response, boolean checkSession) throws ServletException {
		this.request = request;
		this.response = response;
		this.checkSession = checkSession;
		readDocumentParams();
	}

	/**
	 * Sets UTF-8 request decoding before any parameter is read, since `getParameter` fixes the
	 * decoding. `getDeclaredMethod` only finds the method if the concrete request class declares
	 * it, and failures are only logged. With `doc.cnt=2`, this reads `ozd1`, `param1`, `ozd2` and
	 * `param2`; a missing or non-numeric count becomes 0 and throws.
	 */
	private void readDocumentParams() throws ServletException {
		try {
			if (!encodingMethodLookedUp & setEncodingMethod == null) {
				encodingMethodLookedUp = true;
				setEncodingMethod = request.getClass().getDeclaredMethod("setCharacterEncoding", new Class[] { String.class });
			}
			if (setEncodingMethod != null) {
				setEncodingMethod.invoke(request, new Object[] { "UTF-8" });
			}
		}
		catch (Exception e) {
			log.warn(e.getMessage(), e);
		}

		int docCount = StringUtil.toIntOrDefault(request.getParameter("doc.cnt"), 0);
		if (docCount <= 0)
			throw new ServletException("The \"doc.cnt\" parameter not found.");

		List names = new ArrayList();
		List params = new ArrayList();

		for (int i = 0; i < docCount; i++) {
			String name = request.getParameter("ozd" + (i + 1));
			String param = request.getParameter("param" + (i + 1));

			if (StringUtil.isEmpty(name) || StringUtil.isEmpty(param))
				throw new ServletException("Document parameters not found.");

			names.add(name);
			params.add(param);
		}

		documentNames = (String[]) names.toArray(new String[names.size()]);
		documentParams = (String[]) params.toArray(new String[params.size()]);
	}

	public void servePdf(SortProperties prop) {
		try {
			Hashtable table = new Hashtable();
			Object report = null;

			// `getName` drops any directory part, so `a/b/report.pdf` becomes `report.pdf`.
			String filename = new File(prop.getProperty("export.filename")).getName();
			table.put("export.format", "pdf");
			table.put("export.path", "C:/");
			table.put("export.filename", filename);
			table.put("export.saveonefile", "true");
			table.put("information.debug", "debug");
			// Key under which the engine's returned table holds the PDF bytes, for example
			// `C:\report.pdf` when the separator is a backslash.
			String outputPath = "C:" + File.separator + filename;

			table.put("export.mode", "silent");
			table.put("export.confirmsave", "false");
			table.put("applet.mode", "export");
			table.put("applet.useprogressbar", "false");
			table.put("applet.allowmultiframe", "true");
			table.put("applet.showerrormessage", "false");
			table.put("viewer.errorcommand", "true");
			table.put("html5svgviewer.command", "pdf_print");

			// A non-numeric child count leaves 0, so no child overrides are added.
			int childCount = 0;
			String childCountStr = prop.getProperty(childCountKey, "0");
			try {
				childCount = Integer.parseInt(childCountStr);
			}
			catch (NumberFormatException e) {
			}

			// Writes into the caller's `prop`, forcing every child document into the same
			// single-file PDF export under the same name.
			for (int i = 1; i <= childCount; i++) {
				prop.put(childPrefix + i + ".export.saveonefile", "true");
				prop.put(childPrefix + i + ".export.format", "pdf");
				prop.put(childPrefix + i + ".export.filename", filename);
				prop.put(childPrefix + i + ".information.debug", "debug");
			}

			Enumeration names = prop.propertyNames().elements();
			Object value = "";
			while (names.hasMoreElements()) {
				String parmName = (String) names.nextElement();
				value = prop.getProperty(parmName, "");
				// Entries put into the table above win over caller properties of the same name.
				if (!table.containsKey(parmName)) table.put(parmName, value);
			}
			Object result = null;
			log.debug("OZ Report api server start.");
			report = Class.forName("oz.api.OZReportAPI").newInstance();
			// The engine receives this object, the request, the response, the merged settings and
			// the logger.
			if (runToServerMethod == null) runToServerMethod = report.getClass().getMethod("runToServer", new Class[] { Object.class, Object.class, Object.class, Hashtable.class, Object.class });
			Hashtable arghash = (Hashtable) runToServerMethod.invoke(report, new Object[] { this, request, response, table, log });

			log.debug("OZ Report api server finish.");
			// If no entry exists under `outputPath`, `pdfBytes` is null and the length call below
			// throws, which ends in the 404 path.
			byte[] pdfBytes = (byte[]) arghash.get(outputPath);

			// UserAgent
			String userAgent = request.getHeader("user-agent");
			String disposition = request.getParameter("OZ-Content-Disposition-Type");
			if (StringUtil.isEmpty(disposition)) disposition = "inline";
			String contentType = "application/pdf";
			String browser = detectBrowser(userAgent);

			disableCache(response);
			response.setContentType(contentType);

			String outFileName = FileNameEncoder.encode(filename, encoding);
			// Only the MSIE 5.5 case omits the disposition type from the header.
			if (browser.indexOf("MSIE 5.5") > -1) {

				response.setHeader("Content-Disposition", "filename=" + outFileName + ";");
			}
			else if (browser.indexOf("MSIE") > -1) {
				response.setHeader("Content-Disposition", disposition + "; filename=" + outFileName + ";");
			}
			else {
				response.setHeader("Content-Disposition", disposition + "; filename=" + outFileName + ";");
			}

			response.setContentLength(pdfBytes.length);

			OutputStream outputStream = response.getOutputStream();
			outputStream.write(pdfBytes);
			log.debug("write Item size = " + pdfBytes.length);

			outputStream.close();
		}
		catch (Throwable e) {
			log.error("ServerPrint Error :" + e.getMessage());
			try {
				response.sendError(404);
			}
			catch (IOException e1) {
			}
		}
	}

	/**
	 * Combines HTTP/1.1 and HTTP/1.0 headers, plus an expiry at epoch 0, so the PDF is not cached.
	 */
	private void disableCache(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * Trident agents count as MSIE, and any other agent yields the empty string.
	 */
	private String detectBrowser(String userAgent) {
		if (userAgent == null) userAgent = "";
		String browser = "";
		if (userAgent.indexOf("MSIE 5.5") > -1) {
			browser = "MSIE 5.5";
		}
		else if (userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("Trident") > -1) {
			browser = "MSIE";
		}
		return browser;
	}

	/**
	 * For two documents whose first param is `["a","1"]`, this yields `connection.openfile`,
	 * `a=1`, `child1.connection.openfile` and `child1.a` from the second document, plus
	 * `viewer.childcount=1`. Child numbering starts at 1 because the first document has no prefix.
	 */
	public SortProperties buildProperties() throws Exception {
		if (checkSession)
			checkSession(request);

		SortProperties prop = new SortProperties();
		for (int i = 0; i < documentNames.length; i++) {
			if (i == 0)
				prop.setProperty(openFileKey, buildBinaryUrl(documentNames[i]));
			else
				prop.setProperty(childPrefix + i + openFileSuffix, buildBinaryUrl(documentNames[i]));

			// parameters come as a flat JSON array of name/value pairs
			JSONArray values = parseParams(documentParams[i]);
			// Steps two at a time, so the array is expected to hold name and value pairs and have
			// even length.
			for (int j = 0; j < values.length(); j = j + 2) {
				if (i == 0)
					prop.setProperty(values.get(j).toString(), values.get(j + 1).toString());
				else
					prop.setProperty(childPrefix + i + "." + values.get(j).toString(), values.get(j + 1).toString());
			}
		}
		prop.setProperty(childCountKey, (documentNames.length - 1) + "");
		return prop;
	}

	/**
	 * Passes when any one configured key has a non-null session attribute. If none do, it throws
	 * naming the last key checked. No configured keys skips the check, but with keys configured a
	 * missing session throws; `getSession(false)` avoids creating one.
	 */
	private void checkSession(HttpServletRequest request) throws ServletException {
		String[] sessionCheckKeys = ResourceManager.getInstance().getSecurityPolicyManagerEx().exportBindSessionKeys;
		if (sessionCheckKeys.length != 0) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				for (int i = 0; i < sessionCheckKeys.length; i++) {
					if (session.getAttribute(sessionCheckKeys[i]) != null)
						break;
					else {
						if (i == sessionCheckKeys.length - 1) {
							String err = "Session key [" + sessionCheckKeys[i] + "] is null.";
							log.error(err);
							throw new ServletException(err);
						}
					}
				}
				log.debug("session check is successed.");
			}
			else {
				String err = "session is null.";
				log.error(err);
				throw new ServletException(err);
			}
		}
		else
			log.debug("Session does not check.");
	}

	/**
	 * Base64-decodes the document reference and passes the bytes to `MakeOZBinaryURL`. Any failure
	 * is logged and returns the empty string, which is then stored as the open-file value.
	 */
	public String buildBinaryUrl(String binaryUrl) {
		String srcUrl = "";
		byte[] data;
		Object report = null;
		try {
			data = Base64.decode(binaryUrl);
			report = Class.forName("oz.api.OZReportAPI").newInstance();
			if (makeBinaryUrlMethod == null) makeBinaryUrlMethod = report.getClass().getMethod("MakeOZBinaryURL", new Class[] { byte[].class });
			srcUrl = (String) makeBinaryUrlMethod.invoke(report, new Object[] { data });
		}
		catch (Throwable e) {
			log.error("OZ Viewer MakeOZBinaryURL Error :" + e.getLocalizedMessage(), e);
		}
		return srcUrl;
	}

	/**
	 * Throws `JSONException` when the text is not a JSON array.
	 */
	public JSONArray parseParams(String param) throws JSONException {
		return new JSONArray(param);
	}
}
