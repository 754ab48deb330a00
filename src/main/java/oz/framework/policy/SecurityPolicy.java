/*
 * Holds the server's security policy as one shared instance. loadConfig reads a properties file,
 * or in bare stand-alone mode with no file a built-in default text. applyConfig then turns those
 * properties into cached flags, session-key lists, guest and repository IP ranges, secure levels
 * and optional plug-in parameter and data-field security objects. Request handling reads that
 * cached state: checkClientAccess decides per viewer type whether a client may proceed,
 * checkLoginSession and registerSession keep one live record per non-guest user in the sessions
 * table, and convertParameters passes report parameters through the plugged-in class. saveConfig
 * writes a chosen subset of keys back to the same path and re-runs applyConfig, which needs the
 * repository adapter manager already set because it pushes inheritance rules, the login-on-create
 * flag and the minimum password length into it.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.db.OZConnection;
import oz.framework.db.ConnectionPool;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.server.OZServer;
import oz.server.OZServlet;
import oz.server.ResourceManager;
import oz.server.PolicyException;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * <b> 서버보안정책을 처리하는 Class</b><br>
 * <br>
 * 
 * 
 */

public class SecurityPolicy implements OZFrameworkConst, OZRepositoryConst {
	/**
	 * Shared by every instance; its category is the framework log version followed by
	 * ".securitypolicy".
	 */
	protected static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER
			.getLogVer()
			+ ".securitypolicy");

	/**
	 * Singleton slot filled by getInstance and cleared by release; getExistingInstance throws
	 * until it is set.
	 */
	static SecurityPolicy instance = null;

	final byte ZERO = 0, ONE = 1, TWO = 2, FOUR = 4, SEVEN = 7;

	/**
	 * Live login records for the single-login policy, keyed by SessionRecord.getKey();
	 * registerSession treats keys starting with the user name plus ":::" as that user's records.
	 * It is created only after loadConfig succeeds and set to null by release.
	 */
	Hashtable sessions;

	/**
	 * These fields hold key names looked up in the configuration file by applyConfig and written
	 * by saveConfig, not the settings themselves.
	 */
	private String multiLoginProperty = "user.multilogin";

	private String enableLoginProperty = "user.enablelogin";

	private String sessionTimeoutProperty = "user.sessionTimeout";

	private String clientSecureLevelProperty = "client_message_secure_level";

	/**
	 * show browser secureLevel
	 */
	private String showBrowserSecureLevelProperty = "show_browser_secure_level";

	/**
	 * Recognised secure-level words, compared ignoring case; an unknown word falls back to low for
	 * the client level and to middle for the browser level.
	 */
	private String highValue = "high";
	private String middleValue = "middle";
	private String lowValue = "low";

	private String allowReportDesignerProperty = "allow_service_rd";

	private String allowAppDesignerProperty = "allow_service_ad";

	private String allowQueryDesignerProperty = "allow_service_qd";

	private String enableRepositoryProperty = "enable_service_repository";

	private String allowEnterpriseManagerProperty = "allow_service_em";

	private String allowRepositoryManagerProperty = "allow_service_rm";

	private String allowReportViewerProperty = "allow_service_rv";

	private String allowAppViewerProperty = "allow_service_av";

	private String allowApiProperty = "allow_service_api";

	private String allowShellProperty = "allow_service_sh";

	private String allowPortalProperty = "allow_service_ps";

	/**
	 * These defaults last only until applyConfig, which sets each link and inheritance flag to
	 * true when its key is absent.
	 */
	private boolean allowUserLink = true;

	private boolean allowItemLink = true;

	private boolean enableUserInheritsGroupPerm = true;

	private boolean enableGroupInheritsParentPerm = true;

	private boolean enableItemInheritsCategoryPerm = true;

	private boolean enableCategoryInheritsParentPerm = true;

	private boolean enableLoginWhenUserCreate = true;

	/**
	 * Replaced by minimum_password_length from the properties, default "4", and then pushed to the
	 * repository adapter manager.
	 */
	private int minimumPasswordLength = 4;
	
	/**
	 * Used both for reading in loadConfig and for overwriting in saveConfig.
	 */
	private String configPath;
	/**
	 * Replaced on every loadConfig and by the argument of saveConfig, and changed in place by
	 * withDefaults.
	 */
	private SortProperties properties;

	/**
	 * Holds the result of isSingleLogin(), which is true only when user.multilogin is "false";
	 * while true, the session-table checks run for non-guest users.
	 */
	public boolean multiLogin = false;

	/**
	 * In seconds. applyConfig replaces it with getSessionTimeout(), whose default is 300, and the
	 * session checks multiply it by 1000.
	 */
	private int sessionTimeout = 10; // sec

	/**
	 * Set from isLoginEnabled, which returns true whatever the property says.
	 */
	private boolean loginEnabled = false;

	/**
	 * Static client level, 1 for low, 2 for middle and 3 for high, copied to
	 * SecureLevel.clientLevel by applySecureLevels.
	 */
	private static int secureLevel = 1; // default

	/**
	 * Static browser level on the same 1 to 3 scale; it stays 2 until applySecureLevels runs.
	 */
	private static int showBrowserLevel = 2; // default

	/**
	 * Taken from OZRepositoryAdapterFactory in the constructor and set to null by release.
	 */
	protected OZRepositoryAdapterManager repositoryAdapterManager = null;

	/**
	 * Cached results of the private is...Allowed checks, set by applyPermissionFlags so
	 * checkClientAccess reads fields instead of properties on each request.
	 */
	private boolean reportDesignerAllowed = true;

	private boolean appDesignerAllowed = true;

	private boolean queryDesignerAllowed = true;

	private boolean repositoryEnabled = true;

	private boolean enterpriseManagerAllowed = true;

	private boolean repositoryManagerAllowed = true;

	private boolean reportViewerAllowed = true;

	private boolean appViewerAllowed = true;

	private boolean apiAllowed = true;

	private boolean shellAllowed = true;

	private boolean portalAllowed = true;

	// ExportBind Service.
	private String allowExportBindProperty = "allow_exportbind_service"; // Allow ExportBind Service?

	private String exportBindSessionKeyProperty = "exportbind_sessionkey"; // User Session key(eg. user_id)

	/**
	 * Set from allow_exportbind_service; only "true", ignoring case, enables it, and the default
	 * is false.
	 */
	public boolean exportBindAllowed = false;

	/**
	 * Session attribute names parsed from a comma-separated property. The export-bind, SVG-viewer
	 * and web-service lists become {"user_id"} when the key is absent and empty when the value is
	 * blank.
	 */
	public String[] exportBindSessionKeys = null;

	// svgviewer bind session key

	private String svgViewerBindSessionKeyProperty = "svgviewerbind_sessionkey";

	public String[] svgViewerBindSessionKeys = null;

	// guest session
	private String guestSessionKeyProperty="guest_account_sessionkey";

	/**
	 * Unlike the other key lists, an absent or blank value leaves this empty; checkLoginSession
	 * hands it to OZServlet.guestSessionCheck.
	 */
	public String[] guestSessionKeys = null;
	
	private String guestAllowedIpProperty = "guest_account_session_allow_ip";
	
	/**
	 * Guest address patterns separated by ";" rather than ",", each of four "."-parts or eight
	 * ":"-parts, where "*" matches any part.
	 */
	public String[] guestAllowedIps = null;

	// user parameter security
	private boolean odiParamEnabled = false;

	/**
	 * A successful load sets this when the loaded class implements IUserSecurityParameter and
	 * otherwise casts it to the type below; convertParameters uses this one whenever it is
	 * non-null.
	 */
	private IUserSecurityParameter userParameterSecurity = null;
	
	private IUserSecurityParameter31 userParameterSecurity31 = null; 

	// webservice session
	private String webServiceSessionKeyProperty = "webservice_sessionKey";

	/**
	 * Read first from webservice_sessionKey and then from its lower-case spelling.
	 */
	public String[] webServiceSessionKeys = null;
	
	// user datafield security
	public boolean dataFieldSecurityEnabled=false;
	/**
	 * dataFieldSecurityEnabled is cleared when creating or initialising this object fails.
	 */
	public IUserSecurityDataField dataFieldSecurity=null;
	
	private String repositoryAllowedIpProperty = "repository_access_allow_ip";

	/**
	 * Rows of [low, high] numbers from ipToLong. A single address without range or wildcard is
	 * stored with high 0, and an empty array means no entry parsed.
	 */
	public long[][] repositoryAllowedIpRanges=null;

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public SecurityPolicy(String configPath) throws PolicyException {
		// The adapter manager must exist before loadConfig, because applyConfig calls into it; if
		// loadConfig throws PolicyException the constructor fails and no sessions table is made.
		this.repositoryAdapterManager = OZRepositoryAdapterFactory
				.getInstance();
		this.configPath = configPath;
		loadConfig();

		this.sessions = new Hashtable();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public static SecurityPolicy getInstance(String configPath)
			throws PolicyException {
		// Only the first call reads configPath; later calls return the existing object whatever
		// path they pass. In bare stand-alone mode the subclass BareStandAloneSecurityPolicy is
		// created instead.
		if (instance == null) {
			if (OZServer.isBareStandAlone)
				instance = new BareStandAloneSecurityPolicy(configPath);
			else
				instance = new SecurityPolicy(configPath);
		} else
			return instance;
		return instance;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public static SecurityPolicy getExistingInstance() throws OZCPException {
		if (instance == null) {
			throw new OZCPException("instance is not made yet");
		}
		return instance;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void release() {
		// Clearing the static slot lets the next getInstance build a fresh policy. This object
		// cannot serve session calls afterwards, since sessions becomes null. Release errors from
		// the parameter security objects are logged and do not stop the rest.
		instance = null;
		this.repositoryAdapterManager = null;
		this.sessions.clear();
		this.sessions = null;
		if (this.userParameterSecurity != null) {
			try {
				this.userParameterSecurity.release();
			} catch (Exception e) {
				logger.error("oz user parameter security calss releasing ", e);
			}
		}
		if (this.userParameterSecurity31 != null) {
			try {
				this.userParameterSecurity31.release();
			} catch (Exception e) {
				logger.error("oz user parameter security calss releasing ", e);
			}
		}
	}

	public void loadConfig() throws PolicyException {
		// A fresh property set for each load, so keys removed from the file do not survive a
		// reload.
		this.properties = new SortProperties();
		try {

			// Bare stand-alone mode accepts a missing file and loads the built-in text below;
			// every other mode needs the file.
			if (OZServer.isBareStandAlone) {
				// 설정 파일이 없으면 기본 프로퍼티를 사용한다.
				File f = new File(configPath);
				if (f.exists()) {
					FileInputStream in = new FileInputStream(f);
					this.properties.load(in);
					if (in != null)
						in.close();
				} else {
					// Built-in defaults: single-login off, a timeout of 10000 seconds, login
					// enabled and every client service allowed.
					String debugProperty = "user.multilogin=true\n"
							+ "user.sessionTimeout = 10000\n"
							+ "user.enablelogin=true\n"
							+ "allow_service_rd=true\n"
							+ "allow_service_ad=true\n"
							+ "allow_service_qd=true\n"
							+ "enable_service_repository=true\n"
							+ "allow_service_em=true\n"
							+ "allow_service_rm=true\n"
							+ "allow_service_rv=true\n"
							+ "allow_service_av=true\n"
							+ "allow_service_api=true\n"
							+ "allow_service_sh=true\n"
							+ "allow_service_ps=true\n";

					BufferedReader r = new BufferedReader(new StringReader(
							debugProperty));
					this.properties.load(r);
					if (r != null)
						r.close();
				}
			} else {
				File f = new File(configPath);
				// The stream is opened before the exists check, so a missing file throws
				// FileNotFoundException here and becomes a PolicyException with the no-config-file
				// code.
				FileInputStream in = new FileInputStream(f);
				if (f.exists()) {
					this.properties.load(in);
				}
				if (in != null)
					in.close();
			}
		} catch (java.io.FileNotFoundException e) {
			String errorMsg = "Fail to find S.R. policy configuration file. ";

			logger.error(errorMsg, e);
			throw new PolicyException(OZErrorCode.MNGR_SECURITY_GENERAL_NO_CONFILE,
					"SECURITY", errorMsg, e);
		} catch (java.io.IOException e) {
			String errorMsg = "Fail to read S.R. policy configuration file.";

			logger.error(errorMsg, e);
			throw new PolicyException(OZErrorCode.MNGR_SECURITY_GENERAL_READ_CONFILE,
					"SECURITY", errorMsg, e);
		}

		// Runs only after a successful read, because both read failures above leave by exception.
		applyConfig();
	}

	/**
	 * Derives all cached policy state from the current properties. Boolean keys without a given
	 * default count as true when absent, and any value other than "true", ignoring case, counts as
	 * false.
	 */
	public void applyConfig() {
		this.multiLogin = isSingleLogin();
		this.loginEnabled = isLoginEnabled();
		// Read on every apply, so a reload also changes when existing session records expire.
		this.sessionTimeout = getSessionTimeout();

		// Must run before checkClientAccess is served, since that method reads only the eleven
		// cached service flags.
		applyPermissionFlags();
		
		// For example, allow_user_link=TRUE gives true, allow_user_link=yes gives false and a
		// missing key gives true.
		String allowUserLinkParam = this.properties
				.getProperty("allow_user_link");
		if (allowUserLinkParam == null) {
			this.allowUserLink = true;
		} else {
			this.allowUserLink = allowUserLinkParam.equalsIgnoreCase("true");
		}

		String allowItemLinkParam = this.properties
				.getProperty("allow_item_link");
		if (allowItemLinkParam == null) {
			this.allowItemLink = true;
		} else {
			this.allowItemLink = allowItemLinkParam.equalsIgnoreCase("true");
		}

		String enableUserInheritsGroupPermParam = this.properties
				.getProperty("enable_user_inherits_group_perm");
		if (enableUserInheritsGroupPermParam == null) {
			this.enableUserInheritsGroupPerm = true;
		} else {
			this.enableUserInheritsGroupPerm = enableUserInheritsGroupPermParam
					.equalsIgnoreCase("true");
		}

		String enableGroupInheritsParentPermParam = this.properties
				.getProperty("enable_group_inherits_parent_group_perm");
		if (enableGroupInheritsParentPermParam == null) {
			this.enableGroupInheritsParentPerm = true;
		} else {
			this.enableGroupInheritsParentPerm = enableGroupInheritsParentPermParam
					.equalsIgnoreCase("true");
		}
		// User inheritance forces group inheritance. With enable_user_inherits_group_perm absent,
		// which counts as true, and enable_group_inherits_parent_group_perm=false, the group flag
		// still ends up true.
		if (this.enableUserInheritsGroupPerm) {
			this.enableGroupInheritsParentPerm = true;
		}

		String enableItemInheritsCategoryPermParam = this.properties
				.getProperty("enable_item_inherits_category_perm");
		if (enableItemInheritsCategoryPermParam == null) {
			this.enableItemInheritsCategoryPerm = true;
		} else {
			this.enableItemInheritsCategoryPerm = enableItemInheritsCategoryPermParam
					.equalsIgnoreCase("true");
		}

		String enableCategoryInheritsParentPermParam = this.properties
				.getProperty("enable_category_inherits_parent_perm");
		if (enableCategoryInheritsParentPermParam == null) {
			this.enableCategoryInheritsParentPerm = true;
		} else {
			this.enableCategoryInheritsParentPerm = enableCategoryInheritsParentPermParam
					.equalsIgnoreCase("true");
		}
		// Category inheritance likewise forces item inheritance, so item inheritance can be false
		// only when category inheritance is also false.
		if (this.enableCategoryInheritsParentPerm) {
			this.enableItemInheritsCategoryPerm = true;
		}

		String enableLoginWhenUserCreateParam = this.properties
				.getProperty("enable_login_when_user_create");
		if (enableLoginWhenUserCreateParam == null) {
			this.enableLoginWhenUserCreate = true;
		} else {
			this.enableLoginWhenUserCreate = enableLoginWhenUserCreateParam
					.equalsIgnoreCase("true");
		}

		// The couplings above must be settled before this call, which hands the final four flags
		// to the repository adapter manager.
		this.repositoryAdapterManager.setPermInheritRule(
				this.enableUserInheritsGroupPerm,
				this.enableGroupInheritsParentPerm,
				this.enableItemInheritsCategoryPerm,
				this.enableCategoryInheritsParentPerm);

		this.repositoryAdapterManager
				.setLoginEnableWhenCreateUser(this.enableLoginWhenUserCreate);

		String minimumPasswordLengthParam = this.properties.getProperty(
				"minimum_password_length", "4");
		// A non-numeric value throws NumberFormatException out of applyConfig, so none of the
		// later settings in this method are applied.
		this.minimumPasswordLength = Integer
				.parseInt(minimumPasswordLengthParam);
		this.repositoryAdapterManager
				.setMinimumPasswordLength(this.minimumPasswordLength);

		// For export.
		String exportBindAllowedVal = this.properties.getProperty(
				allowExportBindProperty, "false");

		exportBindAllowed = exportBindAllowedVal.equalsIgnoreCase("true");

		String exportBindSessionKeyVal = this.properties
				.getProperty(exportBindSessionKeyProperty);
		// An absent key gives {"user_id"} and a blank value gives an empty array. A value
		// containing a comma is split by StringUtil.splitToStrings, so "user_id,dept" gives two
		// keys; any other value is one key.
		if (exportBindSessionKeyVal == null) {
			this.exportBindSessionKeys = new String[] { "user_id" };
		} else {
			exportBindSessionKeyVal = exportBindSessionKeyVal.trim();

			if (exportBindSessionKeyVal.equals("")) {
				this.exportBindSessionKeys = new String[] {};
			} else {
				if (exportBindSessionKeyVal.indexOf(",") >= 0) {
					this.exportBindSessionKeys = StringUtil.splitToStrings(
							exportBindSessionKeyVal, ",");
				} else {
					this.exportBindSessionKeys = new String[] { exportBindSessionKeyVal };
				}
			}
		}
		
		// for svgviewer bind session key
		String svgViewerBindSessionKeyVal = this.properties
				.getProperty(svgViewerBindSessionKeyProperty);
		// Same rules as the export-bind keys.
		if (svgViewerBindSessionKeyVal == null) {
			this.svgViewerBindSessionKeys = new String[] { "user_id" };
		} else {
			svgViewerBindSessionKeyVal = svgViewerBindSessionKeyVal.trim();

			if (svgViewerBindSessionKeyVal.equals("")) {
				this.svgViewerBindSessionKeys = new String[] {};
			} else {
				if (svgViewerBindSessionKeyVal.indexOf(",") >= 0) {
					this.svgViewerBindSessionKeys = StringUtil.splitToStrings(
							svgViewerBindSessionKeyVal, ",");
				} else {
					this.svgViewerBindSessionKeys = new String[] { svgViewerBindSessionKeyVal };
				}
			}
		}
		
		// 게스트 세션을 확인하는 방법. 인증키들을 읽어들인다.
		String guestSessionKeyVal = this.properties.getProperty(guestSessionKeyProperty);
		// There is no default key here: an absent or blank value turns off the guest HTTP session
		// check.
		if (guestSessionKeyVal == null) {
			this.guestSessionKeys = new String[]{};
			logger.debug("guest session key is null. guest users http session does not checked.");
		} else {		
			guestSessionKeyVal = guestSessionKeyVal.trim();
			
			if (guestSessionKeyVal.equals("")) {
				this.guestSessionKeys = new String[] {};
				logger.debug("guest session key is empty. guest users http session does not checked.");
			} else {
				if (guestSessionKeyVal.indexOf(",") >= 0) {
					this.guestSessionKeys = StringUtil.splitToStrings(
							guestSessionKeyVal, ",");
				} else {
					this.guestSessionKeys = new String[] { guestSessionKeyVal };
				}
			}
		}
		
		// 게스트 계정 허용 IP 리스트 읽어들임
		String guestSessionAllowedIpVal = this.properties.getProperty(guestAllowedIpProperty);
		if (guestSessionAllowedIpVal == null) {
			guestAllowedIps = new String[]{};
		}
		else {
			guestSessionAllowedIpVal=guestSessionAllowedIpVal.trim();
			if (guestSessionAllowedIpVal.equals("")) {
				guestAllowedIps = new String[] {};
			}
			else {
				if (guestSessionAllowedIpVal.indexOf(";") >= 0) {
					guestAllowedIps = StringUtil.splitToStrings(guestSessionAllowedIpVal, ";");
				} else {
					guestAllowedIps = new String[] { guestSessionAllowedIpVal };
				}
				
				logger.debug("guest account session allowed ip list : "+guestSessionAllowedIpVal);
			}
		}
		
		// Sets the static client and browser levels from client_message_secure_level and
		// show_browser_secure_level.
		applySecureLevels();

		// Active defaults to true, but the feature is switched off below when no class name is
		// given.
		this.odiParamEnabled = this.properties.getProperty(
				"odiparam_usersecurity.Active", "true")
				.equalsIgnoreCase("true");

		String odiParamSecurityClass = this.properties.getProperty(
				"odiparam_usersecurity.Class", "");
		String odiParamSecurityInitParam = this.properties.getProperty(
				"odiparam_usersecurity.InitParam", "");
		
		if (odiParamEnabled) {
			if (odiParamSecurityClass!=null && !"".equals(odiParamSecurityClass)) {
				ConnectionPool pool = null;
				OZConnection conn = null;
			
				try {
					// The class is loaded and created through reflection. Any Throwable from here
					// on, including a ClassCastException when the object implements neither
					// interface, turns the feature off and is logged.
					Object o = Class.forName(odiParamSecurityClass).newInstance();
					
					if (o instanceof IUserSecurityParameter) {
						this.userParameterSecurity = (IUserSecurityParameter) o;
												
						try {			 
							// A connection is fetched only when a pool exists for the object's
							// alias; a failure is logged, and init then receives a null
							// connection.
							pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(this.userParameterSecurity.getOZDBAlias());
							if (pool != null) {
								conn=pool.getConnection();
							}
						} catch (Exception e) {
							try {
								logger.error(e.getMessage());
							} catch (Exception ex) {
							}
						}
						
						this.userParameterSecurity.init(logger,conn, odiParamSecurityInitParam);
					} else {
						this.userParameterSecurity31 = (IUserSecurityParameter31) o;
						
						this.userParameterSecurity31.init(logger, odiParamSecurityInitParam);
					}
					
					this.odiParamEnabled = true;
					
					logger.debug("oz user parameter security class loading : "
							+ odiParamSecurityClass);
				} catch (Throwable e) {
					e.printStackTrace();
					
					this.odiParamEnabled = false;

					logger.error("oz user parameter security class loading error : "
							+ e.getMessage(), e);
				} finally {
					// The connection goes back to its pool only on the IUserSecurityParameter
					// path, the only one that obtains one.
					if(this.userParameterSecurity != null && conn!=null) {
						pool.releaseConnection(conn);
					}
				}
			} else {
				this.odiParamEnabled = false;
			}
		}

		// 키가 없으면 소문자로 된 기존 키 이름도 인식한다.
		String webServiceSessionKeyVal = this.properties
				.getProperty(this.webServiceSessionKeyProperty);

		// Falls back to the lower-case key name.
		if (webServiceSessionKeyVal == null) {
			webServiceSessionKeyVal = this.properties
					.getProperty(this.webServiceSessionKeyProperty
							.toLowerCase());
		}

		// Same list rules as the export-bind keys.
		if (webServiceSessionKeyVal == null) {
			this.webServiceSessionKeys = new String[] { "user_id" };
		} else {
			webServiceSessionKeyVal = webServiceSessionKeyVal.trim();

			if (webServiceSessionKeyVal.equals("")) {
				this.webServiceSessionKeys = new String[] {};
			} else {
				if (webServiceSessionKeyVal.indexOf(",") >= 0) {
					this.webServiceSessionKeys = StringUtil.splitToStrings(
							webServiceSessionKeyVal, ",");
				} else {
					this.webServiceSessionKeys = new String[] { webServiceSessionKeyVal };
				}
			}
		}

		// Works like the parameter security: Active defaults to true, an empty class name turns it
		// off, and any Throwable while creating or initialising the object turns it off.
		this.dataFieldSecurityEnabled = this.properties.getProperty("datafield_usersecurity.Active", "true")
				.equalsIgnoreCase("true");
			
		String datafieldSecurityClass = this.properties.getProperty(
				"datafield_usersecurity.Class", "");
		
		String datafieldSecurityInitParam = this.properties.getProperty(
				"datafield_usersecurity.InitParam", "");
		
		if (this.dataFieldSecurityEnabled) {
			if (datafieldSecurityClass!=null && !"".equals(datafieldSecurityClass)) {
				ConnectionPool pool = null;
				OZConnection conn = null;			
				
				try {
					// An object of any other type fails this cast and lands in the Throwable
					// handler.
					this.dataFieldSecurity=(IUserSecurityDataField)Class.forName(datafieldSecurityClass).newInstance();
					
					try {			 
						pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(this.dataFieldSecurity.getOZDBAlias());
						if (pool != null) {
							conn=pool.getConnection();
						}
					} catch (Exception e) {
						try {
							logger.error(e.getMessage());
						} catch (Exception ex) {
						}
					}
									
					this.dataFieldSecurity.init(logger, conn, datafieldSecurityInitParam);
					
					this.dataFieldSecurityEnabled=true;
					
					logger.debug("oz user datafield security class loading : "
							+ datafieldSecurityClass);
				} catch (Throwable e) {
					this.dataFieldSecurityEnabled=false;
					
					logger.error("oz user datafield security class loading error : "
							+ e.getMessage(), e);
				}
			} else {
				this.dataFieldSecurityEnabled = false;
			}
		}
		
		String repositoryAllowedIpString = this.properties.getProperty(this.repositoryAllowedIpProperty,"");
		
		ArrayList resultList=new ArrayList();	// [[xxx,yyy],[xxx,yyy]]
		
		if(repositoryAllowedIpString.indexOf(";")>=0){
			String[] repositoryAllowedIps=StringUtil.splitToStrings(repositoryAllowedIpString, ";");
			
			for(int i=0;i<repositoryAllowedIps.length;i++){
				try{
					int idx=repositoryAllowedIps[i].indexOf("-");
					// idx > 0 needs a dash after the first character; an entry starting with "-"
					// goes to parseIpRangeEntry instead.
					if(idx > 0){							
						resultList.add(new long[]{
								ipToLong(repositoryAllowedIps[i].substring(0, idx)),
								parseUpperBound(repositoryAllowedIps[i].substring(idx+1))});
					}
					else{
						long[] rangeValues=parseIpRangeEntry(repositoryAllowedIps[i]);
						resultList.add(new long[]{rangeValues[0],rangeValues[1]});
					}
				}catch(Exception e){
					// A bad entry is logged and skipped, so in a list one typo drops only that
					// entry.
					logger.debug("Invalid IP Address : "+repositoryAllowedIps[i]);
				}
			}
			
			// toArray fills this pre-sized array, so its length equals the number of entries that
			// parsed.
			repositoryAllowedIpRanges=new long[resultList.size()][2];
			resultList.toArray(repositoryAllowedIpRanges);
		}else{
			// An empty or absent value gives no ranges.
			if(StringUtil.isEmpty(repositoryAllowedIpString)){
				this.repositoryAllowedIpRanges=new long[][]{};
			}else{
				try{
					this.repositoryAllowedIpRanges=new long[1][2];
					int idx=repositoryAllowedIpString.indexOf("-");
					if(idx > 0){
						this.repositoryAllowedIpRanges[0][0]=ipToLong(repositoryAllowedIpString.substring(0, idx));
						String s=repositoryAllowedIpString.substring(idx+1);							
						this.repositoryAllowedIpRanges[0][1]=parseUpperBound(s);
					}
					else{
						long[] rangeValues=parseIpRangeEntry(repositoryAllowedIpString);
						this.repositoryAllowedIpRanges[0][0]=rangeValues[0];
						this.repositoryAllowedIpRanges[0][1]=rangeValues[1];
					}
				}catch(Exception e){
					// With a single entry, a parse failure leaves no ranges at all.
					this.repositoryAllowedIpRanges=new long[][]{};
					logger.debug("Invalid IP Address : "+repositoryAllowedIpString);
				}
			}
		}
	}
	
	/**
	 * With a trailing "*", the low end replaces the star with 0 and the high end replaces the last
	 * part with 255, so "10.1.2.*" gives [167838208, 167838463]. Without a star the high end is 0,
	 * which marks a single address.
	 */
	private long[] parseIpRangeEntry(String ipText){
		long[] minMax=new long[2];
		
		if(ipText.endsWith("*")){
			minMax[0]=ipToLong(ipText.substring(0,ipText.lastIndexOf("*"))+"0");
			minMax[1]=ipToLong(ipText.substring(0,ipText.lastIndexOf("."))+".255");
		}else{
			minMax[0]=ipToLong(ipText);
			minMax[1]=0;
		}
		return minMax;
	}
	
	/**
	 * Upper end of a "low-high" entry. A trailing "*" becomes .255, so "192.168.0.*" gives
	 * 3232235775.
	 */
	private long parseUpperBound(String value){
		String b="";
		if(value.endsWith("*")){
			b=value.substring(0,value.lastIndexOf("."))+".255";
			return ipToLong(b);
		}
		return ipToLong(value);
	}

	private long ipToLong(String ip){
		String[] subStr=StringUtil.splitToStrings(ip, ".");
		
		long result=0;
		for(int i=0;i<subStr.length;i++){
			// Math.pow yields a double, and the compound assignment narrows the sum back to long.
			result+= ((int)(Integer.parseInt(subStr[i])%256) * Math.pow(256, 3-i));
		}
				
		return result;
	}
	
	/**
	 * Overwrites the file at configPath with a fixed set of keys taken from props, then makes
	 * props the live properties and applies them again.
	 */
	public void saveConfig(SortProperties props) throws PolicyException {
		FileOutputStream out = null;
		try {

			// append false empties the existing file; a path that cannot be opened becomes a
			// PolicyException before anything is written.
			out = new FileOutputStream(this.configPath, false);

		} catch (java.io.FileNotFoundException e) {
			String errorMsg = "Fail to find Security Policy configuration file. ";

			logger.error(errorMsg, e);
			throw new PolicyException(OZErrorCode.MNGR_SECURITY_GENERAL_NO_CONFILE,
					"SECURITY", errorMsg, e);
		}

		PrintWriter w = new PrintWriter(new OutputStreamWriter(
				new BufferedOutputStream(out)));
		w.println("###");
		w.println("###    Security Policy Properties");
		w.println("###    Last Modified : " + new Date());
		w.println("###");
		// The client level is written as low when it is missing.
		String clientLevel = (String) props.getProperty(
				clientSecureLevelProperty, lowValue);
		w.println(clientSecureLevelProperty + "=" + clientLevel);
		String showBrowserLevel = (String) props.getProperty(showBrowserSecureLevelProperty);
		// When show_browser_secure_level is missing nothing is written for it, and the assignment
		// below only changes a local that shadows the static field. On reload, applySecureLevels
		// then lets the browser level follow the client level. Otherwise the value is normalised,
		// and any word other than low or high is written as middle.
		if(showBrowserLevel == null) {
			showBrowserLevel = clientLevel;
		} else {
			if(lowValue.equalsIgnoreCase(showBrowserLevel)) {
				w.println(showBrowserSecureLevelProperty + "=" + lowValue);
			} else if(highValue.equalsIgnoreCase(showBrowserLevel)) {
				w.println(showBrowserSecureLevelProperty + "=" + highValue);
			} else {
				w.println(showBrowserSecureLevelProperty + "=" + middleValue);
			}
		}
		
		// These keys are written even when missing, each with its default; most keys after the
		// blank line are written only when present.
		w.println(this.multiLoginProperty + "="
				+ props.getProperty(multiLoginProperty, "false"));
		w.println(this.sessionTimeoutProperty + "="
				+ props.getProperty(sessionTimeoutProperty, "10"));

		w.println(this.allowReportDesignerProperty + "="
				+ props.getProperty(this.allowReportDesignerProperty, "true"));
		w.println(this.allowAppDesignerProperty + "="
				+ props.getProperty(this.allowAppDesignerProperty, "true"));
		w.println(this.allowQueryDesignerProperty + "="
				+ props.getProperty(this.allowQueryDesignerProperty, "true"));
		w.println(this.enableRepositoryProperty + "="
				+ props.getProperty(this.enableRepositoryProperty, "true"));
		w.println(this.allowEnterpriseManagerProperty + "="
				+ props.getProperty(this.allowEnterpriseManagerProperty, "true"));
		w.println(this.allowRepositoryManagerProperty
				+ "="
				+ props.getProperty(this.allowRepositoryManagerProperty, "true"));
		w.println(this.allowReportViewerProperty + "="
				+ props.getProperty(this.allowReportViewerProperty, "true"));
		w.println(this.allowAppViewerProperty + "="
				+ props.getProperty(this.allowAppViewerProperty, "true"));
		w.println(this.allowApiProperty + "="
				+ props.getProperty(this.allowApiProperty, "true"));
		w.println(this.allowShellProperty + "="
				+ props.getProperty(this.allowShellProperty, "true"));
		w.println(this.allowPortalProperty + "="
				+ props.getProperty(this.allowPortalProperty, "true"));
		w.println("");

		w.println(this.allowExportBindProperty + "="
				+ props.getProperty(this.allowExportBindProperty, "false"));

		if (props.getProperty(this.exportBindSessionKeyProperty) != null) {
			w.println(this.exportBindSessionKeyProperty
					+ "="
					+ props
							.getProperty(this.exportBindSessionKeyProperty));
		}
		
		// guest user
		w.println("");
		if (props.getProperty(this.guestSessionKeyProperty) != null) {
			w.println(this.guestSessionKeyProperty
					+ "="
					+ props.getProperty(this.guestSessionKeyProperty));
		}
		if (props.getProperty(this.guestAllowedIpProperty) != null) {
			w.println(this.guestAllowedIpProperty
					+ "="
					+ props.getProperty(this.guestAllowedIpProperty));
		}
		
		// The web-service key is written under its mixed-case name in both branches, even when
		// props held only the lower-case spelling.
		if (props.getProperty(this.webServiceSessionKeyProperty) != null) {
			w.println(this.webServiceSessionKeyProperty
					+ "="
					+ props.getProperty(this.webServiceSessionKeyProperty, ""));
		} else if (props.getProperty(this.webServiceSessionKeyProperty
				.toLowerCase()) != null) {
			w.println(this.webServiceSessionKeyProperty
					+ "="
					+ props.getProperty(this.webServiceSessionKeyProperty
							.toLowerCase(), ""));
		}
		
		if (props.getProperty(this.svgViewerBindSessionKeyProperty) != null) {
			w.println(this.svgViewerBindSessionKeyProperty
					+ "="
					+ props.getProperty(this.svgViewerBindSessionKeyProperty));
		}

		if (props.getProperty("odiparam_usersecurity.Active") != null) {
			w.println("odiparam_usersecurity.Active="
					+ props.getProperty("odiparam_usersecurity.Active", "false"));
		}

		if (props.getProperty("odiparam_usersecurity.Class") != null) {
			w.println("odiparam_usersecurity.Class="
					+ props.getProperty("odiparam_usersecurity.Class"));
		}

		if (props.getProperty("odiparam_usersecurity.InitParam") != null) {
			w.println("odiparam_usersecurity.InitParam="
					+ props.getProperty("odiparam_usersecurity.InitParam"));
		}
		
		if (props.getProperty("datafield_usersecurity.Active") != null) {
			w.println("datafield_usersecurity.Active="
					+ props.getProperty("datafield_usersecurity.Active", "false"));
		}

		if (props.getProperty("datafield_usersecurity.Class") != null) {
			w.println("datafield_usersecurity.Class="
					+ props.getProperty("datafield_usersecurity.Class"));
		}

		if (props.getProperty("datafield_usersecurity.InitParam") != null) {
			w.println("datafield_usersecurity.InitParam="
					+ props.getProperty("datafield_usersecurity.InitParam"));
		}
		
		if (props.getProperty(this.repositoryAllowedIpProperty) != null) {
			w.println(this.repositoryAllowedIpProperty
					+ "="
					+ props.getProperty(this.repositoryAllowedIpProperty, ""));
		}
		
		w.println("");
		w.println("");
		w.println("###    End.");

		// Only the keys written above reach the file. Link, inheritance, password-length and other
		// keys held in props still take effect through applyConfig below, but they are not on disk
		// for the next loadConfig.
		w.flush();
		logger.info("Security Policy save properties.");
		w.close();

		// props must become the live set before applyConfig, which reads only this.properties.
		this.properties = props; // this.properties 갱신을 위해...
		applyConfig();
	}

	/**
	 * Fills missing keys of the live properties in place and returns that same object, so callers
	 * see and change the live set. show_browser_secure_level is copied from the client level when
	 * missing; otherwise it is normalised to low, high or middle.
	 */
	public SortProperties withDefaults() {
		String showBrowserLev = (String) properties.getProperty(showBrowserSecureLevelProperty);
		if(showBrowserLev == null) {
			properties.put(showBrowserSecureLevelProperty, properties.getProperty(
					clientSecureLevelProperty, lowValue));
		} else if(lowValue.equalsIgnoreCase(showBrowserLev)) {
			properties.put(showBrowserSecureLevelProperty, lowValue);
		} else if(highValue.equalsIgnoreCase(showBrowserLev)) {
			properties.put(showBrowserSecureLevelProperty, highValue);
		} else {
			properties.put(showBrowserSecureLevelProperty, middleValue);
		}
		

		if (properties.getProperty(allowReportDesignerProperty) == null) {
			properties.put(allowReportDesignerProperty, "true");
		}

		if (properties.getProperty(allowAppDesignerProperty) == null) {
			properties.put(allowAppDesignerProperty, "true");
		}

		if (properties.getProperty(allowQueryDesignerProperty) == null) {
			properties.put(allowQueryDesignerProperty, "true");
		}

		if (properties.getProperty(enableRepositoryProperty) == null) {
			properties.put(enableRepositoryProperty, "true");
		}

		if (properties.getProperty(allowEnterpriseManagerProperty) == null) {
			properties.put(allowEnterpriseManagerProperty, "true");
		}
		
		if (properties.getProperty(allowRepositoryManagerProperty) == null) {
			properties.put(allowRepositoryManagerProperty, "true");
		}

		if (properties.getProperty(allowReportViewerProperty) == null) {
			properties.put(allowReportViewerProperty, "true");
		}

		if (properties.getProperty(allowAppViewerProperty) == null) {
			properties.put(allowAppViewerProperty, "true");
		}

		if (properties.getProperty(allowApiProperty) == null) {
			properties.put(allowApiProperty, "true");
		}

		if (properties.getProperty(allowShellProperty) == null) {
			properties.put(allowShellProperty, "true");
		}

		if (properties.getProperty(allowPortalProperty) == null) {
			properties.put(allowPortalProperty, "true");
		}

		// Export binding defaults to false; a default export session key of user_id is added only
		// when export binding is on and no key was set.
		if (properties.getProperty(allowExportBindProperty) == null) {
			properties.put(allowExportBindProperty, "false");
		}

		if (properties.getProperty(exportBindSessionKeyProperty) == null) {
			if (properties.getProperty(allowExportBindProperty)
					.equalsIgnoreCase("true")) {
				if (properties.getProperty(exportBindSessionKeyProperty) == null) { //프로퍼티가 빠져있는 경우에만 ...                    
					properties.put(exportBindSessionKeyProperty, "user_id");
				}
			}
		}

		return properties;
	}

	/**
	 * The client level maps high to 3, middle to 2, and anything else, including an absent key, to
	 * 1. The browser level follows the client level when absent; otherwise high gives 3, low gives
	 * 1 and anything else gives 2. For example, client "HIGH" with no browser key gives 3 and 3.
	 */
	private void applySecureLevels() {
		String clientLevel = (String) this.properties.getProperty(
				clientSecureLevelProperty, "low");
		if (clientLevel.equalsIgnoreCase(highValue)) {
			this.secureLevel = 3;
		} else {
			if (clientLevel.equalsIgnoreCase(middleValue)) {
				this.secureLevel = 2;
			} else {
				this.secureLevel = 1;
			}
		}

		// Published to the SecureLevel statics so code outside this class reads the same levels.
		SecureLevel.clientLevel = this.secureLevel;
		
		String browserLevel = (String) this.properties.getProperty(showBrowserSecureLevelProperty);
		if(browserLevel == null) {
			logger.debug("show browser secure level attribute not exist. show browser secure level is middle");
			//저장된 레벨이 없는 경우 클라이언트 보안 레벨을 따른다
			this.showBrowserLevel = this.secureLevel;
		} else {
			if(browserLevel.equalsIgnoreCase(highValue)) {
				this.showBrowserLevel = 3;
			} else if(browserLevel.equalsIgnoreCase(lowValue)) {
				this.showBrowserLevel = 1;
			} else {
				this.showBrowserLevel = 2;
			}
		}

		SecureLevel.showBrowserLevel = this.showBrowserLevel;
	}

	/**
	 * returns showbrowser level property.
	 * 
	 * @return
	 */
	public static int getShowBrowserLevel() {
		// Returns the level from the last applySecureLevels run, or 2 before any load.
		return showBrowserLevel;
	}

	/**
	 * True only when user.multilogin is "false", ignoring case; an absent key or any other value
	 * gives false.
	 */
	public boolean isSingleLogin() {
		if (this.properties.getProperty(multiLoginProperty, "").equalsIgnoreCase(
				"false"))
			return true;
		else
			return false;
	}

	/**
	 * Both branches return true, so the result never depends on user.enablelogin.
	 */
	public boolean isLoginEnabled() {

		if (this.properties.getProperty(enableLoginProperty, "").equalsIgnoreCase(
				"true")) {
			return true;
		} else {
			// 설정값에 관계없이 로그인 상태 체크를 수행한다.
			return true;
		}
	}

	/**
	 * In seconds, default 300; a non-integer value is logged and 300 is kept. Zero or a negative
	 * value makes every session record look expired at its next check, because the elapsed time is
	 * compared with >=.
	 */
	public int getSessionTimeout() {
		int sessionTimeoutValue = 300;
		String sessionTimeoutString = properties.getProperty(
				sessionTimeoutProperty, "300");
		try {
			sessionTimeoutValue = Integer.parseInt(sessionTimeoutString);
		} catch (Exception e) {
			logger.debug("Session Timeout value " + sessionTimeoutString
					+ " is not integer");
		}
		return sessionTimeoutValue;
	}

	/**
	 * 서버 클라이언트 허용 권한 처리를 수행한다.
	 * 
	 */
	private boolean isReportDesignerAllowed() {
		// A missing key allows the service, and any value other than "true", ignoring case, denies
		// it. The other private is...Allowed checks and isRepositoryEnabled follow the same rule.
		String allowed = this.properties.getProperty(this.allowReportDesignerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isAppDesignerAllowed() {
		String allowed = this.properties.getProperty(this.allowAppDesignerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isQueryDesignerAllowed() {
		String allowed = this.properties.getProperty(this.allowQueryDesignerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}
	
	private boolean isRepositoryEnabled() {
		String enabled = this.properties.getProperty(this.enableRepositoryProperty);
		if ((enabled != null) && !enabled.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}
	
	private boolean isEnterpriseManagerAllowed() {
		String allowed = this.properties.getProperty(this.allowEnterpriseManagerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}
	
	private boolean isRepositoryManagerAllowed() {
		String allowed = this.properties.getProperty(allowRepositoryManagerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isReportViewerAllowed() {
		String allowed = this.properties.getProperty(this.allowReportViewerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isAppViewerAllowed() {
		String allowed = this.properties.getProperty(this.allowAppViewerProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isApiAllowed() {
		String allowed = this.properties.getProperty(this.allowApiProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isShellAllowed() {
		String allowed = this.properties.getProperty(this.allowShellProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	private boolean isPortalAllowed() {
		String allowed = this.properties.getProperty(this.allowPortalProperty);
		if ((allowed != null) && !allowed.equalsIgnoreCase("true")) {
			return false;
		}
		return true;
	}

	public boolean checkAdmin(Object repConn, Environment env)
			throws OZCPException {
		try {
			// A false result is logged before it is returned; a repository error is rethrown as
			// OZCPException with the same error code.
			boolean checked = this.repositoryAdapterManager.getOZRepositoryUser().isCheckAdmin(
					repConn, env.getUser());
			if (!checked) {
				logger.error("Admin is invalid.");
			}
			return checked;
		} catch (OZRepositoryException e) {
			logger.error("Error occured during apply policy", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * 패스워드를 체크한다.
	 * 
	 */
	public boolean checkUserPassword(Object repConn, Environment env) throws OZCPException {
		// The external login route is taken when an extended external login adapter exists and the
		// external login reports itself enabled. Its login returns a message, and an empty one
		// means success; otherwise checkUserPwd decides.
		try {
			if (this.repositoryAdapterManager.getOZRepositoryExternalLoginEx() != null && 
					repositoryAdapterManager.getOZRepositoryExternalLogin().isExternalLoginEnabled()) {
				String rst = repositoryAdapterManager.getOZRepositoryExternalLogin().login(repConn, env.getUser(), env.getPasswd());				
				if(!StringUtil.isEmpty(rst)) {
					// invalid.
					return false;
				}

				return true;
			} else {			
				boolean checked = this.repositoryAdapterManager.getOZRepositoryUser().checkUserPwd(
						repConn, env.getUser(), env.getPasswd());
				if (!checked)
					return false;
				else {
					return true;
				}
			}
		} catch (OZRepositoryException e) {
			logger.error("Error occured during apply policy", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
	}

	/* Login Session Check */
	public void checkLoginSession(Object repConn, IOZLoginInfo loginInfo, Environment env, int command, HttpServletRequest httpRequest, HttpServlet servlet, boolean skipGuestCheck)
			throws OZCPException {

		// For clients older than version 20070901, a positive session ID below SERVER_START_TIME
		// is rejected, except for commands 176, 177 and 189.
		if (env.getCPYourVersion() < 20070901) {
			// SessionID 체크
			if (env.getSessionID() > 0 && env.getSessionID() < OZRepositoryAdapterManager.SERVER_START_TIME) {
				if (command != 176 && command != 177 && command != 189) {
					throw new OZCPException(
						OZErrorCode.MNGR_SECURITY_GENERAL_INVALID_SESSION,
						"Invalid Server Session. You can retry login or if you continue having this problem, please client close and try again.");				
				}
			}
		}

		// An empty user becomes the guest account with user ID 1048577 and password guest, which
		// the single-login checks below skip.
		if (env.getUser() == null || env.getUser().equals("")) {
			// 게스트로 로그인하는 권한을 부여하고,
			env.setUser("guest");
			env.setUserID(1048577);
			env.setPasswd("guest");
		}

		env.setServerSessionTimeOut(0);
		
		// Runs unless the caller asks to skip it or there is no servlet request.
		if (!skipGuestCheck && httpRequest != null)
			OZServlet.guestSessionCheck(httpRequest, env, guestSessionKeys, logger);

		// 싱글 로그인 정책인 경우 세션 체크
		if (multiLogin && !env.getUser().equals("guest")) {
			// This method sets -1905 after a forced logout, and a session carrying it passes
			// without a table lookup.
			if (env.getSessionID() == -1905) { // 로그아웃 처리된 세션은 패스..
				return;
			}
			SessionRecord rec = new SessionRecord();
			rec.user = env.getUser();
			rec.sessionId = env.getSessionID() + "";

			if (sessions.containsKey(rec.getKey())) {
				SessionRecord temp = (SessionRecord) sessions.get(rec.getKey());
				long currentTime = System.currentTimeMillis();

				// Computed in int, so keep user.sessionTimeout at or below 2147483 seconds. With
				// 300 seconds, a record last touched 301 seconds ago gives 301000 >= 300000 and
				// expires.
				long sessionTimeoutMilliseconds = sessionTimeout * 1000;

				if (currentTime - temp.lastAccess >= sessionTimeoutMilliseconds) {
					// The record is removed before the forced logout, so even if the logout fails,
					// the next request finds no record and only commands 176 and 177 pass.
					sessions.remove(rec.getKey());
					
					// 타임아웃된 사용자를 강제로 로그아웃시킨다.
					try {
						// If logout succeeds, the session ID is marked -1905 and the timeout
						// exception follows; if logout throws, the forced-logout error is thrown
						// instead.
						this.repositoryAdapterManager.getOZRepository().repositoryLogout(repConn, env.getUser(),loginInfo, httpRequest, servlet);
						env.setSessionID(-1905);
					} catch (Exception e) {
						throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_FORCE_LOGOUT, "Fail to log out user forcibly."+e.getMessage());						
					}
					throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_SESSION_TIMEOUT, "Session was expired because of session TimeOut. Login again.");
				}else{
					// 최근 액세스 시간 수정
					temp.lastAccess = currentTime;
				}
			}else{
				// 세션 레코드 테이블에 없는 경우 로그인 요청과 로그아웃 요청만 허용한다.
				if(command != 176 && command != 177) {
					throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_SESSION_TIMEOUT, "Session was expired because of session TimeOut. Login again.");
				}				
			}			
		}
	}

	// 로그인 등록
	public void registerSession(int sessionId, Environment env)
			throws OZRepositoryException {
		
		// Acts only under the single-login flag and only for non-guest users. Any record of the
		// same user still inside the timeout refuses the new login; stale records of that user are
		// dropped before the new one is stored with the current time.
		if (multiLogin && !env.getUser().equals("guest")) {
			// 같은 사용자의 세션이 아직 유효하면 로그인을 거부하고, 만료된 세션은 제거한다.
			Enumeration keys = sessions.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// A record belongs to the user when its key starts with the user name followed by
				// ":::".
				if (key.startsWith(env.getUser() + ":::")) {
					SessionRecord existing = (SessionRecord) sessions.get(key);
					long currentTime = System.currentTimeMillis();
					long sessionTimeoutMilliseconds = sessionTimeout * 1000;
					if (currentTime - existing.lastAccess < sessionTimeoutMilliseconds) {
						throw new OZRepositoryException(OZErrorCode.MNGR_SECURITY_GENERAL_INVALID_SESSION, "Can not log in as same user ID. Please check the permission configuration");
					}
					sessions.remove(key);
				}
			}
			SessionRecord rec = new SessionRecord();
			rec.user = env.getUser();
			rec.sessionId = sessionId + "";	
			rec.lastAccess = System.currentTimeMillis();
			sessions.put(rec.getKey(), rec);
		}
	}

	// 로그아웃 삭제: true when the session was the user's
	public boolean removeSession(Environment env) {
		// Builds the key with SessionRecord.makeKey from the same user and session ID used at
		// registration, and returns false when no such record was present.
		return this.sessions.remove(SessionRecord.makeKey(env.getUser(), env.getSessionID())) != null;
	}

	/**
	 * 서버 클라이언트 허용 권한 체크를 수행한다.
	 * 
	 */
	public void checkClientAccess(Object repConn, String packageName, int cmd, Environment env)
			throws OZCPException {
		// Commands 900 and 901 skip every check, including the guest substitution below.
		if(isExemptOperation(cmd)) return;
		
		if (env.getUser() == null || env.getUser().equals("")) {
			// 게스트로 로그인하는 권한을 부여하고,
			env.setUser("guest");
			env.setUserID(1048577);
			env.setPasswd("guest");
		}

		// 디자이너와 관리 도구에서의 게스트 접근은 거부하고 로그를 남긴다.
		if (!OZServer.isBareStandAlone && "guest".equals(env.getUser())) {
			String fromPosition = null;
			switch (env.getViewerType()) {
			case 65536:
				fromPosition = "Report Designer";
				break;
			case 1048576:
				fromPosition = "Application Designer";
				break;
			case 16777216:
				fromPosition = "Query Designer";
				break;
			case 33554432:
				fromPosition = "Enterprise Manager";
				break;
			case 67108864:
				fromPosition = "Repository Manager";
				break;			
			}

			if (fromPosition != null) {
				String s = "The request was guest account"
						+ " from the " + fromPosition;
				logger.info(s);
				throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_DENY_CLIENT,
						"The guest account can not access to the OZ Repository server.");
			}

		}

		// Viewer types -65536, -1 and 255 pass without any flag. Every case that does not return
		// falls through to the "Not allowed client" exception, as does any viewer type not listed.
		switch (env.getViewerType()) {
		case -65536:
		case -1:
		case 255:
			return;
		case 1:
			// 리포트뷰어 접속 허용 여부
			if (reportViewerAllowed)
				return;
			break;
		case 16:
			// 애플리케이션 뷰어 접속 허용 여부
			if (appViewerAllowed)
				return;
			break;
		// For this viewer type, repository-package messages need the API flag and a valid user
		// password, while all other messages need the Enterprise Manager flag and an admin check.
		case 65280:
			// API 접속 허용 여부
			if (isRepositoryPackage(packageName)) {

				if ( apiAllowed ) { 
					if (checkUserPassword(repConn, env)) {
						return;
					}					
				}
			} else {
				if (enterpriseManagerAllowed && checkAdmin(repConn, env))
					return;
			}
			break;
		case 256:
			// shell 접속 허용 여부
			if (shellAllowed)
				return;
			break;
		case 512:
			// portal 접속 허용 여부.
			if (portalAllowed)
				return;
			break;
		// The designer types first need repositoryEnabled. With it, repository-package messages
		// pass even when the designer itself is disallowed, so allow_service_rd=false still lets a
		// report designer use repository messages.
		case 65536:
			// 리포트 디자이너 접속 허용 여부

			if (repositoryEnabled) {
				if (isRepositoryPackage(packageName)) {
					return;
				} else {
					if (reportDesignerAllowed)
						return;
				}
			}

			break;
		case 1048576:
			// 애플리케이션 디자이너 접속 허용 여부

			if (repositoryEnabled) {
				if (isRepositoryPackage(packageName)) {
					return;
				} else {
					if (appDesignerAllowed)
						return;
				}
			}

			break;
		case 16777216:
			// 쿼리 디자이너 접속 허용 여부

			if (repositoryEnabled) {
				if (isRepositoryPackage(packageName)) {
					return;
				} else {
					if (queryDesignerAllowed)
						return;
				}
			}

			break;
		// Enterprise Manager needs both its flag and checkAdmin, whereas the Repository Manager
		// case below needs only its flag.
		case 33554432:
			// Enterpirse Manager 접속 허용 여부.
			if (enterpriseManagerAllowed && checkAdmin(repConn, env))
				return;
			break;
		case 67108864:
			// Reporsitory Manager 접속 허용 여부.
			if (repositoryManagerAllowed)
				return;
			break;
		}
		throw new OZCPException(OZErrorCode.MNGR_SECURITY_GENERAL_DENY_CLIENT,
				"Not allowed client");
	}
	
	private boolean isExemptOperation(int cmd) {
		switch(cmd){
		case 900:
		case 901:
			return true;
		}		
		return false;
	}

	private boolean isRepositoryPackage(String packageName) {
		// A substring test, so any package name that contains this text counts.
		if (packageName.indexOf("oz.framework.cp.message.repository") >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Utility Methods
	 * 
	 */
	public String findIntConstantName(Class checTarget, int cmd) {
		// Finds an int field of checTarget whose value equals cmd and returns "cmd : NAME", or
		// else just the number as text. getInt receives a Class object as the instance, which only
		// static fields ignore; a field that cannot be read ends the whole search through the
		// catch and gives the bare number.
		Field[] fields = checTarget.getDeclaredFields();
		try {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getType().getName().equalsIgnoreCase("int")) {
					if (fields[i].getInt(checTarget.getClass()) == cmd) {
						return cmd + " : " + fields[i].getName();
					}
				}
			}
		} catch (Exception e) {
		}
		return cmd + "";
	}

	/**
	 * Same search over several classes; a field that cannot be read ends the search only within
	 * its own class, and the next class is still tried.
	 */
	public String findIntConstantNameInClasses(Class[] checTargets, int cmd) {
		for (int x = 0; x < checTargets.length; x++) {
			Field[] fields = checTargets[x].getDeclaredFields();
			try {
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getType().getName().equalsIgnoreCase("int")) {
						if (fields[i].getInt(checTargets.getClass()) == cmd) {
							return cmd + " : " + fields[i].getName();
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return cmd + "";
	}

	/**
	 * Refreshes the cached service flags from the current properties; applyConfig calls it on
	 * every load and save.
	 */
	private void applyPermissionFlags() {
		// 허용권한처리를 위한 플래그관리
		reportDesignerAllowed = isReportDesignerAllowed();
		appDesignerAllowed = isAppDesignerAllowed();
		queryDesignerAllowed = isQueryDesignerAllowed();
		repositoryEnabled = isRepositoryEnabled();
		enterpriseManagerAllowed = isEnterpriseManagerAllowed();
		repositoryManagerAllowed = isRepositoryManagerAllowed();
		reportViewerAllowed = isReportViewerAllowed();
		appViewerAllowed = isAppViewerAllowed();
		apiAllowed = isApiAllowed();
		portalAllowed = isPortalAllowed();
		shellAllowed = isShellAllowed();
	}

	/**
	 * admin 계정의 API모드 접속 가능 여부에 대한 체크를 수행한다.
	 * 
	 */
	public boolean isApiEnabledForAdmin() {

		// External login makes this false without any check. Otherwise the result of checkUserPwd,
		// called with "admin" for all three arguments, decides, and any exception gives false.
		try {
			if (this.repositoryAdapterManager.getOZRepositoryExternalLoginEx() != null && 
					repositoryAdapterManager.getOZRepositoryExternalLogin().isExternalLoginEnabled()) {
				return false;
			} else {			
			
				// admin의 패스워드값을 체크하고 api접속 가능 여부룰 판정함.

				boolean checked = ResourceManager.getInstance().getRepositoryAdapter()
						.getOZRepositoryUser().checkUserPwd("admin", "admin", "admin");

				return checked;
			}
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * guest session key 설정 여부를 반환한다.
	 * 
	 */
	public boolean hasGuestSessionKeys(){
		// False both for a null list and for an empty one.
		if(this.guestSessionKeys==null || this.guestSessionKeys.length<=0){
			return false;
		}
		
		return true;
	}

	/**
	 * Asks the USL manager held by ResourceManager.
	 */
	public boolean isUslEnabled(){
		return ResourceManager.getInstance().getUSLManager().isUseUSL();
	}
	
	/**
	 * Allowed guest ip
	 * 허용 가능한 게스트 IP만 접속가능 하도록 하는 제어 메소드
	 */

	public boolean isAllowedGuestIp(String requestIp) {
		
		// Any address containing "." goes to the IPv4 matcher, so IPv4-mapped IPv6 text is also
		// tested against dotted patterns; everything else goes to the IPv6 matcher.
		boolean result=false;
		
		if(requestIp.indexOf(".") >= 0) {
			result = isAllowedIpv4(requestIp);
		} else {
			result = isAllowedIpv6(requestIp);
		}
		
		return result;
	}
		
	private boolean isAllowedIpv4(String requestIp) {
		boolean result=false;
		String[] requestIpArry = null;
		String[] propertiesIpArry = null;
		
		if("127.0.0.1".equals(requestIp)){
			result=true;
			return result;
		}		
		
		propertiesIpArry=guestAllowedIps;
		
		if(propertiesIpArry == null) {
			return result;
		}
		
		if(propertiesIpArry.length == 0) {
			return result;
		}
		
		requestIpArry=StringUtil.splitToStrings(requestIp, ".");
		
		String[] tempIpArry = null;
		
		for(int i=0;i < propertiesIpArry.length;i++) {
			
			// A match ends the scan over the remaining patterns.
			if(result) {
				break;
			}
				
			tempIpArry=StringUtil.splitToStrings(propertiesIpArry[i], ".");
			
			if(tempIpArry.length==4) {
				for(int j=0;j < tempIpArry.length;j++) {
					result = matchIpPart(tempIpArry[j],requestIpArry[j]);
					
					if(!result) {
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * "*" matches any part; otherwise the strings must be equal, so "010" does not match "10".
	 */
	private boolean matchIpPart(String oz_allow_ip, String request_ip) {
		boolean result=false;
		
		if(oz_allow_ip.equals("*")) {
			result=true;
			return result;
		}
		
		if(request_ip.equals(oz_allow_ip)) {
			result=true;
			return result;
		}
		
		return result;
	}
	
	/**
	 * Both spellings of the IPv6 loopback are accepted without patterns. Other addresses are
	 * matched as in IPv4, but against patterns of exactly eight ":"-parts compared as strings, so
	 * "0" and "0000" differ.
	 */
	private boolean isAllowedIpv6(String requestIp) {
		boolean result=false;
		String[] requestIpArry = null;
		String[] propertiesIpArry = null;
		
		if("0:0:0:0:0:0:0:1".equals(requestIp)){
			result=true;
			return result;
		}
		
		if("::1".equals(requestIp)){
			result=true;
			return result;
		}
		
		propertiesIpArry=guestAllowedIps;
		
		if(propertiesIpArry == null) {
			return result;
		}
		
		if(propertiesIpArry.length == 0) {
			return result;
		}
		
		requestIpArry=StringUtil.splitToStrings(requestIp, ":");
		
		String[] tempIpArry = null;
		
		for(int i=0;i < propertiesIpArry.length;i++) {
			
			if(result) {
				break;
			}
				
			tempIpArry=StringUtil.splitToStrings(propertiesIpArry[i], ":");
			
			if(tempIpArry.length==8) {
				for(int j=0;j < tempIpArry.length;j++) {
					result = matchIpPart(tempIpArry[j],requestIpArry[j]);
					
					if(!result) {
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/***
	 * 오디세이 유저 파라미터를 호출한다.
	 * 
	 */
	public Parameter[] convertParameters(OZLog logger, HttpServletRequest httpRequest,Parameter[] parameters) throws OZCPException{
		// With parameter security off, the input array is returned unchanged.
		if(!this.odiParamEnabled){
			return parameters;
		}
		
		Parameter[] convertedParams = null;
		OZConnection conn = null;
		ConnectionPool pool = null;
		
		try{
			// The IUserSecurityParameter implementation gets a pooled connection as in
			// applyConfig, with pool errors logged to the logger passed in; otherwise the older
			// interface converts without a connection.
			if(this.userParameterSecurity != null) {
				
				try {			 
					pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(this.userParameterSecurity.getOZDBAlias());
					if (pool != null) {
						conn=pool.getConnection();
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				convertedParams = this.userParameterSecurity.convertParam(logger, httpRequest,conn, parameters);				
			} else {
				convertedParams = this.userParameterSecurity31.convertParam(logger, httpRequest, parameters);
			}
		}catch(Throwable e){
			// Any Throwable from conversion is rethrown as the exception built by
			// SecureLevel.createException.
			throw SecureLevel.createException(OZErrorCode.MDUL_DM_GENERAL_CREATE_MODULE, "", e.getMessage());
		}finally{
			// The connection goes back to its pool even when conversion throws.
			if(this.userParameterSecurity != null && conn!=null){
				pool.releaseConnection(conn);
			}
		}
		
		return convertedParams;
	}
	
}
