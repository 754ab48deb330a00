/*
 * Reads numbered document names and JSON parameter arrays from an HTTP request and builds a
 * property set with one parent document and its children. It runs a report export through a report
 * API that is loaded by reflection, and streams the resulting bytes back as a download. The
 * constructors validate the parameters at once. buildProperties produces the property set that
 * serveExport consumes. The reflected Method handles are static, so they are looked up once and
 * reused by every instance. When several outputs match the requested format, they are zipped into
 * one response.
 */
package oz.server;

import com.forcs.log4oz.OZLog;
import com.forcs.zip.ZipEntry;
import com.forcs.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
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
import oz.framework.svgviewer.SchedulerException2;
import oz.util.FileNameEncoder;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.json.JSONArray;
import oz.util.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

public class ServerExportHandler {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".RequestServerExport");
	private static final String childPrefix = "child";
	private static final String openFileKey = "connection.openfile";
	private static final String openFileSuffix = ".connection.openfile";
	private static final String childCountKey = "viewer.childcount";
	private static Method runToServerMethod = null;
	private static Method makeBinaryUrlMethod = null;
	private static String charset = "UTF-8";
	private static Method setCharEncodingMethod = null;
	/**
	 * Set before the lookup runs, so a failed lookup is not retried on later requests, and the
	 * handle stays null.
	 */
	private static boolean methodLookupDone = false;
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private boolean checkSession = true;
	/**
	 * Index i holds request parameters ozd(i+1) and param(i+1); both arrays have length doc.cnt.
	 */
	String[] documentNames = null;
	String[] documentParams = null;
	/**
	 * Empty means the zip writer is built without an explicit encoding.
	 */
	private String zipEncoding = "";
	private static String zipEncodingKey = "zip.encoding";

	public ServerExportHandler(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		this.request = request;
		this.response = response;
		readParameters();
	}

	public ServerExportHandler(HttpServletRequest request,
			HttpServletResponse response, boolean checkSession)
			throws ServletException {
		this.request = request;
		this.response = response;
		this.checkSession = checkSession;
		readParameters();
	}

	private void readParameters() throws ServletException {

		try {
			// getDeclaredMethod only finds a method declared on the concrete request class itself;
			// if the container declares it on a superclass, the exception is logged and the
			// encoding stays unset.
			if (!methodLookupDone && setCharEncodingMethod == null) {
				methodLookupDone = true;
				setCharEncodingMethod = request.getClass().getDeclaredMethod(
						"setCharacterEncoding", String.class);
			}
			if (setCharEncodingMethod != null)
				setCharEncodingMethod.invoke(request, charset);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// A missing or non-numeric doc.cnt becomes 0 and is rejected below.
		int docCnt = StringUtil.toIntOrDefault(request
				.getParameter("doc.cnt"), 0);
		if (docCnt == 0)
			throw new ServletException("The \"doc.cnt\" parameter not found.");
		// Coarse check: doc.cnt=3 with only two distinct request parameters fails here before any
		// ozdN lookup.
		if (docCnt > request.getParameterMap().size())
			throw new ServletException("Document parameters not found.");

		this.documentNames = new String[docCnt];
		this.documentParams = new String[docCnt];
		
		this.zipEncoding = request.getParameter(zipEncodingKey);
		if(StringUtil.isEmpty(this.zipEncoding)){
			this.zipEncoding = "";
		}

		// For doc.cnt=2 this reads ozd1/param1 and ozd2/param2; an empty value for any of them
		// aborts construction.
		for (int i = 0; i < documentNames.length; ++i) {
			documentNames[i] = request
					.getParameter("ozd"
							+ (i + 1));
			documentParams[i] = request
					.getParameter("param"
							+ (i + 1));
			if (StringUtil.isEmpty(documentNames[i])
					|| StringUtil.isEmpty(documentParams[i]))
				throw new ServletException("Document parameters not found.");
		}
	}
	
	/**
	 * Any failure, including a missing export.filename or export.format, is caught at the end and
	 * answered with 404.
	 */
	public void serveExport(SortProperties properties) {
		try{
			Hashtable exportParam = new Hashtable();
	
			// getName keeps only the last path segment, so "a/b/report.pdf" becomes "report.pdf".
			String fileName = new File(properties.getProperty("export.filename")).getName();
			String format = properties.getProperty("export.format");
			
			// These fixed values are inserted first, and the merge loop below only adds absent
			// keys, so they override caller properties with the same key.
			exportParam.put("export.format", format);
			exportParam.put("export.path", "C:/");
			exportParam.put("export.filename", fileName);
			exportParam.put("information.debug", "debug");
			exportParam.put("export.mode", "silent");
			exportParam.put("export.confirmsave", "false");
			exportParam.put("applet.mode", "export");
			exportParam.put("applet.useprogressbar", "false");
			exportParam.put("applet.allowmultiframe", "true");
			exportParam.put("applet.showerrormessage", "false");
			exportParam.put("viewer.errorcommand", "true");
	
			// A non-numeric child count is treated as 0, so no child gets an export path.
			String childCntStr = properties.getProperty("viewer.childcount", "0");
			int childCnt = 0;
			try {
				childCnt = Integer.parseInt(childCntStr);
			} catch (NumberFormatException ex) {
			}
	
			// This writes into the caller's properties object, and the merge below then copies
			// these entries into exportParam.
			for (int i = 1; i <= childCnt; ++i)
				properties.put("child" + i + ".export.path", "C:/");
	
			for (Enumeration e = properties.propertyNames().elements(); e
					.hasMoreElements();) {
				String key = (String) e.nextElement();
				String val = properties.getProperty(key, "");
				if (!exportParam.containsKey(key)) exportParam.put(key, val);
			}
			Object om = null;
			logger.debug("OZ Report api server start.");
	
			Class oc = Class.forName("oz.api.OZReportAPI");
			Object o = oc.newInstance();
			if (runToServerMethod == null) {
				runToServerMethod = o
						.getClass()
						.getMethod(
								"runToServer",
								new Class[] { Object.class,
										Object.class,
										Object.class,
										Hashtable.class, Object.class });
			}
			// The returned table maps output names to byte arrays; packResults casts its values to
			// byte[].
			Hashtable result = (Hashtable) runToServerMethod.invoke(o, new Object[] {
					this, request, response, exportParam, logger });
	
			logger.debug("OZ Report api server finish.");
	
	
			// This uses the same case-insensitive suffix match as packResults, so the two agree on
			// whether a zip was produced; e.g. two ".pdf" keys turn "report.pdf" into
			// "report.zip".
			Enumeration keyEnum = result.keys();
			List matched = new ArrayList();
			while (keyEnum.hasMoreElements()) {
				String k = (String) keyEnum.nextElement();
				if (k.toLowerCase().endsWith(format.toLowerCase())) {
					matched.add(k);
				}
			}
			// Called before format may be switched to "zip", so matching still uses the requested
			// format.
			byte[] returnBuff = packResults(result, format);
			if (matched.size() > 1) {
				fileName = (fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf(".")))
						+ ".zip";
				format = "zip";
			}
			String userAgent = request.getHeader("user-agent");
	
			// A request can ask for "inline" display, for example; otherwise the browser is told
			// to save the file.
			String contentDispositionType = request
					.getParameter("OZ-Content-Disposition-Type");
			if (StringUtil.isEmpty(contentDispositionType)) {
				contentDispositionType = "attachment";
			}
	
			// An unrecognised format yields an empty content type.
			String contentType = getContentType(format);
	
			String browser = detectBrowser(userAgent);
			setNoCacheHeaders(response);
	
			response.setContentType(contentType);
	
			String encodedFileName = FileNameEncoder.encode(fileName, charset);
	
			// Only IE 5.5 gets a header without the disposition type; the other two branches send
			// identical headers.
			if (browser.indexOf("MSIE 5.5") > -1) { // IE 5.5 인 경우
				response.setHeader("Content-Disposition", "filename="
						+ encodedFileName + ";");
			} else if (browser.indexOf("MSIE") > -1) { // IE이고 5.5가 아닌경우
				response.setHeader("Content-Disposition", contentDispositionType
						+ "; filename=" + encodedFileName + ";");
			} else { // IE가 아닌 경우
				response.setHeader("Content-Disposition", contentDispositionType
						+ "; filename=" + encodedFileName + ";");
			}
	
			// The whole export is held in memory, so its exact length is known before writing.
			response.setContentLength(returnBuff.length);
			OutputStream os = response.getOutputStream();
			os.write(returnBuff);
			logger.debug("write Item size = " + returnBuff.length);
			os.close();
		} catch(Throwable e){
			logger.error("ServerExport Error :" + e.getMessage());
			try {
				// Errors from sendError itself are swallowed, since nothing more can be reported
				// to the client.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e1) {

			}
		}
	}
	
	private void setNoCacheHeaders(HttpServletResponse res) {
		res.setHeader("Cache-Control",
				"no-cache, no-store, must-revalidate"); // HTTP 1.1
		res.addHeader("Cache-Control", "post-check=0, pre-check=0");
		res.setHeader("Pragma", "no-cache"); // HTTP 1.0
		res.setDateHeader("Expires", 0); // Prevents caching at the proxy server
	}
	
	/**
	 * Exactly one matching key returns that entry's bytes unchanged; zero or several produce a zip
	 * archive, and with zero it has no entries.
	 */
	private byte[] packResults(Hashtable result, String ext)
			throws SchedulerException2 {
		byte[] returnBuff = null;

		Enumeration keys = result.keys();
		List matched = new ArrayList();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			if (k.toLowerCase().endsWith(ext.toLowerCase())) {
				matched.add(k);
			}
		}
		if (matched.size() == 1) {
			returnBuff = (byte[]) result.get(matched.get(0));
		} else {
			ZipOutputStream os = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				// The zip.encoding request value, when present, is passed to the archive writer.
				if (!StringUtil.isEmpty(zipEncoding)) {

					os = new ZipOutputStream(new BufferedOutputStream(baos),
							zipEncoding);
				}
				else {
					os = new ZipOutputStream(new BufferedOutputStream(baos));
				}
				
				byte[] size_b;
				for (int i = 0; i < matched.size(); i++) {
					// new entry
					ZipEntry entry = new ZipEntry(((String) matched.get(i))
							.substring(3));
					entry.setMethod(ZipEntry.DEFLATED);
					os.putNextEntry(entry);
					// write
					size_b = (byte[]) result.get(matched.get(i));
					os.write(size_b, 0, size_b.length);
					os.flush();
					// close entry
					os.closeEntry();

					os.flush();
				}
			} catch (FileNotFoundException fe) {
				// Both I/O failures are rethrown with only their message, so the stack trace is
				// dropped.
				throw new SchedulerException2(
						"Error occured during compressing file : "
								+ fe.getMessage());
			} catch (IOException ie) {
				throw new SchedulerException2(
						"Error occured during compressing file : "
								+ ie.getMessage());
			} finally {
				// Closing here pushes everything buffered in BufferedOutputStream into baos before
				// toByteArray reads it; close errors are ignored.
				try {
					if (os != null) {
						os.flush();
						os.close();
					}
				} catch (IOException e) {
				}
			}
			returnBuff = baos.toByteArray();
		}
		return returnBuff;
	}
	
	private String getContentType(String format) {
		String contentType = "";
		// Matching is case-insensitive; HTML and MHT share text/html, and CSV and TXT share
		// text/plain.
		if (format.equalsIgnoreCase("HTML")) {
			contentType = "text/html";
		} else if (format.equalsIgnoreCase("MHT")) {
			contentType = "text/html";
		} else if (format.equalsIgnoreCase("PDF")) {
			contentType = "application/pdf";
		} else if (format.equalsIgnoreCase("DOC")) {
			contentType = "application/doc";
		} else if (format.equalsIgnoreCase("PPT")) {
			contentType = "application/ppt";
		} else if (format.equalsIgnoreCase("XLS")) {
			contentType = "application/excel";
		} else if (format.equalsIgnoreCase("HWP")) {
			contentType = "application/hwp";
		} else if (format.equalsIgnoreCase("TIF")) {
			contentType = "image/tiff";
		} else if (format.equalsIgnoreCase("CSV")) {
			contentType = "text/plain";
		} else if (format.equalsIgnoreCase("TXT")) {
			contentType = "text/plain";
		} else if (format.equalsIgnoreCase("JPG")) {
			contentType = "image/jpeg";
		} else if (format.equalsIgnoreCase("GIF")) {
			contentType = "image/gif";
		} else if (format.equalsIgnoreCase("PNG")) {
			contentType = "image/png";
		} else if (format.equalsIgnoreCase("SVG")) {
			contentType = "image/svg+xml";
		} else if (format.equalsIgnoreCase("xlsx")) {
			contentType = "application/xlsx";
		} else if (format.equalsIgnoreCase("zip")) {
			contentType = "application/zip";
		}
		return contentType;
	}
	
	/**
	 * <p>
	 * 파일 다운로드 시 브라우저 체크
	 * </p>
	 */
	private String detectBrowser(String userAgent) {
		// A missing header counts as a non-IE browser; the "Trident" token is also classed as
		// MSIE, so agents without "MSIE" still match.
		if (userAgent == null) userAgent = "";
		String browser = "";
		if (userAgent.indexOf("MSIE 5.5") > -1) {
			browser = "MSIE 5.5";
		} else if (userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("Trident") > -1) {
			browser = "MSIE";
		}
		return browser;
	}
	
	/**
	 * When enabled, the session check runs first and can abort with ServletException before any
	 * property is built.
	 */
	public SortProperties buildProperties() throws Exception {
		if (checkSession)
			checkSession(request);

		SortProperties properties = new SortProperties();
		for (int i = 0; i < documentNames.length; ++i) {
			// The first document uses unprefixed keys, and document i (i≥1) is prefixed
			// "child"+i+"."; e.g. the second document's file goes under
			// "child1.connection.openfile".
			if (i == 0) {
				properties.setProperty(openFileKey, toOZBinaryUrl(documentNames[i]));
			} else {
				properties.setProperty(childPrefix + i + openFileSuffix, toOZBinaryUrl(documentNames[i]));
			}

			// parse JSONArray
			JSONArray arr = parseArray(documentParams[i]);
			// The array alternates names and values, read pairwise: ["a","1","b","2"] sets a=1 and
			// b=2, so an even length is expected.
			for (int j = 0; j < arr.length(); j += 2) {
				if (i == 0) {
					properties.setProperty(arr.get(j).toString(), arr.get(j + 1).toString());
				} else {
					properties.setProperty(childPrefix+i+"."+arr.get(j).toString(), arr.get(j + 1).toString());
				}
			}
		}
		// Three documents give "2", which matches the child1..child2 prefixes that serveExport
		// reads back through viewer.childcount.
		properties.setProperty(childCountKey, (documentNames.length - 1) + "");
		return properties;
	}

	private void checkSession(HttpServletRequest httpReq) throws ServletException {
		String[] sessionCheckList = ResourceManager.getInstance()
				.getSecurityPolicyManagerEx().exportBindSessionKeys;

		// An empty key list disables the check entirely.
		if (sessionCheckList.length != 0) {
			// session check
			HttpSession session = httpReq.getSession(false);
			if (session == null) {
				String errorMsg = "session is null.";
				logger.error(errorMsg);
				throw new ServletException(errorMsg);
			}
			// passes as soon as one of the configured keys is present in the session
			for (int i = 0; i < sessionCheckList.length
					&& session.getAttribute(sessionCheckList[i]) == null; i++) {
				// The throw is reached only at the last index, which the loop gets to only if
				// every earlier key was also absent; with keys [A,B], A absent and B present, the
				// loop stops at i=1 without throwing.
				if (i == sessionCheckList.length - 1) {
					String errorMsg = "Session key [" + sessionCheckList[i] + "] is null.";
					logger.error(errorMsg);
					throw new ServletException(errorMsg);
				}
			}
			logger.debug("session check is successed.");
		} else { // session 설정이 비어있으면 session을 비체크한다.
			logger.debug("Session does not check.");
		}
	}

	/**
	 * <p>
	 * Encrypted String -> URL 변환
	 * </p>
	 *
	 * @param encrypt 암호화된 문자열
	 * @return URL
	 */
	public String toOZBinaryUrl(String encrypt) {
		// The input is Base64-decoded and the bytes are passed to the reflected MakeOZBinaryURL;
		// any failure is logged and "" is returned, so buildProperties stores an empty open-file
		// URL instead of failing.
		String rtnValue = "";
		Object om = null;
		try {
			byte[] encrypt_b = Base64.decode(encrypt);
			Class oc = Class.forName("oz.api.OZReportAPI");
			Object o = oc.newInstance();
			if (makeBinaryUrlMethod == null) {
				makeBinaryUrlMethod = o.getClass().getMethod("MakeOZBinaryURL",
						new Class[] { byte[].class });
			}
			rtnValue = (String) makeBinaryUrlMethod.invoke(o,
					new Object[] { encrypt_b });
		} catch (Throwable t) {
			logger.error("OZ Viewer MakeOZBinaryURL Error :"
					+ t.getLocalizedMessage(), t);
		}
		return rtnValue;
	}

	/**
	 * <p>
	 * json 형태 문자열 -> JSONArray 파싱
	 * </p>
	 */
	public JSONArray parseArray(String strParams) throws JSONException {
		// Malformed text throws JSONException, which buildProperties passes on to its caller.
		JSONArray obj = new JSONArray(strParams);
		return obj;
	}
}
