/*
 * Loads, holds and rewrites the scheduler's configuration as static state shared by the whole
 * process. startLoader creates the one instance whose constructor sets the shared logger.
 * loadSettings then resolves the home directory and file paths, and loadServerConfig reads the log
 * config file and the server properties file before applyConfiguration turns their keys into
 * fields, creates directories and restarts helper services. setProperties runs the same
 * applyConfiguration on values passed in, then saveConfigFiles writes ozscheduler.properties and
 * the server file back from the fields, reloading from disk if either step fails. Getters expose
 * the fields, getProperties and getHtml5SVGViewerProperties build snapshots in the key format the
 * loaders read, and separate methods manage the optional user-defined logger, idle-time service
 * and repository cleanup thread.
 */
package oz.scheduler.main;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.Authenticator;

import oz.framework.db.Auth;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.scheduler.idletime.OZSchedulerIdleTime;
import oz.scheduler.idletime.OZSchedulerIdleTimeException;
import oz.scheduler.idletime.OZSchedulerIdleTimeOZLog;
import oz.scheduler.repository.RepositoryFileCleanHandler;
import oz.scheduler.run.PasswordAuthenticator;
import oz.scheduler.svgviewer.SVGViewerRepositoryCleaner;
import oz.scheduler.udl.OZSchedulerUDLException;
import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.scheduler.udl.OZSchedulerUserDefinedLogger;
import oz.scheduler.udl.OZSchedulerUserDefinedLoggerOZLog;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.FallbackClassFactory;
import oz.util.file.PathUtil;

/**
 * 환경설정 속성을 관리한다.
 */
public class PropertiesManager {
    /**
     * Assigned only by the private constructor, which startLoader runs, so startLoader has to come
     * before any method that logs through it; otherwise the call throws NullPointerException.
     */
    private static OZLog logger = null;
    /**
     * Codes returned by isRemoveParamFile: loadLogConfigFile maps REMOVE_PARAM_FILE=false to 0 and
     * =none to 2, and maps anything else, including a missing or blank value, to 1.
     */
    public static final int REMOVE_PARAM_FILE_FALSE = 0;
    public static final int REMOVE_PARAM_FILE_TRUE = 1;
    public static final int REMOVE_PARAM_FILE_NONE = 2;
    /**
     * Defaults used when MailSendRetryCount or MailSendRetryPeriodTime is missing on a load from
     * disk; the period default also seeds its field before any load.
     */
    public static final int DEFAULT_MAILSENDRETRYCOUNT = 0;
    public static final int DEFAULT_MAILSENDRETRYPERIODTIME = 30;
    // 메일 전송 재시도 횟수
    private static int mailSendRetryCount = 0;
    // Applet 뷰어 동시 수행 제한을 위한 메모리 사용 비율
    private static int memoryPercentage = 0;
    // Repository 파일 삭제 시간
    private static int repositoryFileDeleteTime = 0;
    /**
     * applyConfiguration overwrites this value on every load or setProperties call, so a value set
     * here lasts only until the next one.
     */
    public static void setMemoryPercentage(int percentage) {
	memoryPercentage = percentage;
    }
    public static int getMemoryPercentage() {
	return memoryPercentage;
    }
    public static void setMailSendRetryCount(int count) {
	mailSendRetryCount = count;
    }
    public static int getMailSendRetryCount() {
	return mailSendRetryCount;

    }
    // 메일 전송 재시도 수행주기 시간
    private static int mailSendRetryPeriodTime = DEFAULT_MAILSENDRETRYPERIODTIME;
    public static void setMailSendRetryPeriodTime(int freq) {
	mailSendRetryPeriodTime = freq;
    }
    public static int getMailSendRetryPeriodTime() {
	return mailSendRetryPeriodTime;
    }

    // 휴일여부 확인 설정
    private static boolean taskHoliday = false;
    public static boolean isTaskHoliday() {
	return taskHoliday;
    }
    /**
     * Only a case-insensitive "true" turns the check on; null, "yes" or any other text leaves it
     * off.
     */
    public static void setTaskHoliday(String value) {
	taskHoliday = "true".equalsIgnoreCase(value);
    }

    // Viewer 최대 동시 수행 수
    private static int viewerConcurrentCount = Integer.MAX_VALUE;
    public static void setViewerConcurrentCount(int count) {
	viewerConcurrentCount = count;
    }
    public static int getViewerConcurrentcount() {
	return viewerConcurrentCount;
    }

    // Viewer 타임아웃
    private static int viewerTimeout = 0;
    public static void setViewerTimeout(int timeout) {
	viewerTimeout = timeout;
    }
    public static int getViewerTimeout() {
	return viewerTimeout;
    }

    // 사용자 로깅 서비스
    private static boolean udlActive = false;
    private static String udlClassName = "";
    /**
     * Holds either an OZSchedulerUserDefinedLogger or an object cast to
     * OZSchedulerUserDefinedLoggerOZLog; every UDL method does nothing while this is null or
     * udlActive is false.
     */
    private static Object udlInstance = null;
    private static OZLog udlLogger = null;

    // Task실행 오류 재수행 사용유무
    private static boolean taskRetry = true;
    public static void setTaskRetry(boolean retry) {
	taskRetry = retry;
    }
    public static boolean getTaskRetry() {
	return taskRetry;
    }

    // 사용자 정의 로깅 서비스 사용 유무(true : 사용, false : 미사용)
    public static void setUDLActive(boolean active) {
	udlActive = active;
    }

    // 고유한 Repository 파일명 적용여부
    private static boolean uniqueFileName = false;
    public static void setUniqueFileName(boolean unique) {
	uniqueFileName = unique;
    }
    public static boolean getUniqueFileName() {
	return uniqueFileName;
    }

    // 사용자 정의 로깅 서비스 Class Instance 설정 및 생성
    public static void setUDLClassInstance(String name) {
	// Once udlInstance is set, later names are ignored until releaseUDL clears it, and initUDL
	// does its work only if setUDLActive(true) came first. The name is stored before loading, so
	// getUDLClassName reports it even after a failure. Any exception, including a class that
	// implements neither logger type and so fails the cast inside initUDL, is logged and switches
	// the service off by clearing both udlActive and udlInstance.
	try {
	    if(udlInstance == null) {
		udlClassName = name;
		udlInstance = Class.forName(name).newInstance();
		initUDL();
	    }
	} catch(Exception e) {
	    logger.error("oz scheduler user defined logger service class loading error : " + e.getMessage(), e);
	    udlActive = false;
	    udlInstance = null;
	}
    }

    // 사용자 정의 로깅 서비스에 클래스명 return
    public static String getUDLClassName() {
	return udlClassName;
    }

    //Init 호출
    public static void initUDL() {
	// Gets the logger for the oz.scheduler.UDL category and hands it to init: an
	// OZSchedulerUserDefinedLogger receives the underlying category obtained through OZCategory,
	// and any other instance is cast to OZSchedulerUserDefinedLoggerOZLog and receives the OZLog
	// itself. An OZSchedulerUDLException from init is only logged, so the instance stays active.
	if (udlActive && udlInstance != null) {
	    udlLogger = OZLogManager.getLogger("oz.scheduler.UDL");   // 사용자 정의 로거 생성 : oz.scheduler.UDL category
	    try {
		if (udlInstance instanceof OZSchedulerUserDefinedLogger) {
		    ((OZSchedulerUserDefinedLogger) udlInstance).init(((OZCategory)udlLogger).getCategory());
		} else {
		    ((OZSchedulerUserDefinedLoggerOZLog) udlInstance).init(udlLogger);
		}
		udlLogger.debug("oz scheduler user defined logger service init.");
	    } catch (OZSchedulerUDLException e) {
		logger.error(e.getMessage(), e);
	    }
	}
    }

    //Trace 호출
    public static void setTraceUDL(OZSchedulerUDLTarget target) {
	try {
	    // Uses the same type split as initUDL and the udlLogger created there, so initUDL must
	    // have run first; errors from traceLog are logged and not passed to the caller.
	    if (udlActive && udlInstance != null) {
		if (udlInstance instanceof OZSchedulerUserDefinedLogger)
		    ((OZSchedulerUserDefinedLogger) udlInstance).traceLog(target, ((OZCategory)udlLogger).getCategory());
		else
		    ((OZSchedulerUserDefinedLoggerOZLog) udlInstance).traceLog(target, udlLogger);
	    }
	} catch (OZSchedulerUDLException e) {
	    logger.error(e.getMessage(), e);
	}
    }

    // Handler, File 해제 : Release 호출
    public static void releaseUDL() {
	try {
	    // Clearing udlInstance after a successful release lets the next setUDLClassInstance create
	    // a fresh object; if release throws, the instance is kept and the error is only logged.
	    if (udlActive && udlInstance != null) {
		if (udlInstance instanceof OZSchedulerUserDefinedLogger) {
		    ((OZSchedulerUserDefinedLogger) udlInstance).release(((OZCategory)logger).getCategory());
		} else {
		    ((OZSchedulerUserDefinedLoggerOZLog) udlInstance).release(logger);
		}
		udlLogger.debug("oz scheduler user defined logger service release.");
		udlInstance = null;
	    }
	} catch (OZSchedulerUDLException e) {
	    logger.error(e.getMessage(), e);
	}
    }

    // 운영자정의무휴동체 Handler, File 해제 : Release 호출
    public static void releaseIdleTime() {
	try {
	    // Releases the service created in applyConfiguration, split by type in the same way as the
	    // user-defined logger.
	    if (getOZSchedulerIdleTime() != null) {
		logger.debug("oz scheduler ideltime service release.");
		if (getOZSchedulerIdleTime() instanceof OZSchedulerIdleTime) {
		    ((OZSchedulerIdleTime) getOZSchedulerIdleTime()).release(((OZCategory)logger).getCategory());
		} else {
		    ((OZSchedulerIdleTimeOZLog) getOZSchedulerIdleTime()).release(logger);
		}
	    }
	} catch (OZSchedulerIdleTimeException e) {
	    logger.error(e.getMessage(), e);
	}
    }
    //Repository 삭제 시간 쓰레드 해제
    public static void releaseDeletionTime() {
	// Stops the cleanup thread that applyConfiguration starts when RepositoryFileDeleteTime is
	// above zero.
	if (getRepositoryFileCleanHandler() != null)
	    getRepositoryFileCleanHandler().stopCleanup();
    }

    /*********************************************************************************************
    ******************     환경설정 로딩 및 관련     ******************************
    ********************************************************************************************/
    private static String schedulerHomePath = "";               // 스케줄러 홈 디렉토리 Full Path
    private static String ozSchedulerPropertiesPath = "";       // 스케줄러 환경설정 파일 Full Path (ozscheduler.properties)
    private static String unusedPath = "";                      // 스케줄러 서버 환경설정 파일   원본(scheduler_server.properties)
    private static String logConfigFilePath = "";               // 로그 환경설정 파일 Full Path (scheduler_server_log.properties)
    private static String schedulerLogFilePath = "";            // 로그 환경설정 파일명
    private static String licensePath = "";                     // 라이센스 file path;
    private static String taskHolidayFilePath = "";             // 휴일설정 파일 Full Path (TaskHoliday.xml)
    private static String schedulerServerFilePath = "";         // 스케줄러 서버 환경설정 파일 Full Path (scheduler_server.properties)
    private static String schedulerFilePath = "";               // 스케줄러 서버 환경설정 파일명
    /**
     * Paths come in pairs. The ...FilePath fields keep the text as configured, with %SCH_HOME%
     * still in it, so saveConfigFiles writes it back unchanged. The ...Dir fields hold the
     * replaceSCHHOME result used for file access and stay null until the first load.
     */
    private static String taskInfoDir;                          // 작업정보 디렉토리 Full Path
    private static String schedulingInfoFilePath = "";          // 작업정보 디렉토리명
    private static String tempRepositoryDir;                    // 임시소스 디렉토리
    private static String tempRepositoryFilePath = "";
    private static String repositoryRootDir;                    // Repository 디렉토리 Root Path
    private static String repositoryFileRootPath = "";
    private static String externalProgramDir;                   // 외부실행 프로그램 디렉토리
    private static String externalProgramFilePath = "";
    private static boolean errorNotifyToSender;                 // 오류발생시 샌더에게 Notify 여부
    /**
     * Integer.MIN_VALUE means no port is set yet. applyConfiguration reads SchedulerPort only
     * while the field holds that value, so loadSettings and setProperties set it before calling
     * it.
     */
    private static int schedulerPortNo = Integer.MIN_VALUE;     // 스케줄러 서비스 포트
    private static String smtpServer = "";                      // SMTP 서버 주소
    private static String mailFrom = "";                        // Mailer : From 설정
    private static int smtpServerPort;                          // SMTP 서버 포트
    private static long maxResultFileSize;                      // 결과 로그 파일크기(log4j 속성)
    private static int maxResultBackupIndex;                    // 결과 로그 파일 최대 수(log4j 속성)
    private static String logAppenderFileName;                  // 로그 파일명
    /**
     * Holds the server properties file as last read, plus any key that getStringProperty found in
     * another properties object; saveConfigFiles and getProperties read the SMTP account keys from
     * here rather than from fields.
     */
    private static SortProperties serverProperties; 			//로그 환경설정 파일을 제외한 다른 파일들의 변수
    // 로그 환경설정 파일을 읽은 후에 로그의 설정을 해준다.
    private static boolean skipLogConfig;                       // OZ4J 설정 시 로깅 설정을 하지 않도록 한다.
	private static String viewerType;                           // 뷰어 종류(ActiveX 또는 Applet) 속성 구분자
    private static boolean debugMode = false;                   // [true] Viewer내 데이터 분석시 Client Debug Mode 사용 , [false] Default
	/**
	 * Set from LeaveDataModuleWhenExportingReport only by an exact, case-sensitive "true".
	 */
	private static boolean leaveDMWhenExport = false;
	private static String html5SVGConfigPath = ""; 				// html5svgviewer.properites 전체 경로
	private static String svgViewerRepositoryPath = ""; 		// SVGViewer Repository 생성, 추출경로
	private static int svgViewerRepositoryCleanTime;			// SVGViewer Repository 저장 기간 설정
	private static SortProperties svgViewerProperties;						// SVGViewer Repository 설정 파일 셋팅
	private static String connectionServlet = "";				//html5SVGServerURL_html
	//원장 작업이 끝난 후 첨부 임시 파일 삭제 여부
	private static int removeParamFile = REMOVE_PARAM_FILE_TRUE;
/**
 * 첨부 임시 파일 삭제 여부 리턴.
 */
    public static int isRemoveParamFile() {
	return removeParamFile;
    }
    // SMTP SSL 통신 방식 사용 여부
    private static boolean enableSSL;
    public static boolean enableSSL() {
	return enableSSL;
    }

    // 메일 제목 접두어
    private static String subjectPrefix;
    public static String getSubjectPrefix() {
	return subjectPrefix;
    }
    /**
     * Set from ExecuteDebug only by an exact, case-sensitive "true", unlike most flags here, which
     * ignore case.
     */
    private static boolean executeDebug = false;

    private static String resultAppenderType;
    private static String resultDatePattern;
    /**
     * 쿼리 실행 트레이징 시 디버그 모드 사용 여부 리턴.
     */
	public static boolean isExecuteDebug() {
		return executeDebug;
	}

	/**
	 * Default for ResultLog.RollingType in loadLogConfigFile when that key is missing.
	 */
	private static String defaultRollingType = "RollingFile";
	/**
	 * Read from SMTPConnectionTimeout and SMTPSendTimeout; a missing or non-numeric value resets
	 * the field to 0 on any load, including setProperties, rather than keeping the previous value.
	 */
	private static int smtpConnectionTimeout;
	private static int smtpSendTimeout;

	public static int getSmtpConnectionTimeout() {
		return smtpConnectionTimeout;
	}

	public static int getSmtpSendTimeout() {
		return smtpSendTimeout;
	}

	// Repository File Clean Service
	private static RepositoryFileCleanHandler repositoryFileCleanHandler = null;
	public static RepositoryFileCleanHandler getRepositoryFileCleanHandler() {
	    return repositoryFileCleanHandler;
	}

	//운영자정의무휴동체 처리를 위한 클래스 OZSchedulerIdelTime
	private static Object idleTimeService = null;
	private static String idleTimeClassname = "";
	private static int idleTimeOvertime = 0;
	/**
	 * applyConfiguration sets idleTime to the current time in milliseconds only when an idle-time
	 * service loaded and IdleTime.Overtime is above zero.
	 */
	private static long idleTime = 0;
	private static boolean idleTimeActive = false;
	public static Object getOZSchedulerIdleTime() { return idleTimeService; }
	public static int getIdleTimeOvertime() {return idleTimeOvertime; }
	public static long getIdleTime() { return idleTime;}
	public static void setIdleTime(long time) { idleTime = time;}
	public static boolean getIdleTimeActive() { return idleTimeActive;}
	public static void setIdleTimeActive(boolean active) { idleTimeActive = active;}

	public static String getResultAppenderType(){
		return resultAppenderType;
	}
	public static String getResultDatePattern(){
		return resultDatePattern;
	}
	public static String getDefaultRollingType(){
		return defaultRollingType;
	}

	// SVGViewer Repository File Clean Service
	private static SVGViewerRepositoryCleaner svgViewerRepositoryClean = null;
	public static SVGViewerRepositoryCleaner getSVGViewerRepositoryClean() {
	    return svgViewerRepositoryClean;
	}
	//HTML5 SVG 설정값
	public static int getSVGViewerRepositoryCleanTime() {  //HTML5SVGViewer
	    return svgViewerRepositoryCleanTime;
	}
	public static String getSVGViewerRepositoryPath() {  //HTML5SVGViewer
	    return svgViewerRepositoryPath;
	}
	public static String getConnectionServlet() { //HTML5SVGViewer
	    return connectionServlet;
	}
    // 스케줄러 홈 디렉토리 Full Path
    private static String homePath = ".";
    /**
     * Returns "." until loadSettings copies the resolved home directory here.
     */
    public static String getOZSchedulerHomePath(){
    	return homePath;
    }

    // 공통(XCFTP,SMTP) 계정 아이디
    private static String smtpUserId = null;
    // 공통(XCFTP,SMTP) 계정 password
    private static String smtpUserPassword = null;

    /**
     * Builds a new PasswordAuthenticator on each call when a non-empty user ID was loaded, and
     * returns null otherwise. applyConfiguration sets the password to "" whenever an ID exists
     * without one, so a loaded ID is paired with a non-null password.
     */
    public static Authenticator getSMTPAuthenticator(){
    	if (null != smtpUserId && !"".equals(smtpUserId)) {
    		return new PasswordAuthenticator(smtpUserId, smtpUserPassword);
    	}
    	return null;
    }

    // User Defined Extract UDE
    private static HashMap udeClassMap = new HashMap();
    /**
     * Returns the live map, keyed by UDE name with class names as values; applyConfiguration
     * clears and refills it on each load.
     */
    public static HashMap getUDEClass() {
	return udeClassMap;
    }

    /*********************************************************************************************
    ******************     속성값 설정 및 관련     ******************************
    ********************************************************************************************/

    /**
     * 스케줄러 환경설정 정보 셋팅.
     */
    public static synchronized void setProperties(SortProperties properties) throws SchedulerException {
    	// Clearing the port to Integer.MIN_VALUE makes applyConfiguration take SchedulerPort from
    	// the given properties. Because essential is false there, a missing or non-numeric port
    	// leaves the sentinel and applyConfiguration throws, so every call has to carry
    	// SchedulerPort.
    	int oldPortNo = schedulerPortNo;
    	schedulerPortNo = Integer.MIN_VALUE;
    	try {
    	    // Missing keys keep their current values only where applyConfiguration treats a null
    	    // or Integer.MIN_VALUE result as "keep". ViewerDebug, TaskRetry, TaskHoliday,
    	    // EnableSSL, PrefixSubjectMessage, IdleTime.Classname and RepositoryUniqueFileName
    	    // fall back to their defaults. The SMTP timeouts, ViewerTimeout, IdleTime.Overtime and
    	    // RepositoryFileDeleteTime drop to 0, and the SMTP account is cleared.
    	    applyConfiguration(properties, false);
    	    // Runs only after every value was accepted and writes from the fields just set; the
    	    // SMTP account keys it writes come from serverProperties, which getStringProperty has
    	    // updated from the passed properties.
    	    saveConfigFiles();
    	} catch (SchedulerException e) {
    	    // On a rejected set or a failed save, the port is put back and the other in-memory
    	    // settings are reloaded from the files on disk. They are not left holding the rejected values.
    	    schedulerPortNo = oldPortNo;
    	    loadServerConfig();
    	    throw e;
    	}
    }

    /**
     * 스케줄러 환경설정 정보 파일 변경.
     */
    private static synchronized void saveConfigFiles() throws SchedulerException {
		// Writes two files in order: ozscheduler.properties under home/conf, then the server file
		// at schedulerServerFilePath, each opened with append false so it is replaced whole. If
		// the second write fails, the first file already holds the new values.
		logger.info("Start save properties...");
		FileOutputStream out = null;
		Date today = new Date();
		try {
		    out = new FileOutputStream(ozSchedulerPropertiesPath, false);
		    PrintWriter pw = new PrintWriter (new OutputStreamWriter(out));

		    pw.println ("###");
		    pw.println ("###    ozschedluer.Properties Infomation");
		    pw.println ("###    Last Modified : " + today);
		    pw.println ("###");
		    pw.println ();
		    // Paths are written from the raw fields, so a value such as
		    // %SCH_HOME%/conf/scheduler_server.properties goes back unreplaced and is resolved
		    // again on the next load.
		    pw.println ("path.oz.scheduler.home=" + schedulerHomePath);
		    pw.println ("SchedulerPort=" + schedulerPortNo);
		    pw.println ();
		    pw.println ("path.scheduler.file=" + schedulerFilePath);
		    pw.println ("path.scheduler.license=" + licensePath);
		    pw.println ("path.scheduler_log.file=" + schedulerLogFilePath);
		    pw.println ();
		    pw.println ("###    End.");

		    pw.flush();
		} catch (IOException e) {
		    throw new SchedulerException("Can't save File ozschedluer.Properties");
		} finally {
		    try {
		        if (out != null) out.close();
		    } catch (Exception e) {}
		}

		try {
		    try {
			// The viewer type check runs before the server file is opened, so a rejected viewer
			// type leaves that file untouched. Its exception is turned into an IOException so that
			// it reaches the same handler and becomes error 20301005.
			OZScheduler.checkViewerType();
		    } catch (SchedulerException e) {
			throw new IOException(e.getMessage());
		    }
		    out = new FileOutputStream(schedulerServerFilePath, false);
		    PrintWriter pw = new PrintWriter (new OutputStreamWriter(out));

		    pw.println ("###");
		    pw.println ("###    ozschedluer_server.Properties Infomation");
		    pw.println ("###    Last Modified : " + new Date());
		    pw.println ("###");
		    pw.println ();
		    pw.println ("ErrorNotifyToSender=" + errorNotifyToSender);
		    pw.println ("ExternalProgramFilePath=" + externalProgramFilePath);
		    pw.println ("MailFrom=" + mailFrom);
		    pw.println ("RepositoryFileRootPath=" + repositoryFileRootPath);
		    pw.println ("RepositoryFileDeleteTime=" + repositoryFileDeleteTime);
		    pw.println ("SMTPServer=" + smtpServer);
		    pw.println ("SMTPServerPort=" + smtpServerPort);
		    //공통(XCFTP,SMTP) 계정 설정값 저장
		    String smtpUserIdValue = getStringProperty(serverProperties, "SMTPUserID", null, false);
		    String smtpUserPasswordValue = getStringProperty(serverProperties, "SMTPUserPassword", null, false);
		    String smtpUserIdValue_enc = getStringProperty(serverProperties, "SMTPUserID_encrypted", null, false);
		    String smtpUserPasswordValue_enc = getStringProperty(serverProperties, "SMTPUserPassword_encrypted", null, false);

		    // An encrypted ID is written only when non-empty and then takes the place of the plain
		    // one. An encrypted password is written whenever the key exists, even empty, because
		    // applyConfiguration reads an empty encrypted password as an empty password.
		    if (null != smtpUserIdValue_enc && !"".equals(smtpUserIdValue_enc)) {
		    	pw.println ("SMTPUserID_encrypted=" + smtpUserIdValue_enc);
		    } else if (null != smtpUserIdValue) {
		    	pw.println ("SMTPUserID=" + smtpUserIdValue);
		    }

		    if (null != smtpUserPasswordValue_enc) {
			if (smtpUserPasswordValue_enc.equals("")) {
			    pw.println ("SMTPUserPassword_encrypted=");
			} else {
			    pw.println ("SMTPUserPassword_encrypted=" + smtpUserPasswordValue_enc);
			}
		    } else if (null != smtpUserPasswordValue) {
		    	pw.println ("SMTPUserPassword=" + smtpUserPasswordValue);
		    }

		    pw.println ("SchedulingInfoFilePath=" + schedulingInfoFilePath);
		    pw.println ("TempRepositoryFilePath=" + tempRepositoryFilePath);
		    pw.println ("ViewerType=" + viewerType);
		    // Writing Integer.MAX_VALUE as "n" matches the token getIntProperty turns back into
		    // Integer.MAX_VALUE, so the unlimited setting survives a save and reload.
		    if (viewerConcurrentCount == Integer.MAX_VALUE)
			pw.println ("ViewerConcurrentCount=n");
		    else
			pw.println ("ViewerConcurrentCount=" + viewerConcurrentCount);
		    pw.println ("ViewerTimeout=" + viewerTimeout);
		    pw.println ("TaskRetry=" + taskRetry);

		    pw.println ("MailSendRetryCount=" + mailSendRetryCount);
		    pw.println ("MailSendRetryPeriodTime=" + mailSendRetryPeriodTime);

		    pw.println ("SMTPConnectionTimeout=" + smtpConnectionTimeout);
		    pw.println ("SMTPSendTimeout=" + smtpSendTimeout);

		    pw.println ("TaskHoliday=" + taskHoliday);

		    pw.println ("PrefixSubjectMessage=" + subjectPrefix);
		    pw.println ("EnableSSL=" + enableSSL);

		    // ViewerDebug is written only when true; on the next load a missing key counts as
		    // false.
		    if(debugMode)
			pw.println ("ViewerDebug=" + debugMode);

		    // Each UDE entry goes back as OZ_UDE.<name>.classname, the form applyConfiguration
		    // parses; only classes that loaded are in the map, so entries that failed to load are
		    // not written.
		    Iterator udeClass = udeClassMap.keySet().iterator();
		    while (udeClass.hasNext()) {
			String key = (String)udeClass.next();
			String className = (String)udeClassMap.get(key);
			pw.println ("OZ_UDE." + key + ".classname=" + className);
		    }

		    pw.println ("IdleTime.Classname=" + idleTimeClassname);
		    pw.println ("IdleTime.Overtime=" + idleTimeOvertime);
		    pw.println ("LimitedViewerCount_MemoryPercentage=" + memoryPercentage);
		    pw.println ("RepositoryUniqueFileName=" + uniqueFileName);

		    pw.println ();
		    pw.println ("###    End.");

		    pw.flush();
		} catch (IOException e) {
		    throw new SchedulerException(20301005,	"Can't save File ozschedluer_server.Properties : " + e.getMessage());
		} finally {
		    try {
		        if (out != null) out.close();
		    } catch (Exception e) {}
		}
		logger.info("End save properties.");
    }

    /**
     * 스케줄러 임시 내보내기 파일명 셋팅.
     */
    public static String getTemporaryDMName() {
	// Builds TP_<yyMMddHHmmss>_<serial>_.ogg from the local clock and getSerialIndex; the serial
	// keeps two calls in the same second from producing the same name.
	int serial = getSerialIndex();
	SimpleDateFormat date = new SimpleDateFormat( "yyMMddHHmmss" );
	String tempDMName = date.format(new Date());
	tempDMName = "TP_" + tempDMName + "_" + serial + "_" + ".ogg";
	return tempDMName;
    }

    //-------------------------------------------------------
    // 스레드 동시 접근에 따른 파일명 중복 방지
    //-------------------------------------------------------
    private static int serialIndex = 0;
    public static synchronized int getSerialIndex() {
	// Adds a counter running from 0 to 1000 to the current milliseconds, then drops the first four
	// digits so that the rest fits an int. With a 13-digit time of 1234567890123 and counter 5,
	// the sum 1234567890128 becomes 567890128. Synchronisation keeps concurrent callers from
	// reading the same counter value.
	if (serialIndex > 1000)
	    serialIndex = 0;
	long serial = System.currentTimeMillis();
	serial += serialIndex++;
	Long result = new Long (serial);
	String resultString = result.toString();
	resultString = resultString.substring(4);
	return Integer.parseInt(resultString);
    }

    /**
     * Builds a fresh snapshot from the fields, using keys that setProperties accepts back,
     * including SchedulerPort, so the port check passes. The viewer type goes out under ViewType,
     * which applyConfiguration reads when ViewerType is absent.
     * LeaveDataModuleWhenExportingReport, ExecuteDebug and ViewerDebug are not included, so
     * passing this snapshot to setProperties sets them to false.
     */
    public static SortProperties getProperties() {
    	SortProperties properties = new SortProperties();
    	properties.setProperty("ErrorNotifyToSender", "" + errorNotifyToSender);
    	properties.setProperty("ExternalProgramFilePath", externalProgramFilePath);
    	properties.setProperty("MailFrom", mailFrom);
    	properties.setProperty("RepositoryFileRootPath", repositoryFileRootPath);
    	properties.setProperty("RepositoryFileDeleteTime", repositoryFileDeleteTime + "");
    	properties.setProperty("SMTPServer", smtpServer);
    	properties.setProperty("SMTPServerPort", "" + smtpServerPort);
    	properties.setProperty("SchedulerPort", "" + schedulerPortNo);
    	properties.setProperty("SchedulingInfoFilePath", schedulingInfoFilePath);
    	properties.setProperty("TempRepositoryFilePath", tempRepositoryFilePath);
    	properties.setProperty("ViewType", viewerType);
    	if (viewerConcurrentCount == Integer.MAX_VALUE)
    	    properties.setProperty("ViewerConcurrentCount", "n");
    	else
    	    properties.setProperty("ViewerConcurrentCount", viewerConcurrentCount + "");
    	properties.setProperty("ViewerTimeout", viewerTimeout + "");
    	properties.setProperty("TaskRetry", taskRetry + "");

    	properties.setProperty("MailSendRetryCount", mailSendRetryCount + "");
    	properties.setProperty("MailSendRetryPeriodTime", mailSendRetryPeriodTime + "");

    	properties.setProperty("TaskHoliday", taskHoliday + "");

		//공통(XCFTP,SMTP) 계정 설정값
    	String smtpUserIdValue = getStringProperty(serverProperties, "SMTPUserID", null, false);
    	String smtpUserPasswordValue = getStringProperty(serverProperties, "SMTPUserPassword", null, false);
    	String smtpUserIdValue_enc = getStringProperty(serverProperties, "SMTPUserID_encrypted", null, false);
    	String smtpUserPasswordValue_enc = getStringProperty(serverProperties, "SMTPUserPassword_encrypted", null, false);

    	// Uses the same precedence as saveConfigFiles: a non-empty encrypted ID wins over the
    	// plain one, and an encrypted password is passed on whenever it is present, even empty.
    	if (null != smtpUserIdValue_enc && !"".equals(smtpUserIdValue_enc)) {
    		properties.setProperty("SMTPUserID_encrypted", smtpUserIdValue_enc);
    	} else if (null != smtpUserIdValue) {
    		properties.setProperty("SMTPUserID", smtpUserIdValue);
    	}

    	if (null != smtpUserPasswordValue_enc) {
	    if (smtpUserPasswordValue_enc.equals("")) {
		properties.setProperty("SMTPUserPassword_encrypted", "");
	    } else {
		properties.setProperty("SMTPUserPassword_encrypted", smtpUserPasswordValue_enc);
	    }
	} else if (null != smtpUserPasswordValue) {
		properties.setProperty("SMTPUserPassword", smtpUserPasswordValue);
	}

	properties.setProperty("EnableSSL", enableSSL + ""); // SSL 통신 방식 사용 여부
	properties.setProperty("PrefixSubjectMessage", subjectPrefix);

    	// User Defined Extract 처리
	Iterator udeClass = udeClassMap.keySet().iterator();
	while (udeClass.hasNext()) {
	    String key = (String)udeClass.next();
	    String className = (String)udeClassMap.get(key);
	    properties.setProperty("OZ_UDE." + key + ".classname", className + "");
	}

	properties.setProperty("SMTPConnectionTimeout", smtpConnectionTimeout + "");
	properties.setProperty("SMTPSendTimeout", smtpSendTimeout + "");

	// 운영자정의무휴동체 처리를 위한 클래스 설정값
	properties.setProperty("IdleTime.Classname", idleTimeClassname + "");
	properties.setProperty("IdleTime.Overtime", idleTimeOvertime + "");

	properties.setProperty("LimitedViewerCount_MemoryPercentage", memoryPercentage + "");
	properties.setProperty("RepositoryUniqueFileName", uniqueFileName + "");
	return properties;
}

//----------------------------------------------------------------------------------------------------------------------
// HTML5 SVG Viewer config
//----------------------------------------------------------------------------------------------------------------------
    public static SortProperties getHtml5SVGViewerProperties() {
    	// Uses the three keys that setHtml5SVGViewerProperties reads and loadSVGViewerConfig
    	// loads; the path is already resolved, so %SCH_HOME% no longer appears in it.
    	SortProperties properties = new SortProperties();
	properties.setProperty("html5SVGViewerRepositoryFilePath", svgViewerRepositoryPath);
	properties.setProperty("deleteFileTime", svgViewerRepositoryCleanTime + "");
	properties.setProperty("html5SVGServerURL", connectionServlet);
	return properties;
    }
    public static void setHtml5SVGViewerProperties(SortProperties properties) throws SchedulerException {
	logger.info("Start save properties...");
	Date today = new Date();
	PrintWriter pw = null;
	try {
	    // A missing or non-numeric deleteFileTime is rethrown as SchedulerException, before the
	    // file is opened (and truncated).
	    String path =  properties.getProperty("html5SVGViewerRepositoryFilePath");
	    String deleteTime =  properties.getProperty("deleteFileTime");
	    String url = properties.getProperty("html5SVGServerURL");
	    int iDeleteTime = Integer.parseInt(deleteTime);

	    // The resolved path is what gets stored and written, so the saved file holds the full home
	    // path rather than %SCH_HOME%. ensureDirectory can throw SchedulerException before any
	    // field changes. The fields change before the file is opened, so an IOException from
	    // opening it leaves memory updated while the file keeps its old content.
	    path = replaceSCHHOME(path);
	    ensureDirectory(path);                 // Repository 디렉토리 존재 확인 및 생성
	    svgViewerRepositoryPath = path;
	    svgViewerRepositoryCleanTime = iDeleteTime;
	    connectionServlet = url;

	    pw = new PrintWriter (new OutputStreamWriter(new FileOutputStream(html5SVGConfigPath, false)));

	    pw.println ("###");
	    pw.println ("###    html5svgviewer.properties Infomation");
	    pw.println ("###    Last Modified : " + today);
	    pw.println ("###");
	    pw.println ();
	    pw.println ("html5SVGViewerRepositoryFilePath=" + svgViewerRepositoryPath);
	    pw.println ("deleteFileTime=" + svgViewerRepositoryCleanTime);
	    pw.println ("html5SVGServerURL=" + connectionServlet);
	    pw.println ();
	    pw.println ("###    End.");
	    pw.flush();
	} catch (NumberFormatException e) {
	    throw new SchedulerException(e.getMessage());
	} catch (IOException e) {
	    throw new SchedulerException("Can't save File html5svgviewer.properties");
	} finally {
	    try {
		if (pw!=null) pw.close();
	    } catch (Exception e) {}
	}
    }
    /**
     * 스케줄러 서버 환경설정 정보로부터 설정값 반환.
     */
    private static String getStringProperty (SortProperties properties, String key, String defaultValue, boolean essential) {
	// A missing key returns null when not essential, even if a default is given; when essential,
	// the default is logged, stored into the passed properties and returned. A found value is
	// copied into serverProperties unless the passed object equals it, which is how values from
	// setProperties and loadSVGViewerConfig reach the snapshot that saveConfigFiles and
	// getProperties read.
	String confValue = properties.getProperty(key);		//업무별 프러퍼티에서 값을 가지고 온다

	if (confValue == null) {
	    if (!essential) {
		return null;
	    } else {
		logger.warn ("[Key : " + key + "] Configuration value doesn't exist. Default value(" + defaultValue + ") will be used.");
		properties.put(key, defaultValue);
		return defaultValue;
	    }
	} else if (confValue != null && !serverProperties.equals(properties)) {
	    serverProperties.put(key, confValue);
	}
	return confValue;
    }

    /**
     * 메일 서버 정보 반환.
     */
    public synchronized static String[] getMailInfo ()	{
    	// Returns a new array on each call, with the SMTP server at index 0, its port as text at 1
    	// and the From address at 2.
    	String [] retData = new String[3];
    	retData[0] = smtpServer;
    	retData[1] = String.valueOf(smtpServerPort);
    	retData[2] = mailFrom;
    	return retData;
    }

    /**
     * 스케줄러, OZ4J 로깅 및 로그 라이브러리 설정 정보 반환.
     */
    public static SortProperties getLogConfiguration() throws SchedulerException {
		// Reads the log config file afresh on each call and returns a copy with %SCH_HOME%
		// replaced in every value. Unlike loadLogConfigFile, it leaves serverProperties and the
		// result log fields untouched. A missing file gives 20301001 and any other read error
		// gives 20301002.
		try {
		    SortProperties logProperties = new SortProperties();
		    logProperties.load (new FileInputStream (logConfigFilePath));	//로그 환경설정 파일을 읽는다
		    //설정 파일에서 조사해서 %SCH_HOME% 문자열을 발견하면 시스템 변수로 변환시킨다.
		    SortProperties resultProperties = new SortProperties ();
		    Vector keys = logProperties.propertyNames();
		    for (int propIdx=0;propIdx < keys.size(); propIdx++) {
			String key = (String) keys.elementAt(propIdx);
			resultProperties.put (key, replaceSCHHOME(logProperties.getProperty(key)));
		    }
		    return resultProperties;
		} catch (FileNotFoundException e) {
		    throw new SchedulerException (20301001,
						  "[Log-Info File : " + logConfigFilePath + "] Logging information file not found.");
		} catch (IOException e) {
		    throw new SchedulerException (20301002,
						  "[Log-Info File : " + logConfigFilePath + "] In reading data from logging information file, IOException occured.");
		}
    }

    /**
     * 스케줄러, OZ4J 로깅 및 로그 라이브러리 설정.
     */
    private static void loadLogConfigFile() throws SchedulerException {
    	// Loads the log config file into serverProperties itself; loadServerConfig calls this
    	// first and then replaces serverProperties with the server file, so this content serves
    	// only the steps below.
    	try {
    	    serverProperties = new SortProperties();
    	    serverProperties.load (new FileInputStream (logConfigFilePath));
    	} catch (FileNotFoundException e) {
    	    throw new SchedulerException (20301001,
    					  "[Log-Info File : " + logConfigFilePath + "] Logging information file not found.");
    	} catch (IOException e) {
    	    throw new SchedulerException (20301002,
    					  "[Log-Info File : " + logConfigFilePath + "] In reading data from logging information file, IOException occured.");
    	}
    	String removeParam = serverProperties.getProperty("REMOVE_PARAM_FILE");
    	if (removeParam== null || removeParam.trim().length() == 0){
			removeParamFile = REMOVE_PARAM_FILE_TRUE;
		} else if (removeParam.equalsIgnoreCase("false")){
			removeParamFile = REMOVE_PARAM_FILE_FALSE;
		} else if (removeParam.equalsIgnoreCase("none")){
			removeParamFile = REMOVE_PARAM_FILE_NONE;
		} else {
			removeParamFile = REMOVE_PARAM_FILE_TRUE;
		}

    	// Records whether any key starts with log4j; in that case, or when the file has no keys,
    	// LogConfigurator is not called.
    	boolean log4jPropertiesExist = false;
    	Vector keys = serverProperties.propertyNames();	//프로퍼티값을 전부 가져온다.
    	SortProperties resultProperties = new SortProperties ();
    	java.util.Properties logProperties = new java.util.Properties ();

    	for (int propIdx=0; propIdx < keys.size(); propIdx++) {
    	    String key = (String) keys.elementAt(propIdx);

    	    if (key.startsWith ("log4j")) {
				log4jPropertiesExist = true;
    	    }

    	    // Values are copied with %SCH_HOME% replaced, and the last key in property-name order
    	    // that ends in ROLLING_FILE.File sets logAppenderFileName.
    	    resultProperties.put (key, replaceSCHHOME(serverProperties.getProperty(key)));
    	    logProperties.put (key, replaceSCHHOME(serverProperties.getProperty(key)));
    	    if (key.endsWith("ROLLING_FILE.File"))
    		logAppenderFileName = replaceSCHHOME(serverProperties.getProperty(key));
    	}

    	//------------------------------------------------------------------------------------*
    	// Result Log 속성
    	//------------------------------------------------------------------------------------*
    	maxResultFileSize = parseFileSize (getStringProperty(resultProperties, "ResultLog.MaxFileSize", "500KB", true));
    	// Missing ResultLog keys fall back to 500KB (512000 bytes after parseFileSize), 3 backups,
    	// defaultRollingType and yyyy-MM-dd, each stored back into resultProperties.
    	maxResultBackupIndex = getIntProperty (resultProperties, "ResultLog.MaxBackupIndex", 3, true);
    	resultAppenderType = getStringProperty (resultProperties, "ResultLog.RollingType", PropertiesManager.defaultRollingType, true);
    	resultDatePattern = getStringProperty(resultProperties,"ResultLog.DatePattern", "yyyy-MM-dd", true);


    	//------------------------------------------------------------------------------------*
    	// log4j 로그 초기화
    	//------------------------------------------------------------------------------------*
    	// 로그 환경설정에 의해 초기화한다.
    	//------------------------------------------------------------------------------------*
    	if (skipLogConfig) return;

    	// Reached only when startLoader was given skipLog false; the result log fields above are
    	// set either way, and LogConfigurator gets the %SCH_HOME%-replaced copy rather than the
    	// raw file values.
    	if (!log4jPropertiesExist && keys.size() > 0) {
    	    LogConfigurator config = new LogConfigurator ();
    	    config.configure(resultProperties);
    	}
    }

    /**
     * 로그 파일 크기 파싱.
     */
    private static long parseFileSize (String fileSize) throws SchedulerException {
    	// The unit suffix ignores case: the text before the first KB, MB or GB is multiplied by
    	// 1024, 1048576 or 1073741824, and text without a suffix counts as bytes. "500KB" gives
    	// 512000 and " 2mb " gives 2097152, while "1.5MB" or "abc" fail Long.parseLong and become
    	// a SchedulerException.
    	fileSize = fileSize.trim().toUpperCase();
    	long unit = 1;
    	int pos;
    	if ((pos = fileSize.indexOf("KB")) != -1) {
    	    unit = 1024;
    	    fileSize = fileSize.substring(0, pos);
    	} else if ((pos = fileSize.indexOf("MB")) != -1) {
    	    unit = 1024 * 1024;
    	    fileSize = fileSize.substring(0, pos);
    	} else if ((pos = fileSize.indexOf("GB")) != -1) {
    	    unit = 1024 * 1024 * 1024;
    	    fileSize = fileSize.substring(0, pos);
    	}
    	try {
    	    long fs = Long.parseLong(fileSize);
    	    return (fs * unit);
    	} catch (NumberFormatException e) {
    	    throw new SchedulerException ("Result log file size(" + fileSize + ") is invalid.");
    	}
    }

  	/**
	 * <pre>
	 * 디렉토리 존재 여부 확인 및 생성.
	 * @param path		: 생성할 디렉토리
	 * @exception SchedulerException	: 디렉토리가 아니거나 생성에 실패하였을 시
	 * </pre>
	 */
	private static void ensureDirectory(String path) throws SchedulerException {
	    // Repository File Absolute Path
	    File repoDir = new File(PathUtil.toAbsolutePath(path));
	    // Resolves the path through PathUtil.toAbsolutePath, then accepts an existing directory,
	    // rejects an existing non-directory with 20601002, and creates a missing one with mkdirs,
	    // parents included, failing with 20601001 if that returns false.
	    if (repoDir.exists()) {
		if (!repoDir.isDirectory()) {
		    throw new SchedulerException(20601002, "'" + repoDir + "' is not a directory");
		}
	    } else if (!repoDir.mkdirs()) {
		throw new SchedulerException(
				20601001, "can't make a directory '" + repoDir + "'..");
	    } else {
		logger.info(repoDir + " directory is newly created.");
	    }
	}

    /**
     * 스케줄러 서버 환경설정 정보로부터 설정값 반환.
     */
    private static int getIntProperty (SortProperties properties, String key, int defaultValue, boolean essential) {
	// Integer.MIN_VALUE is the result callers test for "no usable value": a missing non-essential
	// key returns it, and so does a non-numeric value for any key except ViewerConcurrentCount. A
	// missing essential key returns the default and stores it back as text. For
	// ViewerConcurrentCount, "n" in any case, and after logging any other non-number, gives
	// Integer.MAX_VALUE. Example: "30" gives 30, and "abc" for ViewerTimeout gives
	// Integer.MIN_VALUE, which applyConfiguration turns into 0.
	String confValue = properties.getProperty(key);
	if (confValue == null && !essential)	{
	    return Integer.MIN_VALUE;
	} else if (confValue == null) {
	    logger.warn ("[Key : " + key + "] Configuration value doesn't exist. Default value(" + defaultValue + ") will be used.");
	    properties.put(key, String.valueOf(defaultValue));
	    return defaultValue;
	} else {
	    try {
		return Integer.parseInt(confValue);
	    } catch (NumberFormatException e) {
		if ("ViewerConcurrentCount".equals(key)) {
		    if ("n".equalsIgnoreCase(confValue))
			return Integer.MAX_VALUE;
		    else {
			logger.error ("[Key : " + key + ", Value : " + confValue + "] Configuration value is not valid number format.");
			return Integer.MAX_VALUE;
		    }
		} else {
		    logger.error ("[Key : " + key + ", Value : " + confValue + "] Configuration value is not valid number format. " +
				  "Default value(" + defaultValue + ") will be used.");
		}
	    }
	}
	return Integer.MIN_VALUE;
    }

    /**
     * 스케줄러 로딩 시 환경설정을 로딩한다.
     */
    public static void startLoader (String oszConfFileName, boolean skipLog) throws SchedulerException {
    	// skipLogConfig has to be set before loadSettings, since loadLogConfigFile reads it during
    	// the load. The new instance lets the constructor assign the shared logger and serves the
    	// instance methods that read the config file.
    	skipLogConfig = skipLog;
    	new PropertiesManager().loadSettings (oszConfFileName);
    }

    /**
     * <pre>
     * Main 클래스에서 설정 파일 Reload 수행 시 <br>
     * 설정 로딩을 수행한다. <br>
     * </pre>
     * @param oszConfFileName		: 스케줄러 환경설정 파일명
     * @exception SchedulerException	: 작업 수행 시 예외 발생시
     */
    private void loadSettings(String oszConfFileName) throws SchedulerException {
    	SortProperties ozSchedulerProperties = null;

    	// The home directory comes from the path.oz.scheduler.home system property when it is set,
    	// and the config file is then read from that directory's conf folder. Otherwise the file
    	// is looked up on the classpath, and the home is taken from the file's own
    	// path.oz.scheduler.home, falling back to ".".
    	String schedulerHomePathProperty = System.getProperty("path.oz.scheduler.home");	//스케줄러 홈디렉토리를 시스템 환경 변수에서 받아온다
    	if (schedulerHomePathProperty != null) {
    	    // 스케줄러 홈 디렉토리는 환경변수로 설정할 수 있다. 그러나 만일 없다면 클래스패스로 지정한다.
    	    logger.info("The path of OZScheduler home directory is set by System Property.");
    	    schedulerHomePath = new File(schedulerHomePathProperty).getPath();
    	    File file = new File(schedulerHomePath + "/conf", oszConfFileName);
    	    ozSchedulerProperties = loadPropertiesFile(file.getPath());

    	    // SchedulerPort 설정값 오버라이딩
    	    schedulerPortNo = getIntProperty (ozSchedulerProperties, "SchedulerPort", 0, false);

    	} else {
    	    ozSchedulerProperties = loadPropertiesFromClasspath(oszConfFileName);
    	    schedulerHomePathProperty = ozSchedulerProperties.getProperty("path.oz.scheduler.home");
    	    // 스케줄러 홈 디렉토리 환경 변수 설정 값이 없다면 .이 됨.
    	    if (schedulerHomePathProperty == null) {
    		schedulerHomePathProperty = ".";
    		logger.warn ("Can't find 'path.oz.scheduler.home' in any where. Default value '.' will be used.");
    	    }

    	    // SchedulerPort 설정값 오버라이딩
    	    schedulerPortNo = getIntProperty (ozSchedulerProperties, "SchedulerPort", 0, false);

    	    // getCanonicalPath turns "." and relative parts into an absolute path; if it fails,
    	    // the absolute form of the working directory is used instead.
    	    try {
		schedulerHomePath = new File(schedulerHomePathProperty).getCanonicalPath();
    	    } catch (IOException e) {
    		logger.warn("Can't find '" + schedulerHomePathProperty + "' in any where. Default value '.' will be used.");
    		schedulerHomePath = new File(".").getAbsolutePath();
    	    }
    	}
		// schedulerPortNo now holds this file's SchedulerPort, or Integer.MIN_VALUE if it is
		// missing or not a number; in that case applyConfiguration takes the port from the server
		// file, with default 9521.
		homePath = schedulerHomePath;
		/* -------------------------------------------------------------------------------------------------- */
		// 스케줄러 환경설정 파일
		/* -------------------------------------------------------------------------------------------------- */
		ozSchedulerPropertiesPath = schedulerHomePath + "/conf/ozscheduler.properties";
		// The server and log file paths are kept twice: the replaced form for reading and the raw
		// form, with %SCH_HOME% intact, for saveConfigFiles. ozSchedulerPropertiesPath is always
		// home/conf/ozscheduler.properties, whatever file name startLoader was given.
		schedulerServerFilePath = replaceSCHHOME(ozSchedulerProperties.getProperty("path.scheduler.file", "%SCH_HOME%/conf/scheduler_server.properties"));
		schedulerFilePath = ozSchedulerProperties.getProperty ("path.scheduler.file", "%SCH_HOME%/conf/scheduler_server.properties");
		logConfigFilePath = replaceSCHHOME(ozSchedulerProperties.getProperty("path.scheduler_log.file", "%SCH_HOME%/conf/scheduler_server_log.properties"));
		schedulerLogFilePath = ozSchedulerProperties.getProperty ("path.scheduler_log.file", "%SCH_HOME%/conf/scheduler_server_log.properties");
		taskHolidayFilePath = replaceSCHHOME(ozSchedulerProperties.getProperty("path.taskholiday.file", "%SCH_HOME%/conf/TaskHoliday.xml"));

		// Runs before loadServerConfig, whose applyConfiguration reads
		// FallbackClassFactory.belowJre15 for the Applet check.
		FallbackClassFactory.init(logger, homePath, schedulerServerFilePath);

		/* -------------------------------------------------------------------------------------------------- */
		// 스케줄러 환경설정 정보 가져오기
		/* -------------------------------------------------------------------------------------------------- */
		loadServerConfig();

    	// SVGViewer Repository 설정 파일
    	html5SVGConfigPath = replaceSCHHOME(ozSchedulerProperties.getProperty ("path.scheduler_svgviewer.file", "%SCH_HOME%/conf/html5svgviewer.properties"));
    	// The SVG viewer file is read after the server config; loadSVGViewerConfig falls back to
    	// defaults if it cannot be read.
    	loadSVGViewerConfig();

    	// licensePath keeps the raw value for saveConfigFiles, while getLicenseFilePath and the
    	// next call use the %SCH_HOME%-replaced form.
    	licensePath = ozSchedulerProperties.getProperty ("path.scheduler.license");
    	OZScheduler.lalala (replaceSCHHOME(ozSchedulerProperties.getProperty ("path.scheduler.license")));
    }

    /**
     * 스케줄러 라이센스 파일 패스 반환.
     */
    public static String getLicenseFilePath() {
    	// Replaces %SCH_HOME% on each call and returns null when no path.scheduler.license key was
    	// loaded.
    	return replaceSCHHOME(licensePath);
    }

    /**
     * 스케줄러 서버 환경설정 파일 로딩
     */
    private static void loadServerConfig() throws SchedulerException {
	/* -------------------------------------------------------------------------------------------------- */
	// 스케줄러 서버 로그 환경설정 정보 가져오기
	/* -------------------------------------------------------------------------------------------------- */
	loadLogConfigFile();

	// A read failure, including a missing file, is only logged: serverProperties stays empty, and
	// applyConfiguration, called with essential true, fills the settings with their defaults.
	try {
	    serverProperties = new SortProperties();
	    serverProperties.load(new FileInputStream(schedulerServerFilePath));
	} catch (IOException e) {
	    logger.warn ("[Configuration File : " + schedulerServerFilePath + "] In reading data from configuration file, IOException occured. " +
			 "Default values will be setted.", e);
	}
		applyConfiguration(serverProperties, true);
    }

    // SVGViewer Repository 설정파일 로딩
    private static void loadSVGViewerConfig() throws SchedulerException {
	// Any exception while reading the SVG file resets all three values to the defaults below;
	// values that are read through getStringProperty are also copied into serverProperties.
	try {
	    svgViewerProperties = new SortProperties();
	    svgViewerProperties.load(new FileInputStream(html5SVGConfigPath));
	    svgViewerRepositoryPath = replaceSCHHOME(getStringProperty(svgViewerProperties, "html5SVGViewerRepositoryFilePath", "%SCH_HOME%/SVGViewerRepository", true));
	    svgViewerRepositoryCleanTime = getIntProperty(svgViewerProperties, "deleteFileTime", 60, true);
	    connectionServlet = getStringProperty(svgViewerProperties, "html5SVGServerURL", "", true);
	} catch (Exception e) {
	    svgViewerRepositoryPath = replaceSCHHOME("%SCH_HOME%/SVGViewerRepository");
	    svgViewerRepositoryCleanTime = 60;
	    connectionServlet = "";
	}
	// The repository directory is ensured even when defaults were used, and a failure here
	// propagates out of loadSettings; a failure of the cleaner is only logged.
	ensureDirectory(svgViewerRepositoryPath);

	//SVGViewer Repositry Clean takeover
	try{
	    svgViewerRepositoryClean = new SVGViewerRepositoryCleaner();
	    logger.debug("SVGViewer repository clean service init.");
	    svgViewerRepositoryClean.init(logger);
	}catch (Exception e){
	    logger.warn(e);
	}
    }
    /**
     * 전달된 프로퍼티로부터 작업정보, 임시 디렉토리, Repository 디렉토리 등의 설정 정보 로딩
     */
    private static void applyConfiguration(SortProperties configProperties, boolean essential) throws SchedulerException {
	// Serves both the load from disk (essential true: missing keys take defaults) and
	// setProperties (essential false: most missing keys keep current values). It logs every key
	// first, masking the value of any key whose name contains password in any case, and showing
	// USL.useCheck as true.
	logger.info("--- Contents in Configuration Properties ---");
	Vector propertyNames = configProperties.propertyNames();
	for (int i=0;i < propertyNames.size(); i++) {
	    String key = (String) propertyNames.elementAt(i);
	    // USL.useCheck 값은 true로 기록한다.
	    if (key.equalsIgnoreCase("USL.useCheck")) {
		logger.info (key + "=" + "true");
	    } else if (key.toLowerCase().indexOf("password") != -1) {
		// 비밀번호 값은 로그에 남기지 않는다.
		logger.info (key + "=********");
	    } else {
		logger.info (key + "=" + configProperties.getProperty(key));
	    }
	}
	logger.info("--------------------------------------------");

	/* -------------------------------------------------------------------------------------------------- */
	// 작업정보 디렉토리 및 임시조직 디렉토리
	/* -------------------------------------------------------------------------------------------------- */
	String schedulingInfoFilePathTmp = getStringProperty(configProperties, "SchedulingInfoFilePath", "%SCH_HOME%/ScheduledTask", essential);
	// A null result means the key was missing on a non-essential call, so the previous directory
	// stays; otherwise the resolved Dir field and the raw FilePath field are updated together.
	if (schedulingInfoFilePathTmp != null) {
	    taskInfoDir = replaceSCHHOME(schedulingInfoFilePathTmp);		//%SCH_HOME%값을 어플리케이션의 공통값과 치환
	    schedulingInfoFilePath = schedulingInfoFilePathTmp;
	}

	String tempRepositoryFilePathTmp = getStringProperty(configProperties, "TempRepositoryFilePath", "%SCH_HOME%/TempRepository", essential);
	if (tempRepositoryFilePathTmp != null) {
	    tempRepositoryDir = replaceSCHHOME(tempRepositoryFilePathTmp);	//%SCH_HOME%값을 어플리케이션의 공통값과 치환
	    tempRepositoryFilePath = tempRepositoryFilePathTmp;
	}

	  // 스케줄러 서버 포트, 초기에는 ozscheduler.properties에서 값을 가져옴..
	if(schedulerPortNo == Integer.MIN_VALUE) {
	    // Read only while no port is set. On a disk load the default is 9521; in setProperties a
	    // missing or non-numeric SchedulerPort yields Integer.MIN_VALUE and the exception below.
	    int schedulerPortTmp = getIntProperty (configProperties, "SchedulerPort", 9521, essential);
	    if (schedulerPortTmp == Integer.MIN_VALUE && Integer.toString (schedulerPortTmp) != null) {
	      throw new SchedulerException ("Can't find Port to all *.properties");
	    }
	    schedulerPortNo = schedulerPortTmp;
	}

	  // SMTP 서버 주소
	String smtpServerTmp = getStringProperty (configProperties, "SMTPServer", "", essential);
	if (smtpServerTmp != null) {
	    smtpServer = smtpServerTmp;
	}

	  // SMTP 서버 포트
	int smtpServerPortTmp = getIntProperty (configProperties, "SMTPServerPort", 25, essential);
	if (smtpServerPortTmp != Integer.MIN_VALUE) {
	    smtpServerPort = smtpServerPortTmp;
	}
	// SMTP 서버 From
	String mailFromTmp = getStringProperty(configProperties, "MailFrom", "", essential);
	if (mailFromTmp != null) {
	    mailFrom = mailFromTmp;
	}
	// Repository 최상위 디렉토리
	String repositoryFileRootPathTmp = getStringProperty (configProperties, "RepositoryFileRootPath", "%SCH_HOME%/Repository", essential);
	if (repositoryFileRootPathTmp != null) {
	    repositoryRootDir = replaceSCHHOME(repositoryFileRootPathTmp);	//%SCH_HOME%값을 어플리케이션의 공통값과 치환
	    repositoryFileRootPath = repositoryFileRootPathTmp;
	}

	  // 외부실행 프로그램 디렉토리
	String externalProgramFilePathTmp = getStringProperty (configProperties, "ExternalProgramFilePath", "%SCH_HOME%/External", essential);
	if (externalProgramFilePathTmp != null) {
	    externalProgramDir = replaceSCHHOME(externalProgramFilePathTmp);			//%SCH_HOME%값을 어플리케이션의 공통값과 치환
	    externalProgramFilePath = externalProgramFilePathTmp;
	}

	/* -------------------------------------------------------------------------------------------------- */
	// Viewer 보기 방식
	/* -------------------------------------------------------------------------------------------------- */
	String viewerTypeProp = getStringProperty (configProperties, "ViewerType", "ActiveX", false);
	// ViewerType is read first as optional; only when it is missing or empty is the older ViewType
	// key read, which is the key getProperties emits. On a disk load with neither key, ViewType's
	// default ActiveX is used.
	if (StringUtil.isEmpty(viewerTypeProp)) {
	    viewerTypeProp = getStringProperty (configProperties, "ViewType", "ActiveX", essential);
	    if (viewerTypeProp != null) {
		viewerType = viewerTypeProp;
	    }
	}else {
	    viewerType = viewerTypeProp;
	}

	// Applet Viewer 사용 가능은 JDK1.5 이상이다.
	if ("Applet".equalsIgnoreCase(viewerTypeProp)) {
	    // An Applet setting becomes ActiveX when FallbackClassFactory reports a JRE below 1.5, and
	    // the error log records the detected version.
	    if(FallbackClassFactory.belowJre15) {
	     viewerType = viewerTypeProp = "ActiveX";
	     logger.error("Applet Viewer is available in more than JRE1.5. your jre version is " + FallbackClassFactory.javaVersion + ". Therefore ActiveX is set.");
	    }
	}

	/* -------------------------------------------------------------------------------------------------- */
	// 오류 발생 시 엘리먼트 업로더 Notify 여부확인
	/* -------------------------------------------------------------------------------------------------- */
	String notifyToSender = getStringProperty (configProperties, "ErrorNotifyToSender", "false", essential);
	if (notifyToSender != null) {
	    errorNotifyToSender = notifyToSender.equalsIgnoreCase("true");
	}
	  /* -------------------------------------------------------------------------------------------------- */
	// 뷰어 디버그 모드 설정
	  /* -------------------------------------------------------------------------------------------------- */
	String viewerDebug = getStringProperty (configProperties, "ViewerDebug", "false", true);
	// ViewerDebug is always read as essential, so a missing key sets debug mode to false even in
	// setProperties.
	if (viewerDebug != null){
	    debugMode = viewerDebug.equalsIgnoreCase("true");
	}

	/* -------------------------------------------------------------------------------------------------- */
	// Export 시에 DataModule 을 자동으로 삭제여부
	/* -------------------------------------------------------------------------------------------------- */
	String leaveDMStr = configProperties.getProperty ("LeaveDataModuleWhenExportingReport", "false");
	// Both flags need an exact, case-sensitive match, so "TRUE" leaves them off, and a missing key
	// resets them to false on every call.
	leaveDMWhenExport = leaveDMStr.equals("true");

	/* -------------------------------------------------------------------------------------------------- */
	// Action 쿼리 Debug 설정
	/* -------------------------------------------------------------------------------------------------- */
	String executeDebugStr = configProperties.getProperty ("ExecuteDebug", "false");
	executeDebug = executeDebugStr.equals("true");

	/* -------------------------------------------------------------------------------------------------- */
	// 공통(XCFTP,SMTP) UserID 설정값 복호화
	/* -------------------------------------------------------------------------------------------------- */
	// 공통(XCFTP,SMTP) 계정 아이디
	    smtpUserId = null;
	// 공통(XCFTP,SMTP) 계정 password
	    smtpUserPassword = null;

	    // The account is rebuilt on each call: the fields were just cleared, the plain values go
	    // in first, and non-empty encrypted values then replace them through element 1 of
	    // Auth.denc's result. An encrypted password key that is present but empty gives an empty
	    // password. A setProperties call without these keys leaves no account.
	    String smtpUserIdValue = getStringProperty(configProperties, "SMTPUserID", null, essential);
	    String smtpUserPasswordValue = getStringProperty(configProperties, "SMTPUserPassword", null, essential);
	    String smtpUserIdValue_enc = getStringProperty(configProperties, "SMTPUserID_encrypted", null, essential);
	    String smtpUserPasswordValue_enc = getStringProperty(configProperties, "SMTPUserPassword_encrypted", null, essential);

	    if (null != smtpUserIdValue && !"".equals(smtpUserIdValue)) {
		smtpUserId = smtpUserIdValue;
	    }
	    if (null != smtpUserPasswordValue) {
		smtpUserPassword = smtpUserPasswordValue;
	    }
	    if (null != smtpUserIdValue_enc && !"".equals(smtpUserIdValue_enc)) {
		smtpUserId = Auth.denc(smtpUserIdValue_enc)[1];
	    }
	    if (null != smtpUserPasswordValue_enc) {
		if (smtpUserPasswordValue_enc.equals("")) {
		    smtpUserPassword = "";				// Password를 빈값으로 지정한 경우
		} else {
		    smtpUserPassword = Auth.denc(smtpUserPasswordValue_enc)[1];
		}
	    }
	    if (null != smtpUserId && null == smtpUserPassword) {
		smtpUserPassword = "";
	    }

	/* -------------------------------------------------------------------------------------------------- */
	// Viewer 최대 동시 수행 횟수 로딩
	/* -------------------------------------------------------------------------------------------------- */
	int viewerConcurrentCountProp = getIntProperty (configProperties, "ViewerConcurrentCount", Integer.MAX_VALUE, false);
	// ViewerConcurrentCount is read as optional first; if it is missing, the older
	// ViewConcurrentCount key is tried with the real essential flag, so a disk load with neither
	// key sets the limit to Integer.MAX_VALUE, meaning unlimited.
	if (viewerConcurrentCountProp != Integer.MIN_VALUE) {
	    viewerConcurrentCount = viewerConcurrentCountProp;
	} else {
	    viewerConcurrentCountProp = getIntProperty (configProperties, "ViewConcurrentCount", Integer.MAX_VALUE, essential);
	    if (viewerConcurrentCountProp !=Integer.MIN_VALUE) {
		viewerConcurrentCount = viewerConcurrentCountProp;
	    }
	}

	// A missing or non-numeric ViewerTimeout comes back as Integer.MIN_VALUE on a setProperties
	// call and is turned into 0, so the timeout is reset rather than kept.
	viewerTimeout = getIntProperty (configProperties, "ViewerTimeout", 0, essential);
	if (viewerTimeout == Integer.MIN_VALUE) {
	    viewerTimeout = 0;
	}

	/* -------------------------------------------------------------------------------------------------- */
	// Task 실행 시 오류 재수행 설정
	/* -------------------------------------------------------------------------------------------------- */
	String taskRetryStr = getStringProperty (configProperties, "TaskRetry", "true", true);
	// TaskRetry is read as essential, so a missing key sets it back to true even in setProperties;
	// any text other than a case-insensitive true turns it off.
	taskRetry = "true".equalsIgnoreCase(taskRetryStr);

	// 메일 전송 재시도 횟수
	int retryCount = getIntProperty (configProperties, "MailSendRetryCount", DEFAULT_MAILSENDRETRYCOUNT, essential);
	// Unlike the timeouts, a retry count or period that comes back as Integer.MIN_VALUE keeps the
	// previous value.
	if (retryCount != Integer.MIN_VALUE)
	    mailSendRetryCount = retryCount;

	// 메일 전송 재시도 수행주기 시간
	int retryPeriodTime = getIntProperty (configProperties, "MailSendRetryPeriodTime", DEFAULT_MAILSENDRETRYPERIODTIME, essential);
	if (retryPeriodTime != Integer.MIN_VALUE)
	    mailSendRetryPeriodTime = retryPeriodTime;

	/* -------------------------------------------------------------------------------------------------- */
	// 휴일 작업 수행 여부 확인 설정
	/* -------------------------------------------------------------------------------------------------- */
	String taskHolidayStr = getStringProperty(configProperties, "TaskHoliday", "false", true);
	taskHoliday = "true".equalsIgnoreCase(taskHolidayStr);

	// The holiday file at taskHolidayFilePath is loaded through TaskHolidayLoader on every load or
	// setProperties call that leaves the flag on.
	if (taskHoliday) {
	    (new TaskHolidayLoader(taskHolidayFilePath)).load();
	}

	// The three directories are created from the paths resolved above; a path that names a file,
	// or one that mkdirs cannot create, ends the load with SchedulerException.
	ensureDirectory(taskInfoDir);				//스케쥴러 설정 및 작업정보 저장을할 디렉토리 생성

	ensureDirectory(tempRepositoryDir);		//임시 리포지터리 디렉토리 생성

	ensureDirectory(externalProgramDir);		//외부실행 프로그램 디렉토리 생성

	// EnableSSL and PrefixSubjectMessage are read as essential, so a missing SSL flag becomes
	// false and a missing prefix becomes "".
	String enableSSL_tmp = getStringProperty(configProperties, "EnableSSL", "false", true);
	enableSSL = "true".equalsIgnoreCase(enableSSL_tmp);
	subjectPrefix = getStringProperty(configProperties, "PrefixSubjectMessage", "", true);
	
	// User Defined Extract 처리
	Vector udeProperties = configProperties.propertyNames();
	// After the clear, the map holds only entries from this call: keys starting with OZ_UDE whose
	// class name is non-empty and loads with Class.forName. For OZ_UDE.csv.classname, the name is
	// the text between the 7-character OZ_UDE. prefix and the last dot, here csv.
	udeClassMap.clear();
	for (int i=0; i<udeProperties.size(); i++) {
	    String udeClass = (String)udeProperties.get(i);
	    if (udeClass.startsWith("OZ_UDE")) {
		String className = configProperties.getProperty(udeClass);
		if (!StringUtil.isEmpty(className)) {
		    String udeName = udeClass.substring(7, udeClass.lastIndexOf("."));
		    try {
			Class.forName(className);
			udeClassMap.put(udeName, className);
		    } catch (Exception e) {
			logger.warn("UDE Class [" + udeName + "=" + className + "] is not classpath error.", e);
		    }
		}
	    }
	}

	// smtp connection timeout
	smtpConnectionTimeout = getIntProperty (configProperties, "SMTPConnectionTimeout", 0, essential);
	// A missing or non-numeric timeout becomes 0 rather than keeping the previous value.
	if (smtpConnectionTimeout == Integer.MIN_VALUE)
	    smtpConnectionTimeout = 0;
	// smtp send timeout
	smtpSendTimeout = getIntProperty (configProperties, "SMTPSendTimeout", 0, essential);
	if (smtpSendTimeout == Integer.MIN_VALUE)
	    smtpSendTimeout = 0;

	//운영자정의무휴동체 처리를 위한 클래스 설정값 로딩
	idleTimeClassname = getStringProperty (configProperties, "IdleTime.Classname", "", true);
	// IdleTime.Classname is essential, so a missing key gives "" and no service. A non-empty name
	// is instantiated and initialised with the same type split as the user-defined logger, and any
	// Throwable, including a failed cast, is logged and clears the service.
	try {
	    if (idleTimeClassname.length() > 0) {
		idleTimeService = Class.forName(idleTimeClassname).newInstance();
		logger.debug("oz scheduler ideltime service init.");
		if (idleTimeService instanceof OZSchedulerIdleTime) {
		    ((OZSchedulerIdleTime) idleTimeService).init(((OZCategory)logger).getCategory());
		} else {
		    ((OZSchedulerIdleTimeOZLog) idleTimeService).init(logger);
		}
	    }
	} catch (Throwable e) {
	    logger.warn("IdleTime Class [" + idleTimeClassname + "] is not classpath error.", e);
	    idleTimeService = null;
	}
	idleTimeOvertime = getIntProperty (configProperties, "IdleTime.Overtime", 0, essential);
	if (idleTimeOvertime == Integer.MIN_VALUE)
	    idleTimeOvertime = 0;
	// The idle timer starts at the current time only when a service loaded and the overtime is
	// positive; otherwise idleTime keeps whatever it held.
	if ( idleTimeService != null && idleTimeOvertime > 0) {
	    idleTime = System.currentTimeMillis();
	}

	// JAVA Limited Viewer 보기 갯수설정
	if (viewerConcurrentCount == Integer.MAX_VALUE && viewerType.equalsIgnoreCase("Applet")) {
		memoryPercentage = getIntProperty (configProperties, "LimitedViewerCount_MemoryPercentage", 0, essential);
		if (memoryPercentage == Integer.MIN_VALUE)
			memoryPercentage = 0;
	} else {
		memoryPercentage = 0;
	}

	// Repository 파일 삭제 쓰레드 재설정
	if (repositoryFileCleanHandler != null) {
		// The existing cleanup thread is stopped and dropped before the setting is read, so each
		// call leaves at most one handler; a missing, zero or invalid value means no cleanup
		// thread at all.
		repositoryFileCleanHandler.stopCleanup();
		repositoryFileCleanHandler = null;
	}
	repositoryFileDeleteTime = getIntProperty (configProperties, "RepositoryFileDeleteTime", 0, essential);
    if (repositoryFileDeleteTime == Integer.MIN_VALUE)
	repositoryFileDeleteTime = 0;
	if (repositoryFileDeleteTime > 0) {
		repositoryFileCleanHandler = new RepositoryFileCleanHandler(repositoryFileDeleteTime);
		repositoryFileCleanHandler.scheduleCleanup();
	}

	//고유한 Repository 파일명 적용 여부 설정값 로딩
	String uniqueFileNameStr = getStringProperty (configProperties, "RepositoryUniqueFileName", "false", true);
	// RepositoryUniqueFileName is essential, so a missing key turns unique names off again, even
	// in setProperties.
	uniqueFileName = "true".equalsIgnoreCase(uniqueFileNameStr);
    }

    /**
     * 지정된 파일로부터 Properties 객체 로딩
     */
    private SortProperties loadPropertiesFile(String testProp) throws SchedulerException {
	// A missing file surfaces as FileNotFoundException, which is an IOException, so a missing file
	// and an unreadable one both end as error 20602002.
	try {
	    FileInputStream fis = new FileInputStream (testProp);
	    logger.info ("Found '" + testProp + "' in %SCH_HOME%/conf.");
	    SortProperties cropProperties = new SortProperties();

	    cropProperties.load (fis);
	    return cropProperties;
	} catch (IOException e) {
	    throw new SchedulerException (20602002,
					  "Fail to read a Properties file '" + testProp +  "'.");
	}
    }

    /**
     * CLASS_PATH로 지정된 파일로부터 Properties 객체 로딩
     */
    private SortProperties loadPropertiesFromClasspath(String fileName) throws SchedulerException {
	// Looks for the name at the classpath root first and then under /conf; only when both lookups
	// return null does it fail with 20602001, while a read error gives 20602002.
	InputStream is = getClass().getResourceAsStream("/" + fileName);

	if (is == null) {
	    is = getClass().getResourceAsStream("/conf/" + fileName);
	}
	if (is == null) {
	    throw new SchedulerException (20602001,
					  "Can't find '" + fileName + "'. Check CLASS_PATH.");
	}
	logger.info ("Found '" + fileName + "' in CLASS_PATH.");
	SortProperties ozSchedulerProperties = new SortProperties();
	try {
		ozSchedulerProperties.load(is);
	} catch (IOException e) {
	    throw new SchedulerException (20602002,
		    "Can't read '" + fileName + "'. in your CLASS_PATH");
	}
	return ozSchedulerProperties;
    }

    /**
     * <pre>
     * 설정값 중 %SCH_HOME% 문자열을 스케줄러 홈 디렉토리 경로로 치환한다.
     * </pre>
     * @param target		: 교체할 원본 String
     */
    public static String replaceSCHHOME (String target) {
		// Replaces only the first %SCH_HOME%, whose 10 characters pos+10 skips, with
		// schedulerHomePath; with home /opt/sch, "%SCH_HOME%/conf/a.xml" becomes
		// "/opt/sch/conf/a.xml".
		if (target == null) return null;
		int pos = target.indexOf("%SCH_HOME%");
		if (pos != -1) {
		    return target.substring(0, pos) + schedulerHomePath + target.substring(pos+10);
		} else {
		    return target;
		}
    }

    public static String getTaskInfoDir() {
    	return taskInfoDir;
    }

    public static String getTempRepositoryDir() {
    	return tempRepositoryDir;
    }

    public static int getSchedulerPortNo()	{
    	return schedulerPortNo;
    }

    public static String getRepositoryRootDir() {
    	return repositoryRootDir;
    }

    public static String getExternalProgramDir() {
    	return externalProgramDir;
    }

	public static String getViewerType() {
		return viewerType;
	}

    public static boolean isErrorNotify() {
    	return errorNotifyToSender;
    }

    public static long getMaxResultFileSize() {
    	return maxResultFileSize;
    }

    public static int getMaxResultBackupIndex() {
    	return maxResultBackupIndex;
    }

    public static String getLogAppenderFileName() {
    	return logAppenderFileName;
    }
    public static boolean getDebugMode(){
	return debugMode;
    }
    /**
     * Both viewer folders sit directly under the resolved home directory, so they follow the path
     * loadSettings chose.
     */
    public static String getViewerDir(){
	return schedulerHomePath+"/viewer";
    }
    public static String getAViewerDir(){
	return schedulerHomePath+"/aviewer";
    }

    /**
     * Private, so only startLoader creates an instance; each construction sets the static logger
     * that every method uses.
     */
    private PropertiesManager() {
		logger = OZLogManager.getLogger("PropertiesManager");
    }

    public static String getLogCfgFileName() {
    	return logConfigFilePath;
    }

	public static boolean getLeaveDMWhenExport() {
		return leaveDMWhenExport;
	}
	/**
	 * No method here assigns useUSL, so getUseUSL returns true.
	 */
	private static boolean useUSL = true;
	
	public static boolean getUseUSL() {
		return useUSL; // USL 사용을 유지한다
	}
}
