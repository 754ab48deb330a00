/*
 * Relays requests from a browser-based SVG report viewer to back-end scheduler processes over TCP.
 * dispatch picks one handler based on which action parameter the request carries. Handlers check
 * their inputs and the configured session keys, open a SCHDTCPChannel, send an
 * OZSCHDRequestSVGViewer tagged with a numeric type, and read back an OZSCHDResponseSVGViewer.
 * Actions that start work pick a scheduler from the manager's rotation and send the session-id
 * hash. Follow-up actions decode their token with that same hash and split it into a
 * scheduler-side token and a scheduler alias. Replies go out as JSON text, gzipped when the client
 * accepts it, or as binary streams copied straight from the socket; failures become short JSON
 * strings or a 404.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.framework.cp.TokenUtil;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.framework.monitor.MonitorableService;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestSVGViewer;
import oz.scheduler.cp.message.OZSCHDResponseSVGViewer;
import oz.server.ResourceManager;
import oz.util.FileCopyUtils;
import oz.util.FileNameEncoder;
import oz.util.FallbackClassFactory;
import oz.util.StringSplitUtil;
import oz.util.StringUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Besides serving viewer actions, the class exposes per-request figures through the
 * MonitorableService getters at the end. The fields below hold the values those getters report.
 */
public class SvgViewerService implements OZFrameworkConst, MonitorableService {
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SVGViewrService"); 

    private static String JSON_CONTENT_TYPE = "application/json; charset=utf-8";
	private static String CHARSET = "UTF-8";
	/**
	 * Splits a decoded token into two parts. For example, "T1@SEP@sched2" becomes {"T1",
	 * "sched2"}. Part 0 goes to the scheduler as its token, and part 1 is the alias used to find
	 * the scheduler.
	 */
	private static String SEPARATOR = "@SEP@";
	private static String TOKEN_KEY = "token";
	private static String EXPORT_TOKEN_KEY = "exporttoken";
	private static String PRINT_TOKEN_KEY = "printtoken";
	/**
	 * Together with jsonErrorMid and jsonErrorTail, this wraps a code and a message. Code 5 with
	 * message "x" gives {"token":"","errcode":5,"errmsg":"x","info":null}. The message text is
	 * spliced in exactly as the exception reports it.
	 */
	private String jsonErrorHead = "{\"token\":\"\",\"errcode\":";
	private String jsonErrorMid = ",\"errmsg\":\"";
	private String jsonErrorTail = "\",\"info\":null}"; 

	/**
	 * Paired with jsonErrorMid and plainErrorTail, code 5 with message "x" gives
	 * {"errcode":5,"errmsg":"x"}. Some handlers mix jsonErrorHead with plainErrorTail, or append
	 * their own tail that adds "complete":false.
	 */
	private String plainErrorHead = "{\"errcode\":";
	private String plainErrorTail = "\"}"; 

	/**
	 * Taken from the ResourceManager singleton in the constructor. Every handler uses it to reach
	 * the SVG viewer SchedulerManager.
	 */
	ResourceManager resourceManager;
	public String serviceName;
	private static String ZIP_ENCODING_KEY = "zip.encoding";
	
	/**
	 * Static cache shared by every instance. It is filled by the first reflective lookup in
	 * urlDecode and reused by all later calls.
	 */
	private static Method urlDecodeMethod = null;
	private static String PROCESSOR_ID_KEY = "processorid";
	/**
	 * Paired with charEncodingChecked. The lookup in the scheduler print and export handlers is
	 * attempted only while both are unset. If the lookup fails, the flag is already true and the
	 * method stays null, so later requests skip the call entirely.
	 */
	private static Method setCharEncodingMethod = null;
	private static boolean charEncodingChecked = false;

	/**
	 * In the shown code, serviceName is read only by getServiceCode, which maps it through
	 * serviceCodeOf.
	 */
	public SvgViewerService(String serviceName){
		this.serviceName = serviceName;
		this.resourceManager = ResourceManager.getInstance();
	}

	/**
	 * Public fields that callers assign directly. getHttpServlet and getHttpRequest return them
	 * unchanged.
	 */
	public HttpServlet httpServlet;
	public HttpServletRequest httpRequest = null;

	/**
	 * Monitoring values reported by the getters below. startTime comes from setStartTime, and
	 * errorCode starts at -1905.
	 */
	long startTime = 0L;
	public String clientIP = null;
	public String serviceParameterString;
	private int serviceStatus;
	private RecentLogData recentLogData;
	private String errorMsg;
	private int errorCode = -1905;
	private String errorStackTrace;

	/**
	 * Only the presence of a parameter matters, not its value. A bare "?getPage" yields "", which
	 * is non-null. The tests run in a fixed order and the first match wins, so a request with both
	 * newFrame and getPage is handled as newFrame. A request matching none of them returns without
	 * writing any response body.
	 */
	public void dispatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (request.getParameter("newFrame") != null) { // newframe
			handleNewFrame(request, response);
		} else if(request.getParameter("checkStatus") != null){ // checkstatus
			handleCheckStatus(request, response);
		} else if(request.getParameter("getPage") != null){ // getPage
			handleGetPage(request, response);
		} else if(request.getParameter("requestExport") != null){ // requestExport
			handleRequestExport(request, response);
		} else if(request.getParameter("checkExport") != null){ // checkExport
			handleCheckExport(request, response);
		} else if(request.getParameter("getExport") != null){ // getExport
			handleGetExport(request, response);
		} else if(request.getParameter("requestPrint") != null){ // requestPrint
			handleRequestPrint(request, response);
		} else if(request.getParameter("checkPrint") != null){ // checkPrint
			handleCheckPrint(request, response);
		} else if(request.getParameter("getPrint") != null){ // getPrint
			handleGetPrint(request, response);
		} else if(request.getParameter("requestSchedulerPrint") != null) { //requestSchedulerPrint
			handleRequestSchedulerPrint(request, response);
		} else if(request.getParameter("checkSchedulerPrint") != null) { //checkSchedulerPrint
			handleCheckSchedulerPrint(request, response);
		} else if(request.getParameter("getSchedulerPrint") != null) { //getSchedulerPrint
			handleGetSchedulerPrint(request, response);
		} else if(request.getParameter("requestSchedulerExport") != null) { //requestSchedulerExport
			handleRequestSchedulerExport(request, response);
		} else if(request.getParameter("checkSchedulerExport") != null) { //checkSchedulerExport
			handleCheckSchedulerExport(request, response);
		} else if(request.getParameter("getSchedulerExport") != null) { //getSchedulerExport
			handleGetSchedulerExport(request, response);
		} else if(request.getParameter("getMHTPage") != null){ // getMHTPage
			handleGetMHTPage(request, response);
		} else if(request.getParameter("getPDFPage") != null){ // getPdfPage
			handleGetPdfPage(request, response);
		} else if(request.getParameter("getIMAGE") != null){ // getImage
			handleGetImage(request, response);		
		}
	}

	/**
	 * Decodes percent escapes and '+' signs, so "a%20b+c" becomes "a b c". When
	 * FallbackClassFactory.supportsCharsetDecode is set, it calls the two-argument
	 * URLDecoder.decode reflectively with UTF-8; otherwise it uses the one-argument form. Any
	 * exception is logged and the input is returned as it was.
	 */
	public String urlDecode(String s) {
		String r = "";
		try {
			if(FallbackClassFactory.supportsCharsetDecode) {
				Class<?>[] types = new Class[] {String.class, String.class};
				Object[] args = new Object[] {s, CHARSET};
				
				Class<?> URLDecoder_Class = Class.forName("java.net.URLDecoder");
				
				// The Method lookup runs only while the static cache is empty. After that, every
				// call reuses the cached Method.
				if(urlDecodeMethod == null) urlDecodeMethod = URLDecoder_Class.getMethod("decode", types); 
				// decode is static, so the target object passed to invoke is ignored. Only the
				// argument array matters.
				r = (String) urlDecodeMethod.invoke(URLDecoder_Class, args);
			} else {
				r = URLDecoder.decode(s);
			}
		} catch (Exception e) {
			// Keeping the undecoded text means the handler still gets data to validate and
			// forward. Callers cannot tell that decoding failed.
			r = s;
			LOG.error(e.getMessage(), e);
		}
		return r;
	}

	/**
	 * Reads the whole body as characters in 128-char chunks, using the platform default charset,
	 * then URL-decodes it. If the body is empty, it falls back to the decoded "q" parameter, or ""
	 * when that is absent. The result is returned and also stored in serviceParameterString for
	 * monitoring. I/O failures become SchedulerException2 with SVGVIEWER_RESTFUL_IOERROR, which
	 * the handlers turn into JSON error replies.
	 */
	private String readRequestBody(HttpServletRequest request, String action) throws SchedulerException2{
		ServletInputStream in = null;
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
			in =  request.getInputStream();
			if(in != null){
				reader = new BufferedReader(new InputStreamReader(in));
				char[] charBuffer = new char[128];
				int bytesRead = -1;

				// read returns -1 at end of stream. Each pass appends only the characters actually
				// read, so a final partial chunk of, say, 40 chars adds exactly 40.
				while( (bytesRead = reader.read(charBuffer)) > 0){
					sb.append(charBuffer, 0, bytesRead);
				}
			}
		} catch (IOException e) {
			throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_IOERROR, e.getMessage());
		} finally {
			// Closing the BufferedReader also closes the wrapped InputStreamReader and the servlet
			// input stream beneath it.
			if (reader != null){ 
				try{
					reader.close();
				} catch (IOException e) {
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_IOERROR, e.getMessage());
				}
			}
		}

		// The raw text is decoded only when something was read. This avoids passing "" through
		// urlDecode before the "q" fallback is tried.
		String serviceParamStr = sb.toString();
		// post 로 넘어온 경우
		if(!StringUtil.isEmpty(serviceParamStr)) {
			serviceParamStr = urlDecode(serviceParamStr);
		}
		LOG.debug(action+" post : "+ serviceParamStr);

		// get 형식으로 넘어온 경우
		if(StringUtil.isEmpty(serviceParamStr)){
			serviceParamStr = request.getParameter("q")!=null ? urlDecode(request.getParameter("q")):"";
			LOG.debug(action+" get : "+ serviceParamStr);
		}
		// Recorded even when the result is empty. getServiceParameterString then reports what the
		// last body-reading action received.
		this.serviceParameterString = serviceParamStr;

		return serviceParamStr;
	}

	/**
	 * Builds a channel for the given SchedulerInfo. Any Throwable from the constructor is
	 * swallowed and null is returned. Every caller immediately calls connect on the result.
	 */
	private SCHDTCPChannel connectChannel(SchedulerInfo sch) {
		SCHDTCPChannel s = null;
		try {
			s = new SCHDTCPChannel(sch);
		} catch(Throwable t) {
			// ignore; the caller gets null
		}
		return s;
	}

	/**
	 * Encodes the JSON as UTF-8 before compression, so the byte count used for Content-Length
	 * matches what is written.
	 */
	private byte[] gzipIfAcceptedText(HttpServletRequest request, HttpServletResponse response, String json) throws IOException {
		return gzipIfAccepted(request, response, json.getBytes(CHARSET));
	}

	/**
	 * Compresses only if the Accept-Encoding header contains the substring "gzip". The
	 * Content-Encoding header is set as soon as that test passes, even if data is null. The whole
	 * payload is compressed in memory, and callers set Content-Length from the returned array, so
	 * the header reflects the compressed size.
	 */
	private byte[] gzipIfAccepted(HttpServletRequest request, HttpServletResponse response, byte[] data) throws IOException {
		boolean use_gzip = false;
		String acceptEncoding = request.getHeader("Accept-Encoding");
		if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1){
			response.setHeader("Content-Encoding", "gzip");
			use_gzip = true;
		}
		if(data == null || !use_gzip) return data;
			
		LOG.debug("GZIP data compression.");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// close must come before toByteArray. It finishes the deflate stream and writes the gzip
		// trailer; reading the buffer earlier would return a truncated archive.
		GZIPOutputStream out = new GZIPOutputStream(bo); 
		out.write(data);			
		out.close();
		
		byte[] zipData = bo.toByteArray();
		bo.close();			
		
		return zipData;
	}

	/**
	 * Returns one of three markers: "MSIE 5.5", "MSIE" (also for agents containing "Trident"), or
	 * "". The 5.5 test must come first, because such an agent also contains "MSIE" and would
	 * otherwise fall into the general branch. A null agent throws NullPointerException, which the
	 * download handlers catch and answer with a 404.
	 */
	private String detectBrowser(String agent) {
		String result = "";

		if(agent.indexOf("MSIE 5.5") > -1) { // IE 5.5
			result = "MSIE 5.5";
		} else if(agent.indexOf("MSIE") > -1 || agent.indexOf("Trident") >-1) { // other IE
			result = "MSIE";
		} else { // another
			result = "";
		}

		return result;
	}

	/**
	 * Compares the extension without its dot, ignoring case, so "Xlsx" maps to application/xlsx.
	 * HTML and MHT both give text/html, and CSV and TXT both give text/plain. Any unlisted
	 * extension returns "", which callers still pass to setContentType.
	 */
	private String mimeTypeOf(String ext) {
		String mime = "";

		if(ext.equalsIgnoreCase("HTML")) {
			mime = "text/html";
		} else if(ext.equalsIgnoreCase("MHT")) {
			mime = "text/html";
		} else if(ext.equalsIgnoreCase("PDF")) {
			mime = "application/pdf";
		} else if(ext.equalsIgnoreCase("DOC")) {
			mime = "application/doc";
		} else if(ext.equalsIgnoreCase("PPT")) {
			mime = "application/ppt";
		} else if(ext.equalsIgnoreCase("XLS")) {
			mime = "application/excel";
		} else if(ext.equalsIgnoreCase("HWP")) {
			mime = "application/hwp";
		} else if(ext.equalsIgnoreCase("TIF")) {
			mime = "image/tiff";
		} else if(ext.equalsIgnoreCase("CSV")) {
			mime = "text/plain";
		} else if(ext.equalsIgnoreCase("TXT")) {
			mime = "text/plain";	
		} else if(ext.equalsIgnoreCase("JPG")) {
			mime = "image/jpeg";
		} else if(ext.equalsIgnoreCase("GIF")) {
			mime = "image/gif";
		} else if(ext.equalsIgnoreCase("PNG")) {
			mime = "image/png";
		} else if(ext.equalsIgnoreCase("SVG")) {
			mime = "image/svg+xml";
		} else if(ext.equalsIgnoreCase("xlsx")) {
			mime = "application/xlsx";
		} else if(ext.equalsIgnoreCase("zip")) {
			mime = "application/zip";
		} 		   

		return mime;
	}

	/**
	 * Only "attachment", in any letter case, yields "attachment". A null or any other value yields
	 * "inline".
	 */
	private String dispositionTypeOf(String value) {
		if("attachment".equalsIgnoreCase(value)) return "attachment";
		return "inline";
	}

	/**
	 * Used after a handler has failed. It encodes the message as UTF-8, echoes it to standard
	 * output, writes it, and closes the response stream. No content type is set here, and every
	 * exception is swallowed, so an error reply can never throw back into the handler's catch
	 * block.
	 */
	private void writeText(HttpServletResponse response, String message){
		try {
			byte[] jsonBytes = message.getBytes(CHARSET);
			System.out.println(new String(jsonBytes, "utf-8"));
			OutputStream out = response.getOutputStream();
			out.write(jsonBytes, 0, jsonBytes.length);
			out.close();
		} catch (Exception ignore) {
		}
	}
	/** 
	 * OrangeServer의 보안 설정 중 SessionVerify에 대한 검사를 수행하는 Method
	 * @param request
	 * @throws SchedulerException2
	 */
	private void checkSession(HttpServletRequest request)
			throws SchedulerException2 {
		// SecurityPolicy 객체에서 보안 설정 값을 가져온다
		String[] sessionKeys = ResourceManager.getInstance().getSecurityPolicyManagerEx().svgViewerBindSessionKeys;
			
		// Session Key가 없으면 Session확인을 하지 않는다.
		if(sessionKeys.length == 0) {
			// An empty key list turns the check off before any session is touched. This lets the
			// viewer run without an HTTP session.
			LOG.debug("Session does not check.");
			return;
		}
		
		// http session이 없는 경우 에러를 발생한다. (보안상 Session을 새로 생성하지 않도록 함)
		HttpSession
		httpSession = request.getSession(false);
		// getSession(false) never creates a session. A request without one is rejected with
		// SVGVIEWER_SESSIONKEY_NOT_FOUND instead of being given a fresh, empty session.
		if(httpSession == null) {
			String
			errorMsg = "session is null.";
			LOG.error(errorMsg);

			// 보안정책 위반인 경우에는 Syscode에 27000007을 넘기도록 한다.
			throw new SchedulerException2(OZErrorCode.SVGVIEWER_SESSIONKEY_NOT_FOUND, errorMsg);
		}

		// Session Key들이 모두 존재하지 않는 경우에는 에러를 발생한다.
		for(int i=0; i<sessionKeys.length; i++) {
			// The check passes as soon as any one configured key is present. With keys {"a","b"},
			// a session holding only "b" passes on the second iteration.
			if(httpSession.getAttribute(sessionKeys[i]) != null) break;
			// Reached only on the last index after every earlier key was missing. The message
			// therefore names only the last key. With keys {"a","b"} and neither set, it reads
			// "Session key [b] is null.".
			if(i == (sessionKeys.length-1)) {
				String
				errorMsg = "Session key ["+sessionKeys[i]+"] is null.";
				LOG.error(errorMsg);
			
				// 보안정책 위반인 경우에는 Syscode에 27000007을 넘기도록 한다.
				throw new SchedulerException2(OZErrorCode.SVGVIEWER_SESSIONKEY_NOT_FOUND, errorMsg);
			}
		}
		
		LOG.debug("session check is successed.");
	}
	/**
	 * 파라메터가 없는경우 Empty 문자열을 리턴한다.
	 * @param request
	 * @param key
	 * @return
	 */
	private String getParamOrEmpty(HttpServletRequest request, String key) {
		// Turns a missing parameter into "". processorID can then be forwarded to the scheduler
		// and logged without null checks.
		String ret = request.getParameter(key);
		if(ret == null) ret = "";
		return ret;
	}
	
	/**
	 * Format Log Prefix
	 * @param processorID
	 * @return	"String"
	 */
	public String formatLogPrefix(String processorID) {
		// Empty or null gives ""; "p7" gives "[p7] ". Log lines then start with the processor tag
		// only when there is one.
		if(StringUtil.isEmpty(processorID)) return "";
		else return "[" + processorID + "] ";
	}
	
	/**
	 * function : newFrame
	 * @param request
	 * @param response
	 */
	private void handleNewFrame(HttpServletRequest request, HttpServletResponse response) {
		// The processor id is both the log prefix and a field of the scheduler request, so
		// scheduler-side logs can be matched to this call.
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "newFrame" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;

		try{
			// newFrame starts a document, so it needs only the JSON body and no token. An empty
			// body is rejected before the session check runs.
			String jsonData = readRequestBody(request, "newFrame");
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			// 세션이 존재하는 경우 세션 ID의 hashCode를 processor에 전달한다.
			int hashCode = 0;
			// With no session, the hash stays 0. Follow-up handlers decode their token with the
			// same session-id hash, so a token only decodes correctly within the session that
			// created it.
			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) hashCode = httpSession.getId().hashCode();
			
			// Scheduler info 호출
			SchedulerInfo scheduler = schdMgr.getSchedulers().nextScheduler();
			
			// Connection 설정
			s = connectChannel(scheduler);
			// Without the health check, a single connect attempt on the first scheduler decides
			// the outcome.
			if(resourceManager.getSVGViewerManager().isHealthCheckActive()) {
				SchedulerInfo sch_bak = scheduler;
				
				// Retries round the rotation. With schedulers A, B and C where all three fail, A
				// fails and B is tried, B fails and C is tried, C fails and nextScheduler returns
				// A. That matches sch_bak, so the last SchedulerException is rethrown.
				while(true) {
					try {
						sock = s.connect();
						break;
					} catch(SchedulerException e) {
						// 다음 스케쥴러로 재시도하고, 처음 스케쥴러로 돌아오면 포기한다.
						scheduler = schdMgr.getSchedulers().nextScheduler();
						// Compares object identity, so the retry stops only when nextScheduler
						// hands back the very same SchedulerInfo instance it returned first.
						if(scheduler == sch_bak) {
							throw e;
						} else {
							s = connectChannel(scheduler);
						}
					}
				}
			} else {
				sock = s.connect();
			}

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// The alias sent is that of the scheduler actually connected after any retries.
			// Follow-up actions route by the alias found in the token's second part.
			sreq.setType(110);
			sreq.setAlias(scheduler.alias);
			sreq.setJsonString(jsonData);
			sreq.setHashCode(hashCode);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			// The scheduler's JSON is passed to the client without being parsed.
			jsonString = sres.getJsonString();

			// Compression happens before the headers are set, so Content-Length below uses the
			// final, possibly gzipped length.
			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();	
		} catch(IOException ie){
			
			// This catch takes any IOException from the try block, not just compression errors.
			// All of them are reported with SVGVIEWER_GZIP_IOERROR in the same JSON shape as the
			// other errors.
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
					+ ie.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException se) {
			
			// SchedulerException comes from connect, send or receive, including a rethrow after a
			// full retry cycle. It is reported as a scheduler network error.
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
					+ jsonErrorMid + se.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2) {
			
			// SchedulerException2 carries its own code. Validation, session and body-reading
			// failures keep their specific codes in the reply.
			jsonString = jsonErrorHead + se2.code
					+ jsonErrorMid + se2.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			
			// Logs the scheduler's reply on success, or the error JSON on failure, since both end
			// up in jsonString.
			LOG.debug("newFrmae return value=" + jsonString);
		}
	}

	/**
	 * function : checkStatus
	 * @param request
	 * @param response
	 */
	private void handleCheckStatus(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "checkStatus" + "]");

		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;

		try{
			// The token comes from the query, while the body is read right after. The body is
			// therefore consumed and recorded even when the token check then fails.
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "checkStatus");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			// Decoding happens only when a session exists. Without one, the token is split exactly
			// as the client sent it.
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			// For example, "T1@SEP@sched2" gives param[0]="T1" and param[1]="sched2". The
			// scheduler is then looked up by "sched2".
			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			// Status checks go back to the scheduler named in the token, not the next one in the
			// rotation, because that scheduler holds the work started by newFrame.
			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			// This status poll and the other check actions pass 5000 to connect. The fetch and
			// request actions use the no-argument connect.
			sock = s.connect(5000); 
			
			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 111 marks the status check. The numbers 110 to 130 used across the handlers
			// tell the scheduler which action is asked for.
			sreq.setType(111);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();	
		} catch(IOException ie){
			
			// The error reply uses the same keys as a normal status reply. complete and
			// total_complete are false and the document fields are null; only errcode and errmsg
			// change between the three catches.
			jsonString = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,"
				+ "\"errcode\":" +OZErrorCode.SVGVIEWER_GZIP_IOERROR+",\"errmsg\":\""
				+ ie.getMessage() + "\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,"
				+ "\"errcode\":" +OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR+",\"errmsg\":\""
				+ e.getMessage() + "\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,"
				+ "\"errcode\":" +se2.code+",\"errmsg\":\""
				+ se2.getMessage() + "\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, jsonString);
			return;
		} finally {
			LOG.debug("checkStatus return value=" + jsonString);
		}
	}

	/**
	 * function : getPage
	 * @param request
	 * @param response
	 */
	private void handleGetPage(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getPage" + "]");

		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;
		// success and item_length tell the outer finally whether to log the byte count or the
		// error JSON.
		boolean success = false;
		OZDataInputStream in = null;
		int item_length = 0;
		
		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "getPage");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 112 requests one page of the document named by the token, with the JSON body
			// selecting what to fetch.
			sreq.setType(112);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);
			
			// Send Request (socket close 하지 않고 보냄)
			s.sendMessage(sock, sreq);

			// get response (read Response)
			sres = (OZSCHDResponseSVGViewer)s.receiveMessageNotClose(sock); 
			in = sres.getInputStream();
			// A result of "true" in any case means page data follows. Otherwise errMsg decides
			// which error is raised.
			String result = sres.getResult(); 
			String errMsg = sres.getErrMsg();
			try{ 		
				if(result.equalsIgnoreCase("true")) { 
					// The leading int must be consumed before the page bytes can be copied. Its
					// value is only logged next to the copied count.
					int source_size = in.readInt();
	
					setNoCacheHeaders(response);
					
					response.setContentType("image/svg+xml; charset=utf-8");
					
					OutputStream out = response.getOutputStream();
					
					boolean gzipSupport = false;
					String acceptEncoding = request.getHeader("Accept-Encoding");
					// The gzip test is done inline rather than through gzipIfAccepted because the
					// body is streamed, not held as a byte array.
					if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1){
						response.setHeader("Content-Encoding", "gzip");
						gzipSupport = true;
					}
						
					// A client that accepts gzip gets the bytes as received under Content-Encoding
					// gzip. Any other client gets them through FileCopyUtils.copyDecompressed.
					if(gzipSupport){
						item_length = FileCopyUtils.copy(in, out);
					} else {
						item_length = FileCopyUtils.copyDecompressed(in, out);
					}
					
					response.setContentLength(item_length);
						
					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);
					
					
					out.close();
	
					success = true;
	
				} else if(errMsg.equalsIgnoreCase("27000008")) { //보고서가 만료가 된경우 
					LOG.error("getPage Error :Report has expired.");
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_PAGE_EXPIRED, "Report has expired.");
				} else {
					LOG.error("getPage Error :"+errMsg);
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR, errMsg);
				} 
			} finally{
				// Runs on success and on both thrown errors above. The stream is closed first, and
				// the socket close is attempted only after the stream has closed.
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			} 
		} catch(IOException ie){ 
            
			// Error shape for the binary actions: {"errcode":N,"errmsg":"..."}. There is no token
			// or info field.
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
				+ ie.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
				+ jsonErrorMid + e.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			jsonString = plainErrorHead + se2.code
			+ jsonErrorMid + se2.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			// The finally block logs the SVG byte count on success, or the error JSON on failure.
			if (success) { 
				LOG.debug("svg size = "+item_length);
			} else {
				LOG.debug("getPage return value=" + jsonString);
			}
		}	
	}

	/**
	 * function : requestExport
	 * @param request
	 * @param response
	 */
	private void handleRequestExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "requestExport" +"]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			
			// The JSON body carries the export options, and both the body and the token are
			// required.
			jsonData = readRequestBody(request, "requestExport");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 113 starts an export of the document named by the token.
			sreq.setType(113);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();	
		} catch(IOException ie){
			
			// This reply uses jsonErrorHead with plainErrorTail, giving
			// {"token":"","errcode":N,"errmsg":"..."} without the info field that newFrame errors
			// carry.
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
					+ ie.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
					+ jsonErrorMid + e.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = jsonErrorHead + se2.code
					+ jsonErrorMid + se2.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("requestExport return value=" + jsonString);
		}
	}

	/**
	 * function : checkExport 
	 * @param request
	 * @param response
	 */
	private void handleCheckExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "checkExport" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "checkExport");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 114 polls an export started by requestExport.
			sreq.setType(114);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();
		} catch(IOException ie){
			
			// Error shape for export and print polls:
			// {"errcode":N,"errmsg":"...","complete":false}.
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
	         	    	+ ie.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
	         	    	+ jsonErrorMid + e.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = plainErrorHead + se2.code
	         	    	+ jsonErrorMid + se2.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("checkExport return value=" + jsonString);
		}
	}


	/**
	 * function : getExport
	 *  
	 * @param request
	 * @param response
	 * 
	 */
	private void handleGetExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getExport" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();	

		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		// charSet holds the optional zip.encoding parameter, "" when missing, and is forwarded
		// unchanged to the scheduler.
		String token, scheduler, exptoken, charSet;

		OZDataInputStream in = null;
		try{
			// No body is read here, so serviceParameterString keeps whatever an earlier
			// body-reading call stored.
			token = request.getParameter(TOKEN_KEY);
			exptoken = request.getParameter(EXPORT_TOKEN_KEY);

			charSet = request.getParameter(ZIP_ENCODING_KEY);
			if(StringUtil.isEmpty(charSet)) charSet = "";

			LOG.debug("token:" + token);
			LOG.debug("export token:" + exptoken);
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			// A missing export token is reported with the same NOTOKENVALUE code as a missing
			// document token.
			if(StringUtil.isEmpty(exptoken)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Export token Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 115 fetches a finished export. It sends the export token and charset instead of
			// JSON.
			sreq.setType(115);
			sreq.setToken(token);
			sreq.setExportToken(exptoken);
			sreq.setCharSet(charSet);
			sreq.setProcessorID(processorID);

			// Send Request (can't close sock)
			s.sendMessage(sock,sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessageNotClose(sock); 
			in = sres.getInputStream();
			try {
				// The size comes before the result check because both branches need it: success
				// logs it, and failure reads exactly that many bytes of error text.
				int source_size = in.readInt();

				String result = sres.getResult();
				String exportFileName = sres.getExportFileName();

				if(result.equalsIgnoreCase("true")) {

					LOG.debug("fileName =" + exportFileName);

					String userAgent = request.getHeader("user-agent");

					// Downloads of exports are always offered as attachments. The print handlers
					// take the disposition from a request parameter instead.
					String displayType = "attachment"; 
					String encodingType = CHARSET;

					// For "Report.PDF", lastIndexOf gives 6 and dotIndex 7, so tmpName is "PDF",
					// fileName is "Report.pdf" and mime is application/pdf. A name with no dot
					// makes substring(0, -1) throw, which the outer catch turns into a 404.
					int dotIndex = exportFileName.lastIndexOf(".")+1;
					String tmpName = exportFileName.substring(dotIndex);
					String fileName = exportFileName.substring(0, dotIndex-1)+"."+tmpName.toLowerCase();
					String ext = tmpName.toLowerCase();
					String mime = mimeTypeOf(tmpName);

					String browserType = detectBrowser(userAgent);

					// For MHT, agents without the "MSIE" marker get ".mht" renamed to ".html"
					// under text/html. Agents with the marker keep the name and get
					// message/rfc822.
					if(ext.equalsIgnoreCase("MHT")) { // mht 일때
						if(browserType.indexOf("MSIE") == -1) { // ie가 아닐 때
							fileName = StringUtil.replaceAll(fileName, ".mht", ".html");
						} else { 
							mime = "message/rfc822";
						}
					}

					setNoCacheHeaders(response);
					response.setContentType(mime);

					// The 5.5 branch omits the disposition type and sends only the filename. The
					// other two branches differ only in how the name is encoded.
					if(browserType.indexOf("MSIE 5.5") > -1) { // IE 5.5
						String euc_fileName = FileNameEncoder.encode(fileName, encodingType);
						response.setHeader("Content-Disposition", "filename=" + euc_fileName + ";");						
					} else if(browserType.indexOf("MSIE") > -1) { // IE 5.5 over
						String euc_fileName = FileNameEncoder.encode(fileName, encodingType);
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					} else { // another
						// Reinterpreting the UTF-8 bytes as ISO-8859-1 makes the container write
						// the original UTF-8 bytes back into the header. "é" becomes two Latin-1
						// characters that leave as the same two bytes.
						String euc_fileName = new String(fileName.getBytes("UTF-8"), "8859_1");
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					}

					OutputStream out = response.getOutputStream();
						
					// The export bytes are copied as received, and no Content-Length is set on
					// this path.
					int item_length = FileCopyUtils.copy(in, out);

					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);

					out.close();

				} else {
					// On failure, the payload is error text of exactly source_size bytes. It is
					// read in full, logged as UTF-8, and the client gets a 404.
					byte[] jsonData_byte = new byte[source_size];

					int totalBytesRead = 0;
					int bytesRead = 0;
					// read may return fewer bytes than asked, so the loop keeps going. With 300
					// expected bytes, reads of 200 and then 100 fill the buffer.
					while (totalBytesRead < source_size) {
						bytesRead = in.read(jsonData_byte, totalBytesRead, source_size- totalBytesRead);
						totalBytesRead = totalBytesRead + bytesRead;
					}
					LOG.error("getExport Error :"+new String(jsonData_byte,"UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
				}

			} finally { 
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		} catch(Exception e) {

			// Unlike the JSON actions, every failure here, including a missing token or a failed
			// session check, ends as a bare 404. The IOException from sendError is ignored.
			LOG.error("getExport Error :"+e.getMessage());

			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
			} catch (IOException le) {
			}
		} 
	}

	/**
	 * function : requestPrint
	 * 
	 * @param request
	 * @param response
	 */
	private void handleRequestPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "requestPrint" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "requestPrint"); 
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 116 starts a print job for the document named by the token, with print options
			// in the JSON body.
			sreq.setType(116);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();
		} catch(IOException ie){
			
			// Same JSON shape as requestExport errors: {"token":"","errcode":N,"errmsg":"..."}.
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
					+ ie.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
					+ jsonErrorMid + e.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = jsonErrorHead + se2.code
					+ jsonErrorMid + se2.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("requestPrint return value=" + jsonString);
		}
	}

	/**
	 * function : checkPrint
	 * 
	 * @param request
	 * @param response
	 */
	private void handleCheckPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "checkPrint" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "checkPrint");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			// Print polls, like status polls, pass 5000 to connect.
			sock = s.connect(5000);

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 117 polls a print job started by requestPrint.
			sreq.setType(117);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();
		} catch(IOException ie){
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
	         	    	+ ie.getMessage() + "\",\"complete\":false}";			
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
	         	    	+ jsonErrorMid + e.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = plainErrorHead + se2.code
	         	    	+ jsonErrorMid + se2.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("checkPrint return value=" + jsonString);
		}
	}

	/**
	 * function : getPrint
	 * 
	 * @param request
	 * @param response
	 * 
	 */
	private void handleGetPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getPrint" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String token, scheduler, exptoken;

		OZDataInputStream in = null;

		try{
			token = request.getParameter(TOKEN_KEY);
			// The print token is read into exptoken and sent through setExportToken. The
			// missing-token message therefore still says "Export token".
			exptoken = request.getParameter(PRINT_TOKEN_KEY);
			LOG.debug("token:" + token);
			LOG.debug("print token:" + exptoken);
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			if(StringUtil.isEmpty(exptoken)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Export token Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);

			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 118 fetches the finished print output.
			sreq.setType(118);
			sreq.setToken(token);
			sreq.setExportToken(exptoken);
			sreq.setProcessorID(processorID);

			// Send Request (can't close sock)
			s.sendMessage(sock,sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessageNotClose(sock); // 원본 데이터 수신
			in = sres.getInputStream();
			
			try {
				int source_size = in.readInt();

				String result = sres.getResult();
				String exportFileName = sres.getExportFileName();

				if(result.equalsIgnoreCase("true")) {
					
					LOG.debug("fileName =" + exportFileName);
					
					String userAgent = request.getHeader("user-agent");
					// The client chooses inline or attachment through OZ-Content-Disposition-Type.
					// Because dispositionTypeOf never returns an empty string, the isEmpty test
					// below never changes the value.
					String displayType = dispositionTypeOf(request.getParameter("OZ-Content-Disposition-Type"));
					String encodingType = CHARSET;
					if(StringUtil.isEmpty(displayType)) displayType = "inline";	
					int dotIndex = exportFileName.lastIndexOf(".")+1;

					String tmpName = exportFileName.substring(dotIndex);
					String fileName = exportFileName.substring(0, dotIndex-1)+"."+tmpName.toLowerCase();
					// Print output is always sent as PDF, whatever extension the scheduler's file
					// name carries.
					String mime = "application/pdf";

					String browserType = detectBrowser(userAgent);

					setNoCacheHeaders(response);
					response.setContentType(mime);
					
					// The same FileNameEncoder result is used in every browser branch, unlike
					// getExport, which uses a Latin-1 trick for agents without the IE marker.
					String euc_fileName = FileNameEncoder.encode(fileName, encodingType);
					
					if(browserType.indexOf("MSIE 5.5") > -1) { // IE 5.5
						response.setHeader("Content-Disposition", "filename=" + euc_fileName + ";");
					} else if(browserType.indexOf("MSIE") > -1) { // IE 5.5 over
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					} else { // another
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					}

					// Content-Length comes from the size field before copying. The scheduler's
					// size field must therefore match the bytes that follow.
					response.setContentLength(source_size);
					
					OutputStream out = response.getOutputStream();
						
					int item_length = FileCopyUtils.copy(in, out);

					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);

					out.close();

				} else {
					byte[] jsonData_byte = new byte[source_size];
					int totalBytesRead = 0;
					int bytesRead = 0;
					while (totalBytesRead < source_size) {
						bytesRead = in.read(jsonData_byte, totalBytesRead, source_size- totalBytesRead);
						totalBytesRead = totalBytesRead + bytesRead;
					}
					LOG.error("getExport Error :"+new String(jsonData_byte,"UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
				}
			} finally{ 
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			} 
		} catch(Exception e) {
			
			LOG.error("getPrint Error :"+e.getMessage());
		
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
			} catch (IOException le) {
			}
		} 
	}

	private void handleRequestSchedulerPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "requestSchedulerPrint" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;

		try {
			// setCharacterEncoding must run before any parameter is read, because the container
			// decodes parameters using the encoding in force at that moment. getDeclaredMethod
			// only finds a method declared on the exact runtime request class. If that lookup
			// throws, the warning is logged and UTF-8 is never applied.
			if(!charEncodingChecked&&setCharEncodingMethod==null) {
				charEncodingChecked = true;
				setCharEncodingMethod = request.getClass().getDeclaredMethod("setCharacterEncoding", new Class[] {String.class});
			}
			if(setCharEncodingMethod!=null) setCharEncodingMethod.invoke(request, new Object[]{"UTF-8"});
		} catch(Exception e){
			LOG.warn(e.getMessage(), e);
		}
		try{
			// doc.cnt is parsed with a default of 0, and a count of 0 is rejected. For each
			// document i from 1 to the count, both ozd{i} and param{i} are required.
			int doccnt = StringUtil.toIntOrDefault(request.getParameter("doc.cnt"), 0);
			String[] ozd = null;
			String[] param = null;
			
			if(doccnt==0) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "The \"doc.cnt\" parameter not found.");
			
			ozd = new String[doccnt];
			param = new String[doccnt];

			// With doc.cnt=2, the loop reads ozd1, param1, ozd2 and param2. The first missing or
			// empty value stops it with "Document parameters not found.".
			for(int i=0; i<ozd.length; i++) {
				ozd[i] = request.getParameter("ozd" + (i+1));
				param[i] = request.getParameter("param" + (i+1));
				if(StringUtil.isEmpty(ozd[i]) || StringUtil.isEmpty(param[i])) {
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "Document parameters not found.");
				}
			}

			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			// 세션이 존재하는 경우 세션 ID의 hashCode를 processor에 전달한다.
			int hashCode = 0;
			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) hashCode = httpSession.getId().hashCode();

			// Scheduler info 호출
			SchedulerInfo scheduler = schdMgr.getSchedulers().nextScheduler();

			// Connection 설정
			s = connectChannel(scheduler);
			
			if(resourceManager.getSVGViewerManager().isHealthCheckActive()) {
				SchedulerInfo sch_bak = scheduler;
				
				while(true) {
					try {
						sock = s.connect();
						break;
					} catch(SchedulerException e) {
						// 다음 스케쥴러로 재시도하고, 처음 스케쥴러로 돌아오면 포기한다.
						scheduler = schdMgr.getSchedulers().nextScheduler();
						if(scheduler == sch_bak) {
							throw e;
						} else {
							s = connectChannel(scheduler);
						}
					}
				}
			} else {
				sock = s.connect();
			}

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 122 carries the scheduler alias, the document count, the parallel ozd and param
			// arrays, and the session hash in place of a JSON body.
			sreq.setType(122);
			sreq.setAlias(scheduler.alias);
			sreq.setDocCnt(doccnt);
			sreq.setOZDS(ozd);
			sreq.setParmas(param);
			sreq.setHashCode(hashCode);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();

		} catch(IOException ie){
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
					+ ie.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
					+ jsonErrorMid + e.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			jsonString = jsonErrorHead + se2.code
					+ jsonErrorMid + se2.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("requestHTML5Print return value=" + jsonString);
		}
	}
	
	private void handleCheckSchedulerPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "checkSchedulerPrint" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String token, scheduler;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			// Only the token is required here; no body is read for this poll.
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect(5000);

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 123 polls a scheduler print job, identified by the token part alone.
			sreq.setType(123);
			sreq.setToken(token);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();
		} catch(IOException ie){
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
	         	    	+ ie.getMessage() + "\",\"complete\":false}";			
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
	         	    	+ jsonErrorMid + e.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = plainErrorHead + se2.code
	         	    	+ jsonErrorMid + se2.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("checkPrint return value=" + jsonString);
		}
	}
	
	private void handleGetSchedulerPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getSchedulerPrint" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String token, scheduler;

		OZDataInputStream in = null;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);

			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 124 fetches scheduler print output. Only the token identifies it; there is no
			// separate print token.
			sreq.setType(124);
			sreq.setToken(token);
			sreq.setProcessorID(processorID);

			// Send Request (can't close sock)
			s.sendMessage(sock,sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessageNotClose(sock); // 원본 데이터 수신
			in = sres.getInputStream();
			
			try {
				int source_size = in.readInt();

				String result = sres.getResult();
				String exportFileName = sres.getExportFileName();

				if(result.equalsIgnoreCase("true")) {
					
					LOG.debug("fileName =" + exportFileName);
					
					String userAgent = request.getHeader("user-agent");
					String displayType = dispositionTypeOf(request.getParameter("OZ-Content-Disposition-Type"));
					String encodingType = CHARSET;
					if(StringUtil.isEmpty(displayType)) displayType = "inline";	
					int dotIndex = exportFileName.lastIndexOf(".")+1;

					String tmpName = exportFileName.substring(dotIndex);
					String fileName = exportFileName.substring(0, dotIndex-1)+"."+tmpName.toLowerCase();
					String mime = "application/pdf";

					String browserType = detectBrowser(userAgent);

					response.setContentType(mime);

					String euc_fileName = FileNameEncoder.encode(fileName, encodingType);
					
					if(browserType.indexOf("MSIE 5.5") > -1) { // IE 5.5
						response.setHeader("Content-Disposition", "filename=" + euc_fileName + ";");
					} else if(browserType.indexOf("MSIE") > -1) { // IE 5.5 over
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					} else { // another
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					}

					// Cache headers go out here after the disposition header. Any order works as
					// long as they are set before the output stream is obtained and written.
					setNoCacheHeaders(response);
					response.setContentLength(source_size);
					
					OutputStream out = response.getOutputStream();
						
					int item_length = FileCopyUtils.copy(in, out);

					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);

					out.close();

				} else {
					byte[] jsonData_byte = new byte[source_size];
					int totalBytesRead = 0;
					int bytesRead = 0;
					while (totalBytesRead < source_size) {
						bytesRead = in.read(jsonData_byte, totalBytesRead, source_size- totalBytesRead);
						totalBytesRead = totalBytesRead + bytesRead;
					}
					LOG.error("getExport Error :"+new String(jsonData_byte,"UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
				}
			} finally{
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			} 
		} catch(Exception e) {
			
			LOG.error("getPrint Error :"+e.getMessage());
		
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
			} catch (IOException le) {
			}
		} 
	}
	
	private void handleRequestSchedulerExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "requestSchedulerExport" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;

		try {
			if(!charEncodingChecked&&setCharEncodingMethod==null) {
				charEncodingChecked = true;
				setCharEncodingMethod = request.getClass().getDeclaredMethod("setCharacterEncoding", new Class[] {String.class});
			}
			if(setCharEncodingMethod!=null) setCharEncodingMethod.invoke(request, new Object[]{"UTF-8"});
		} catch(Exception e){
			LOG.warn(e.getMessage(), e);
		}
		try{
			int doccnt = StringUtil.toIntOrDefault(request.getParameter("doc.cnt"), 0);
			String[] ozd = null;
			String[] param = null;
			
			if(doccnt==0) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "The \"doc.cnt\" parameter not found.");
			
			ozd = new String[doccnt];
			param = new String[doccnt];

			for(int i=0; i<ozd.length; i++) {
				ozd[i] = request.getParameter("ozd" + (i+1));
				param[i] = request.getParameter("param" + (i+1));
				if(StringUtil.isEmpty(ozd[i]) || StringUtil.isEmpty(param[i])) {
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "Document parameters not found.");
				}
			}

			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			// 세션이 존재하는 경우 세션 ID의 hashCode를 processor에 전달한다.
			int hashCode = 0;
			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) hashCode = httpSession.getId().hashCode();

			// Scheduler info 호출
			SchedulerInfo scheduler = schdMgr.getSchedulers().nextScheduler();

			// Connection 설정
			s = connectChannel(scheduler);
			
			if(resourceManager.getSVGViewerManager().isHealthCheckActive()) {
				SchedulerInfo sch_bak = scheduler;
				
				while(true) {
					try {
						sock = s.connect();
						break;
					} catch(SchedulerException e) {
						// 다음 스케쥴러로 재시도하고, 처음 스케쥴러로 돌아오면 포기한다.
						scheduler = schdMgr.getSchedulers().nextScheduler();
						if(scheduler == sch_bak) {
							throw e;
						} else {
							s = connectChannel(scheduler);
						}
					}
				}
			} else {
				sock = s.connect();
			}

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 125 starts a scheduler export with the same document arrays and session hash as
			// requestSchedulerPrint.
			sreq.setType(125);
			sreq.setAlias(scheduler.alias);
			sreq.setDocCnt(doccnt);
			sreq.setOZDS(ozd);
			sreq.setParmas(param);
			sreq.setHashCode(hashCode);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();

		} catch(IOException ie){
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
					+ ie.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			jsonString = jsonErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
					+ jsonErrorMid + e.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			jsonString = jsonErrorHead + se2.code
					+ jsonErrorMid + se2.getMessage() + jsonErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			
			LOG.debug("requestSchedulerExport return value=" + jsonString);
		}
	}
	
	private void handleCheckSchedulerExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "checkSchedulerExport" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String token, scheduler;

		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect(5000);

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 126 polls a scheduler export, identified by the token alone.
			sreq.setType(126);
			sreq.setToken(token);
			sreq.setProcessorID(processorID);

			// Send Request
			s.sendMessage(sock, sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessage(sock);
			jsonString = sres.getJsonString();

			byte[] data = gzipIfAcceptedText(request, response, jsonString);
			
			setNoCacheHeaders(response);
			response.setContentType(JSON_CONTENT_TYPE);
			response.setContentLength(data.length);

			OutputStream out = response.getOutputStream();
			out.write(data,0,data.length);
			out.close();
		} catch(IOException ie){
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
	         	    	+ ie.getMessage() + "\",\"complete\":false}";			
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
	         	    	+ jsonErrorMid + e.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			
			jsonString = plainErrorHead + se2.code
	         	    	+ jsonErrorMid + se2.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonString);
			return;
		} finally {
			LOG.debug("checkExport return value=" + jsonString);
		}
	}
	
	private void handleGetSchedulerExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getSchedulerExport" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();	

		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String token, scheduler, charSet;

		OZDataInputStream in = null;
		try{
			token = request.getParameter(TOKEN_KEY);

			charSet = request.getParameter(ZIP_ENCODING_KEY);
			if(StringUtil.isEmpty(charSet)) charSet = "";

			LOG.debug("token:" + token);
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist.");
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 127 fetches the finished scheduler export, forwarding the optional zip.encoding
			// charset.
			sreq.setType(127);
			sreq.setToken(token);
			sreq.setCharSet(charSet);
			sreq.setProcessorID(processorID);

			// Send Request (can't close sock)
			s.sendMessage(sock,sreq);

			// get response
			sres = (OZSCHDResponseSVGViewer) s.receiveMessageNotClose(sock); 
			in = sres.getInputStream();
			try {
				int source_size = in.readInt();

				String result = sres.getResult();
				String exportFileName = sres.getExportFileName();

				if(result.equalsIgnoreCase("true")) {

					LOG.debug("fileName =" + exportFileName);

					String userAgent = request.getHeader("user-agent");

					// Unlike getExport, the disposition here comes from the request parameter and
					// defaults to inline.
					String displayType = dispositionTypeOf(request.getParameter("OZ-Content-Disposition-Type")); 
					String encodingType = CHARSET;
					if(StringUtil.isEmpty(displayType)) displayType = "inline";	

					int dotIndex = exportFileName.lastIndexOf(".")+1;
					String tmpName = exportFileName.substring(dotIndex);
					String fileName = exportFileName.substring(0, dotIndex-1)+"."+tmpName.toLowerCase();
					// The MIME type follows the returned extension, so a ".zip" result is sent as
					// application/zip. There is no MHT special case here.
					String mime = mimeTypeOf(tmpName);

					String browserType = detectBrowser(userAgent);

					response.setContentType(mime);

					String euc_fileName = FileNameEncoder.encode(fileName, encodingType);
					
					if(browserType.indexOf("MSIE 5.5") > -1) { // IE 5.5
						response.setHeader("Content-Disposition", "filename=" + euc_fileName + ";");						
					} else if(browserType.indexOf("MSIE") > -1) { // IE 5.5 over
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					} else { // another
						response.setHeader("Content-Disposition", displayType + "; filename=" + euc_fileName + ";");
					}

					setNoCacheHeaders(response);
					response.setContentLength(source_size);
					
					OutputStream out = response.getOutputStream();
						
					int item_length = FileCopyUtils.copy(in, out);

					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);

					out.close();

				} else {
					byte[] jsonData_byte = new byte[source_size];

					int totalBytesRead = 0;
					int bytesRead = 0;
					while (totalBytesRead < source_size) {
						bytesRead = in.read(jsonData_byte, totalBytesRead, source_size- totalBytesRead);
						totalBytesRead = totalBytesRead + bytesRead;
					}
					LOG.error("getSchedulerExport Error :"+new String(jsonData_byte,"UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
				}

			} finally { 
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		} catch(Exception e) {

			LOG.error("getExport Error :"+e.getMessage());

			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND); //404 Not Found
			} catch (IOException le) {
			}
		} 
	}
	
	/**
	 * function : getMHTPage
	 * @param request
	 * @param response
	 */
	private void handleGetMHTPage(HttpServletRequest request, HttpServletResponse response){
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getMHTPage" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;
		boolean success = false;
		OZDataInputStream	in  = null;
		int item_length = 0;
		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "getMHTPage");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			// Only the alias is taken from the split; param[0] is passed directly to setToken
			// below.
			scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();
			
			//이미지호출 (분리되지 않은 전체 token을 사용)
			String baseURL = buildRequestBaseUrl(request);
			// The image URL carries the token exactly as the client sent it, before session
			// decoding. Each getIMAGE request then decodes it again in its own session. The token
			// is appended without URL encoding.
			baseURL += "?getIMAGE&token="+request.getParameter(TOKEN_KEY);	
						
			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 128 asks for the page as MHT. The scheduler receives the image base URL so the
			// generated document can point back to getIMAGE.
			sreq.setType(128);
			sreq.setToken(param[0]);
			sreq.setJsonString(jsonData);			
			sreq.setRequestURI(baseURL);	
			sreq.setProcessorID(processorID);

			// Send Request (socket close 하지 않고 보냄)
			s.sendMessage(sock, sreq);

			// get response (read Response)
			sres = (OZSCHDResponseSVGViewer)s.receiveMessageNotClose(sock);			
			in = sres.getInputStream();
			
			String result = sres.getResult(); 
			String errMsg = sres.getErrMsg();
			try{ 		

				if(result.equalsIgnoreCase("true")) { 
					int source_size = in.readInt();
	
					setNoCacheHeaders(response);
					
					//zip로 받지 안고 mht파일을 그대로 표시한다.
					response.setContentType("message/rfc822");
					// The second setContentType replaces the first, so the response goes out as
					// text/html.
					response.setContentType("text/html");
					
					OutputStream out = response.getOutputStream();
						
					boolean gzipSupport = false;
					String acceptEncoding = request.getHeader("Accept-Encoding");
					if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1){
						response.setHeader("Content-Encoding", "gzip");
						gzipSupport = true;
					}
					
					// mht 인라인 보기 추가
					response.setHeader("Content-Disposition", "inline" + ";");
					
					if(gzipSupport){
						item_length = FileCopyUtils.copy(in, out);
					} else {
						item_length = FileCopyUtils.copyDecompressed(in, out);
					}
					response.setContentLength(item_length);
					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);
										
					out.close();
	
					success = true;
	
				} else if(errMsg.equalsIgnoreCase("27000008")) { //보고서가 만료가 된경우 
					LOG.error("getPage Error :Report has expired.");
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_PAGE_EXPIRED, "Report has expired.");
				} else {
					LOG.error("getPage Error :"+errMsg);
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR, errMsg);
				} 
			} finally{
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			} 
		} catch(IOException ie){ 
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
				+ ie.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
				+ jsonErrorMid + e.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			jsonString = plainErrorHead + se2.code
			+ jsonErrorMid + se2.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			if (success) { 
				LOG.debug("mht size = "+item_length);
			} else {
				LOG.debug("getPage return value=" + jsonString);
			}
		}	
	}
	
	/**
	 * function : getIMAGE
	 * @param request
	 * @param response
	 */
	private void handleGetImage(HttpServletRequest request, HttpServletResponse response){
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getImage" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String token, docindex, pagenum, htmlstatus, filename;
		String scheduler;
		boolean success = false;
		OZDataInputStream in = null;
		int item_length = 0;
		try{
			// docindex, pagenum, htmlstatus and filename are forwarded to the scheduler as strings
			// without checks. Only the token is required.
			token		= request.getParameter(TOKEN_KEY);
			docindex	= request.getParameter("docindex");
			pagenum		= request.getParameter("pagenum");
			htmlstatus		= request.getParameter("htmlstatus");
			filename	= request.getParameter("filename");
			LOG.debug("token;" + token + ";docindex=" + docindex + ";pagenum=" + pagenum+";htmlstatus="+htmlstatus+";filename="+filename);
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();
			
			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 129 fetches one image referenced from an MHT page built by getMHTPage.
			sreq.setType(129);
			sreq.setToken(token);
			sreq.setDocindex(docindex);
			sreq.setPagenum(pagenum);
			sreq.setHtmlStatus(htmlstatus);
			sreq.setFileName(filename);
			sreq.setProcessorID(processorID);

			// Send Request (socket close 하지 않고 보냄)
			s.sendMessage(sock, sreq);

			// get response (read Response)
			sres = (OZSCHDResponseSVGViewer)s.receiveMessageNotClose(sock); 
			in = sres.getInputStream();
			String result = sres.getResult(); 
			// a type 129 answer carries its message where the file name goes
			String errMsg = sres.getExportFileName();
			try{ 		

				if(result.equalsIgnoreCase("true")) { 
					int source_size = in.readInt();
	
					setNoCacheHeaders(response);
					
					// Images are always labelled image/jpeg and always go through
					// copyDecompressed, whatever Accept-Encoding says. Content-Length is the
					// decompressed count.
					response.setContentType("image/jpeg");
					
					
					OutputStream out = response.getOutputStream();
					
					item_length = FileCopyUtils.copyDecompressed(in, out);
					response.setContentLength(item_length);
						
					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);
					
					
					out.close();
	
					success = true;
	
				} else if(errMsg.equalsIgnoreCase("27000008")) { //보고서가 만료가 된경우 
					LOG.error("getPage Error :Report has expired.");
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_PAGE_EXPIRED, "Report has expired.");
				} else {
					LOG.error("getPage Error :"+errMsg);
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR, errMsg);
				} 
			} finally{
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			} 
		} catch(IOException ie){ 
            
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
				+ ie.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
				+ jsonErrorMid + e.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			jsonString = plainErrorHead + se2.code
			+ jsonErrorMid + se2.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			if (success) { 
				LOG.debug("svg size = "+item_length);
			} else {
				LOG.debug("getPage return value=" + jsonString);
			}
		}	
	}
	
	/**
	 * function : getPDFPage
	 * @param request
	 * @param response
	 */
	private void handleGetPdfPage(HttpServletRequest request, HttpServletResponse response){
		String processorID = this.getParamOrEmpty(request, PROCESSOR_ID_KEY);
		LOG.debug(formatLogPrefix(processorID) + "Function Type [" + "getPDFPage" + "]");
		SchedulerManager schdMgr = this.resourceManager.getSVGViewerManager();
		String jsonString = "";
		SCHDTCPChannel s = null;
		Socket sock = null;
		OZSCHDRequestSVGViewer sreq = null;
		OZSCHDResponseSVGViewer sres = null;
		String jsonData, token, scheduler;
		boolean success = false;
		OZDataInputStream in = null;
		int item_length = 0;
		try{
			token = request.getParameter(TOKEN_KEY);
			LOG.debug("token:" + token);
			jsonData = readRequestBody(request, "getPDFPage");
			if(StringUtil.isEmpty(token)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOTOKENVALUE, "Token Value does not exist."); 
			if(StringUtil.isEmpty(jsonData)) throw new SchedulerException2(OZErrorCode.SVGVIEWER_RESTFUL_NOJSONVALUE, "JSON Value does not exist."); 
			
			// 보안을 위해, Session내에 정의된 Key값이 존재하는지 확인하기 위함
			checkSession(request);

			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) token = TokenUtil.decode(token, httpSession.getId().hashCode());

			String[] param = StringSplitUtil.split(token, SEPARATOR);
			token = param[0]; scheduler = param[1];

			SchedulerInfo sch = schdMgr.getSchedulers().getSchedulerByAlias(scheduler);

			// Connection 설정
			s = connectChannel(sch);
			sock = s.connect();

			// Param 설정
			sreq = new OZSCHDRequestSVGViewer();
			// Type 130 fetches the page as PDF for display in the browser.
			sreq.setType(130);
			sreq.setToken(token);
			sreq.setJsonString(jsonData);
			sreq.setProcessorID(processorID);

			// Send Request (socket close 하지 않고 보냄)
			s.sendMessage(sock, sreq);

			// get response (read Response)
			sres = (OZSCHDResponseSVGViewer)s.receiveMessageNotClose(sock); 
			in = sres.getInputStream();
			String result = sres.getResult(); 
			String errMsg = sres.getErrMsg();
			try{ 		
				if(result.equalsIgnoreCase("true")) { 
					int source_size = in.readInt();
	
					setNoCacheHeaders(response);
					
					response.setContentType("application/pdf");
					
					OutputStream out = response.getOutputStream();
										
					// pdf 인라인 보기
					response.setHeader("Content-Disposition", "inline" + ";");
					
					// PDF bytes are copied as received, without gzip negotiation, and shown
					// inline.
					item_length = FileCopyUtils.copy(in, out);
					response.setContentLength(item_length);
					
					LOG.debug("write Item size = "+item_length + ", source size = "+source_size);
										
					out.close();
	
					success = true;
	
				} else if(errMsg.equalsIgnoreCase("27000008")) { //보고서가 만료가 된경우 
					LOG.error("getPage Error :Report has expired.");
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_PAGE_EXPIRED, "Report has expired.");
				} else {
					LOG.error("getPage Error :"+errMsg);
					throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR, errMsg);
				} 
			} finally{
				if(in != null) {
					try {
						in.close();
						LOG.debug("Closed a input-stream.");

						if(sock != null){
							try{
								sock.close();
								LOG.debug("Released Socket");
							} catch (IOException ioe) {
								LOG.warn("Fail to close socket.", ioe);
							}
						}
					} catch (IOException e) {
						LOG.warn("Fail to close a inpu-stream.", e);
					}
				}
			} 
		} catch(IOException ie){ 
            
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_GZIP_IOERROR + jsonErrorMid
				+ ie.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException e){			
			jsonString = plainErrorHead + OZErrorCode.SVGVIEWER_SCHEDUlER_NETWORK_IOERROR
				+ jsonErrorMid + e.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} catch(SchedulerException2 se2){
			jsonString = plainErrorHead + se2.code
			+ jsonErrorMid + se2.getMessage() + plainErrorTail;
			writeText(response, jsonString);
			return;
		} finally {
			if (success) { 
				LOG.debug("pdf size = "+item_length);
			} else {
				LOG.debug("getPage return value=" + jsonString);
			}
		}	
	}

	/**
	 * Matches by prefix, in order, and returns -1 for null, empty or unknown names.
	 * "checkSchedulerExport" gives 1919. "getPage" does not catch "getPDFPage", because the fourth
	 * letters differ.
	 */
	public int serviceCodeOf(String serviceName){
		if(serviceName == null || "".equals(serviceName)) return -1;

		if(serviceName.startsWith("newFrame")) return 1901;
		else if(serviceName.startsWith("checkStatus")) return 1902;
		else if(serviceName.startsWith("getPage")) return 1903;
		else if(serviceName.startsWith("requestExport")) return 1904;
		else if(serviceName.startsWith("checkExport")) return 1905;
		else if(serviceName.startsWith("getExport")) return 1906;
		else if(serviceName.startsWith("requestPrint")) return 1907;
		else if(serviceName.startsWith("checkPrint")) return 1908;
		else if(serviceName.startsWith("getPrint")) return 1909;		
		else if(serviceName.startsWith("requestSchedulerPrint")) return 1914;
		else if(serviceName.startsWith("checkSchedulerPrint")) return 1915;
		else if(serviceName.startsWith("getSchedulerPrint")) return 1916;
		else if(serviceName.startsWith("requestSchedulerExport")) return 1918;
		else if(serviceName.startsWith("checkSchedulerExport")) return 1919;
		else if(serviceName.startsWith("getSchedulerExport")) return 1920;
		else if(serviceName.startsWith("getMHTPage")) return 1922;
		else if(serviceName.startsWith("getIMAGE")) return 1922;
		else if(serviceName.startsWith("getPDFPage")) return 1924;
		else return -1;
	}

	private String buildRequestBaseUrl(HttpServletRequest request) {
		StringBuffer result = new StringBuffer();
		result.append(request.getScheme())
					.append("://")
					.append(request.getServerName());

		if(request.getServerPort() != 80 && request.getServerPort() != 443){
			result.append(":").append(request.getServerPort()) ;
		}


		result.append(request.getRequestURI());            
		return result.toString();
	}
	
	/**
	 * cache off 설정
	 * 
	 * @param response
	 */
	private void setNoCacheHeaders(HttpServletResponse response){
		// set no cache
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		// addHeader keeps the first Cache-Control value and adds a second header line instead of
		// replacing it.
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache" );
		// An Expires date of 0 is the epoch, so the response counts as already expired.
		response.setDateHeader("Expires", 0);
	}
	
	public HttpServlet getHttpServlet() {
		return httpServlet;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	/**
	 * 로그인한 사용자 아이디를 넘기지 않는다.
	 */
	public String getUser() {
		// Always "", so the monitor shows no user for viewer requests.
		return "";
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getClientIP() {
		return clientIP;
	}

	public int getServiceCode() {
		// Recomputed on every call from serviceName. A name that matches no known prefix reports
		// -1.
		return serviceCodeOf(this.serviceName);
	}

	public String getServiceParameterString() {
		// Holds whatever readRequestBody stored last. Actions that read no body leave it
		// unchanged.
		return serviceParameterString;
	}

	public int getServiceStatus() {
		return serviceStatus;
	}

	/**
	 * db session 을 넘기지 않는다.
	 */
	public String getDBSessionIDList() {
		// Always "", because viewer actions hold no database sessions.
		return "";
	}

	public void setRecentLogData(RecentLogData recentLogData) {
		this.recentLogData = recentLogData;
	}

	public RecentLogData getRecentLogData() {
		return this.recentLogData;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getErrorStackTrace() {
		return this.errorStackTrace;
	}

	public String getThreadName() {
		// Reports the thread that calls this getter, not one stored with the request.
		return Thread.currentThread().getName();
	}

	public String getDBConns(){
		// Always "", like getDBSessionIDList.
		return "";
	}

}
