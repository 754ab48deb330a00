/*
 * Assigns integer error codes to named constants and offers one helper that formats a "cannot
 * find" message. The class keeps no mutable state and needs no call order: callers read its static
 * fields and call its single static method. Package-private base values mark where the earlier
 * ranges start. Each public code in those ranges adds a section offset in thousands and a running
 * suffix in units to its base, so the leading digits show which range a code belongs to. Later
 * ranges, from 12001000 upward, use the same thousands-plus-suffix layout under their own leading
 * digits.
 */
package oz.framework.errorcode;

/**
 * Every field is static final and set from an int literal, which makes each one a compile-time
 * constant. javac copies such values into any class that reads them, so changing a number here has
 * no effect on other classes until they are recompiled too. All values are eight digits or fewer,
 * well inside the int range of 2147483647.
 */
public class OZErrorCode {
	
	//OZ EXCEPTION CODE BY MODULE
	final static int MDUL_DM = 10100000;
	/**
	 * Together with MDUL_DM just above, these bases are multiples of 100000 and have no access
	 * modifier, so only classes in oz.framework.errorcode can read them. A public code whose first
	 * three digits match a base falls in that range: MNGR_CACHE_GENERAL_NOFILE 10301001 starts
	 * with 103, like MNGR_CACHE 10300000.
	 */
	final static int MNGR_CONNPOOL = 10200000;
	final static int MNGR_CACHE = 10300000;
	final static int MNGR_MONITOR = 10400000;
	final static int MNGR_LOG = 10500000;
	final static int MNGR_REPOSITORY = 10600000;
	final static int MNGR_SECURITY = 10700000;
	
	/**
	 * Fills the 108 prefix between the security bases at 107 and the protocol base at 109, so a
	 * new code starting with 108 would land under this base rather than a neighbouring one.
	 */
	final static int GEN_ETCETERA = 10800000;
	
	/**
	 * The public protocol codes further down share this 109 prefix. For example, COMMON_PROTOCOL
	 * 10900000 plus section 1 times 1000 plus suffix 1 gives 10901001, the server force-logout
	 * code.
	 */
	final static int COMMON_PROTOCOL = 10900000;
	
	/**
	 * MNGR_USL on the next line is the base for the 1110xxxx codes near the end of the class:
	 * MNGR_USL_GENERAL 11101000 is that base plus one section of 1000.
	 */
	final static int MDUL_LICENSE = 11000000;
	final static int MNGR_USL = 11100000;
	
	final static int REPOSITORY_AGENT = 11200000;
	
	/**
	 * These are package-private like the module bases but only seven digits long, so they lie
	 * below every eight-digit public code in the class and cannot equal any of them. They are
	 * declared in ascending order.
	 */
	final static int MDUL_LICENSE_FILENOTFOUND = 6295552;
	final static int MDUL_LICENSE_XML = 6299648;
	final static int MDUL_LICENSE_XML_IP = 6299904;
	final static int MDUL_LICENSE_XML_DATE = 6300160;
	final static int MDUL_LICENSE_XML_OS = 6300416;
	final static int MDUL_LICENSE_XML_KEY = 6300672;
	final static int MDUL_LICENSE_PROPS = 6303744;
	final static int MDUL_LICENSE_PROPS_IP = 6304000;
	final static int MDUL_LICENSE_PROPS_DATE = 6304256;
	final static int MDUL_LICENSE_PROPS_OS = 6304512;
	final static int MDUL_LICENSE_PROPS_KEY = 6304768;

	/**
	 * Section bases end in 000, and the codes under them count up from 001. MDUL_DM_GENERAL is
	 * MDUL_DM plus 1 times 1000, and MDUL_DM_GENERAL_FILE_NOT_FOUND is 10101000 plus 11, giving
	 * 10101011. Three suffix digits leave room for 999 codes before the next section base is
	 * reached.
	 */
	public final static int MDUL_DM_GENERAL = 10101000;
	public final static int MDUL_DM_GENERAL_CREATE_MODULE = 10101001;
	public final static int MDUL_DM_GENERAL_SEND_MODULE = 10101002;
	public final static int MDUL_DM_GENERAL_NO_DATASET_NAME = 10101003;
	public final static int MDUL_DM_GENERAL_WRONG_PARAM_SYNTAX = 10101004;
	public final static int MDUL_DM_GENERAL_DYNAMIC_FIELDINFO = 10101005;
	public final static int MDUL_DM_GENERAL_READ_FROM_RESULTSET = 10101006;
	public final static int MDUL_DM_GENERAL_WRITE_IN_BUFFER = 10101007;
	public final static int MDUL_DM_GENERAL_SCRIPT_COMPLIE = 10101008;
	public final static int MDUL_DM_GENERAL_HTTP_URL_READ = 10101009;
	public final static int MDUL_DM_GENERAL_HTTP_INVALID_URL = 10101010;
	public final static int MDUL_DM_GENERAL_FILE_NOT_FOUND = 10101011;
	public final static int MDUL_DM_GENERAL_FILE_IOERROR = 10101012;
	public final static int MDUL_DM_GENERAL_NO_PARAM_VALUE = 10101013;
	public final static int MDUL_DM_GENERAL_MESSAGE_SETTING = 10101014;
	public final static int MDUL_DM_GENERAL_HTTP_SESSION_NOT_FOUND = 10101015;
	public final static int MDUL_DM_GENERAL_INPUTSTREAM_IOERROR = 10101016;
	public final static int MDUL_DM_GENERAL_OUTPUTSTREAM_IOERROR = 10101017;
	public final static int MDUL_DM_GENERAL_READER_IOERROR = 10101018;
	public final static int MDUL_DM_GENERAL_WRITER_IOERROR = 10101019;

	/**
	 * Second section of the 101 range, 10100000 plus 2 times 1000; its codes run from 001 to 008
	 * without gaps.
	 */
	public final static int MDUL_DM_RDB = 10102000;
	public final static int MDUL_DM_RDB_CONNECTION_BY_ALIAS = 10102001;
	public final static int MDUL_DM_RDB_CONNECTION_NOR = 10102002;
	public final static int MDUL_DM_RDB_CONNECTION_ETC = 10102003;
	public final static int MDUL_DM_RDB_CREATE_PREPARE_STMT = 10102004;
	public final static int MDUL_DM_RDB_CREATE_STATEMENT = 10102005;
	public final static int MDUL_DM_RDB_CREATE_PREPARED_QUERY = 10102006;
	public final static int MDUL_DM_RDB_EXECUTE_QUERY = 10102007;
	public final static int MDUL_DM_RDB_NO_CONNECTION = 10102008;

	/**
	 * The first four entries use the same suffixes, 001 to 004, and the same name endings as the
	 * MDUL_DM_MSI section below. Only the section digit, 3 here and 4 there, separates them, for
	 * example 10103003 versus 10104003.
	 */
	public final static int MDUL_DM_UDS = 10103000;
	public final static int MDUL_DM_UDS_NO_CLASS = 10103001;
	public final static int MDUL_DM_UDS_CLASS_ILACCESS = 10103002;
	public final static int MDUL_DM_UDS_STORE_CREATE = 10103003;
	public final static int MDUL_DM_UDS_STORE_INVOKE = 10103004;
	public final static int MDUL_DM_UDS_NO_RESULTSET = 10103005;
	public final static int MDUL_DM_UDS_CREATE_UDS_RESULTSET = 10103006;
	public final static int MDUL_DM_UDS_NOT_INIT_YET = 10103007;

	/**
	 * Section 4 of the 101 range; suffix 005 is the one entry with no counterpart in the section
	 * above.
	 */
	public final static int MDUL_DM_MSI = 10104000;
	public final static int MDUL_DM_MSI_NO_CLASS = 10104001;
	public final static int MDUL_DM_MSI_CLASS_ILACCESS = 10104002;
	public final static int MDUL_DM_MSI_STORE_CREATE = 10104003;
	public final static int MDUL_DM_MSI_STORE_INVOKE = 10104004;
	public final static int MDUL_DM_MSI_NO_IMPL = 10104005;

	/**
	 * Section 5, with codes 001 to 004 directly after the base.
	 */
	public final static int MDUL_DM_SAP = 10105000;
	public final static int MDUL_DM_SAP_CONNECT = 10105001;
	public final static int MDUL_DM_SAP_FAIL_TO_CREATE_FUNCTION = 10105002;
	public final static int MDUL_DM_SAP_FAIL_TO_CREATE_REPOSITORY = 10105003;
	public final static int MDUL_DM_SAP_NULL_SID = 10105004;

	/**
	 * Section 6; its five codes follow the base without gaps.
	 */
	public final static int MDUL_DM_GROUP = 10106000;
	public final static int MDUL_DM_GROUP_NO_SOURCESET = 10106001;
	public final static int MDUL_DM_GROUP_READ_FROM_SOURCESET = 10106002;
	public final static int MDUL_DM_GROUP_SAME_SOURCE_MASTER = 10106003;
	public final static int MDUL_DM_GROUP_SOURCEFIELD_CALC = 10106004;
	public final static int MDUL_DM_GROUP_SOURCESET_BIND = 10106005;

	/**
	 * Sections 7 and 8 each hold a base and a single code with suffix 001.
	 */
	public final static int MDUL_DM_CONVERT = 10107000;
	public final static int MDUL_DM_CONVERT_I_HC_TRANCE = 10107001;

	public final static int MDUL_DM_HC = 10108000;
	public final static int MDUL_DM_HC_READ_AGENT = 10108001;

	/**
	 * This is the last single-digit section. The next one, MDUL_DM_XML, is section 10, which moves
	 * the value by 10000 rather than 1000: 10100000 plus 10 times 1000 gives 10110000.
	 */
	public final static int MDUL_DM_CSV = 10109000;
	public final static int MDUL_DM_CSV_UNSUPPORTED_ENCODE = 10109001;
	public final static int MDUL_DM_CSV_READ_DATA = 10109002;
	public final static int MDUL_DM_CSV_NO_FIELDINFO = 10109003;
	public final static int MDUL_DM_CSV_CHECK_ERROR = 10109004;
	public final static int MDUL_DM_CSV_FILE_IOERROR = 10109005;

	public final static int MDUL_DM_XML = 10110000;
	public final static int MDUL_DM_XML_NO_ELEMENT_TO_SETNAME = 10110001;
	public final static int MDUL_DM_XML_READ_DOC = 10110002;
	public final static int MDUL_DM_XML_INVALID_FORMAT = 10110003;
	public final static int MDUL_DM_XML_PARSE_ERROR = 10110004;
	public final static int MDUL_DM_XML_MAKE_PARSER = 10110005;
	public final static int MDUL_DM_XML_STORE_INIT_ERROR = 10110006;

	/**
	 * Section 20 of the 101 range: 10100000 plus 20 times 1000 gives 10120000. No constant in this
	 * class takes a value between 10111000 and 10119999.
	 */
	public final static int MDUL_DM_PARAMLOADER = 10120000;
	public final static int MDUL_DM_PARAMLOADER_NOFILE = 10120001;
	public final static int MDUL_DM_PARAMLOADER_READ = 10120002;
	public final static int MDUL_DM_PARAMLOADER_INVALID_FORM = 10120003;
	public final static int MDUL_DM_PARAMLOADER_PARSE_ERROR = 10120004;
	public final static int MDUL_DM_PARAMLOADER_MAKE_PARSER = 10120005;

	/**
	 * These use the MODUL_ spelling and have no section-base constant, yet they still sit in the
	 * 101 range at section 30: 10100000 plus 30 times 1000 plus 1 gives 10130001. A search for
	 * MDUL_ alone will not find them.
	 */
	public final static int MODUL_DM_PARAMETER_NODATASET = 10130001;
	public final static int MODUL_DM_PARAMETER_STATEEMPTY = 10130002;
	public final static int MODUL_DM_PARAMETER_NOFIELD = 10130003;
	public final static int MODUL_DM_PARAMETER_INVALID_TYPE = 10130004;
	public final static int MODUL_DM_PARAMETER_NULL_VALUE = 10130005;

	/**
	 * Section 40 of the 101 range. The three groups after it take sections 50, 60 and 70, and each
	 * starts its count at 001 without a base constant of its own.
	 */
	public final static int MODUL_LOADER_NOFILE = 10140001;
	public final static int MODUL_LOADER_FILE_IOERROR = 10140002;
	public final static int MODUL_LOADER_INVALID_XML = 10140003;

	public final static int MODUL_DM_NULL_DATASET = 10150001;
	public final static int MODUL_DM_DATASET_NULL_FIELD = 10150002;
	public final static int MODUL_DM_FIELD_VALUE_DOTPOINT = 10150003;

	public final static int MODUL_GENERAL_WRITE_CONFFILE = 10160001;
	public final static int MODUL_GENERAL_ISDIRECTORY = 10160002;
	public final static int MODUL_GENERAL_DIRECTORY_CREATE = 10160003;
	public final static int MODUL_GENERAL_NETWORK_IOERROR = 10160004;
	public final static int MODUL_GENERAL_UNKNOWN_ERROR = 10160005;

	public final static int MODUL_XMLPARSER_CLASSNOTFOUND = 10170001;
	public final static int MODUL_XMLPARSER_SAXERROR = 10170002;
	public final static int MODUL_XMLPARSER_DOMERROR = 10170003;

	/**
	 * First section under the package-private MNGR_CONNPOOL, 10200000 plus 1000; the four codes
	 * after it count up from 001.
	 */
	public final static int MNGR_CONNPOOL_CONFIG = 10201000;
	public final static int MNGR_CONNPOOL_CONFIG_SAVE = 10201001;
	public final static int MNGR_CONNPOOL_CONFIG_ADDPOOL = 10201002;
	public final static int MNGR_CONNPOOL_CONFIG_REMOVEPOOL = 10201003;
	public final static int MNGR_CONNPOOL_CONFIG_DBTMPL = 10201004;

	/**
	 * Suffix 003 is skipped here, since 002 is followed by 004. This section therefore has six
	 * codes, but its last one is 007, so the number of codes in a section does not give the next
	 * free suffix.
	 */
	public final static int MNGR_CACHE_GENERAL = 10301000;
	public final static int MNGR_CACHE_GENERAL_NOFILE = 10301001;
	public final static int MNGR_CACHE_GENERAL_READ_CONFFILE = 10301002;
	public final static int MNGR_CACHE_GENERAL_CONFIGURE = 10301004;
	public final static int MNGR_CACHE_GENERAL_MAKE_CACHEFIlE = 10301005;
	public final static int MNGR_CACHE_GENERAL_NO_CACHEFILE = 10301006;
	public final static int MNGR_CACHE_GENERAL_READ_CACHEFILE = 10301007;

	/**
	 * Section 1 under MNGR_MONITOR, 10400000 plus 1000, with four codes in sequence.
	 */
	public final static int MNGR_MONITOR_GENERAL = 10401000;
	public final static int MNGR_MONITOR_GENERAL_NO_LOGFILE = 10401001;
	public final static int MNGR_MONITOR_GENERAL_READ_LOGFILE = 10401002;
	public final static int MNGR_MONITOR_GENERAL_NO_CONFILE = 10401003;
	public final static int MNGR_MONITOR_GENERAL_READ_CONFILE = 10401004;

	/**
	 * Section 1 under MNGR_LOG, 10500000 plus 1000, with codes 001 to 005.
	 */
	public final static int MNGR_LOG_GENERAL = 10501000;
	public final static int MNGR_LOG_GENERAL_READ_CONF_FILE = 10501001;
	public final static int MNGR_LOG_GENERAL_READ_CONFIGRATION = 10501002;
	public final static int MNGR_LOG_GENERAL_SAVE_CONF_FILE = 10501003;
	public final static int MNGR_LOG_GENERAL_NO_LOGFILE = 10501004;
	public final static int MNGR_LOG_GENERAL_READ_LOGFILE = 10501005;

	/**
	 * The 106 range holds the most sections, 01 through 11. Each base is MNGR_REPOSITORY 10600000
	 * plus the section number times 1000.
	 */
	public final static int MNGR_REPOSITORY_DATAHANDLE = 10601000;
	public final static int MNGR_REPOSITORY_DATAHANDLE_INT_VALUE = 10601001;
	public final static int MNGR_REPOSITORY_DATAHANDLE_CLOSE_STMT = 10601002;

	public final static int MNGR_REPOSITORY_DB = 10602000;
	public final static int MNGR_REPOSITORY_DB_INSERT = 10602001;
	public final static int MNGR_REPOSITORY_DB_DELETE = 10602002;
	public final static int MNGR_REPOSITORY_DB_UPDATE = 10602003;
	public final static int MNGR_REPOSITORY_DB_EMPTY_ALIAS = 10602004;
	public final static int MNGR_REPOSITORY_DB_FAIL_TO_CONN = 10602005;

	/**
	 * Section 3 is declared only as a base, with no suffixed codes under it.
	 */
	public final static int MNGR_REPOSITORY_FILE = 10603000;

	/**
	 * Section 4; its codes run from 001 to 012 in declaration order.
	 */
	public final static int MNGR_REPOSITORY_GROUP = 10604000;
	public final static int MNGR_REPOSITORY_GROUP_GETID = 10604001;
	public final static int MNGR_REPOSITORY_GROUP_CREATE = 10604002;
	public final static int MNGR_REPOSITORY_GROUP_DELETE = 10604003;
	public final static int MNGR_REPOSITORY_GROUP_UPDATENAME = 10604004;
	public final static int MNGR_REPOSITORY_GROUP_UPDATEADMIN = 10604005;
	public final static int MNGR_REPOSITORY_GROUP_UPDATE_PARENT = 10604006;
	public final static int MNGR_REPOSITORY_GROUP_REMOVE_ADMIN = 10604007;
	public final static int MNGR_REPOSITORY_GROUP_GET_INFO = 10604008;
	public final static int MNGR_REPOSITORY_GROUP_GET_CHILD_INFO = 10604009;
	public final static int MNGR_REPOSITORY_GROUP_GET_PARENT_INFO = 10604010;
	public final static int MNGR_REPOSITORY_GROUP_GET_LIST_AUTH_TO_CATEGORY = 10604011;
	public final static int MNGR_REPOSITORY_GROUP_GET_LIST_AUTH_TO_ITEM = 10604012;

	/**
	 * Section 5. Codes 007, 008, 021 to 024 and 038 leave USER_ out of their names, for example
	 * MNGR_REPOSITORY_DELETE, yet keep the 10605 prefix, so the value rather than the name places
	 * them in this section. The highest suffix is 042.
	 */
	public final static int MNGR_REPOSITORY_USER = 10605000;
	public final static int MNGR_REPOSITORY_USER_CREATE = 10605001;
	public final static int MNGR_REPOSITORY_USER_NO_PWD = 10605002;
	public final static int MNGR_REPOSITORY_USER_PWD_SHORT = 10605003;
	public final static int MNGR_REPOSITORY_USER_NO_NAME = 10605004;
	public final static int MNGR_REPOSITORY_USER_EXIST_NAME = 10605005;
	public final static int MNGR_REPOSITORY_USER_FAIL_SAME = 10605006;
	public final static int MNGR_REPOSITORY_DELETE = 10605007;
	public final static int MNGR_REPOSITORY_DELETE_ADMIN = 10605008;
	public final static int MNGR_REPOSITORY_USER_SESSIONID = 10605009;
	public final static int MNGR_REPOSITORY_USER_UPDATENAME = 10605010;
	public final static int MNGR_REPOSITORY_USER_UPDATEPWD = 10605011;
	public final static int MNGR_REPOSITORY_USER_CHECKPWD = 10605012;
	public final static int MNGR_REPOSITORY_USER_LOGOUT = 10605013;
	public final static int MNGR_REPOSITORY_USER_LOGIN = 10605014;
	public final static int MNGR_REPOSITORY_USER_CHECK_LOGIN = 10605015;
	public final static int MNGR_REPOSITORY_USER_ENABLELOGIN = 10605016;
	public final static int MNGR_REPOSITORY_USER_DISABLELOGIN = 10605017;
	public final static int MNGR_REPOSITORY_USER_CHANG_DESC = 10605018;
	public final static int MNGR_REPOSITORY_USER_GET_DESC = 10605019;
	public final static int MNGR_REPOSITORY_USER_IS_CHECKOUT = 10605020;
	public final static int MNGR_REPOSITORY_DELETE_GUEST = 10605021;
	public final static int MNGR_REPOSITORY_MOVE_GROUP_GUEST = 10605022;
	public final static int MNGR_REPOSITORY_MOVE_GROUP_ADMIN = 10605023;
	public final static int MNGR_REPOSITORY_DST_GROUP_NOT_EXISTS = 10605024;
	public final static int MNGR_REPOSITORY_USER_NOT_EXISTS = 10605025;
	public final static int MNGR_REPOSITORY_USER_DELETE = 10605026;
	public final static int MNGR_REPOSITORY_USER_ADD_GROUP = 10605027;
	public final static int MNGR_REPOSITORY_USER_REMOVE_GROUP = 10605028;
	public final static int MNGR_REPOSITORY_USER_GET_INFO = 10605029;
	public final static int MNGR_REPOSITORY_USER_CHECK_PWD = 10605030;
	public final static int MNGR_REPOSITORY_USER_LIST_IN_GROUP = 10605031;
	public final static int MNGR_REPOSITORY_USER_GET_ID = 10605032;
	public final static int MNGR_REPOSITORY_USER_GET_LIST_AUTH_CATEGORY = 10605033;
	public final static int MNGR_REPOSITORY_USER_GET_LIST_AUTH_ITEM = 10605034;
	public final static int MNGR_REPOSITORY_USER_GET_IS_GROUP_ADMIN = 10605035;
	public final static int MNGR_REPOSITORY_USER_GET_IS_CATEGORY_ADMIN = 10605036;
	public final static int MNGR_REPOSITORY_USER_GET_IS_ITEM_ADMIN = 10605037;
	public final static int MNGR_REPOSITORY_MOVE_GROUP_EVERYBODY = 10605038;
	public final static int MNGR_REPOSITORY_USER_CHANG_IP = 10605039;
	public final static int MNGR_REPOSITORY_USER_ADD_ADMIN = 10605040;
	public final static int MNGR_REPOSITORY_USER_REMOVE_ADMIN = 10605041;
	public final static int MNGR_REPOSITORY_USER_HISTORY_LIST = 10605042;

	public final static int MNGR_REPOSITORY_XXX = 0;

	/**
	 * Section 6, running from 001 to 034. MNGR_REPOSITORY_FAIL_TO_DISTRIBUTE at 031 has no ITEM_
	 * in its name, but by value it belongs to this section.
	 */
	public final static int MNGR_REPOSITORY_ITEM = 10606000;
	public final static int MNGR_REPOSITORY_ITEM_CREATE = 10606001;
	public final static int MNGR_REPOSITORY_ITEM_DELETE = 10606002;
	public final static int MNGR_REPOSITORY_ITEM_DIRECT = 10606003;
	public final static int MNGR_REPOSITORY_ITEM_GET = 10606004;
	public final static int MNGR_REPOSITORY_ITEM_EXIST_CHECK = 10606005;
	public final static int MNGR_REPOSITORY_ITEM_UPDATE = 10606006;
	public final static int MNGR_REPOSITORY_ITEM_UPDATE_DIRECT = 10606007;
	public final static int MNGR_REPOSITORY_ITEM_UPDATENAME = 10606008;
	public final static int MNGR_REPOSITORY_ITEM_GETID = 10606009;
	public final static int MNGR_REPOSITORY_ITEM_CHANGE_CATEGORY = 10606010;
	public final static int MNGR_REPOSITORY_ITEM_CHECKIN = 10606011;
	public final static int MNGR_REPOSITORY_ITEM_CHECKOUT = 10606012;
	public final static int MNGR_REPOSITORY_ITEM_UNDO_CHECKOUT = 10606013;
	public final static int MNGR_REPOSITORY_ITEM_ROLLBACK = 10606014;
	public final static int MNGR_REPOSITORY_ITEM_SPEC_VER = 10606015;
	public final static int MNGR_REPOSITORY_ITEM_CLR_HISTORY = 10606016;
	public final static int MNGR_REPOSITORY_ITEM_HISTORY_LIST = 10606017;
	public final static int MNGR_REPOSITORY_ITEM_LINK_ALREADY_EXISTS = 10606018;
	public final static int MNGR_REPOSITORY_ITEM_MOVE_ORG_ITEM_NOT_EXISTS = 10606019;
	public final static int MNGR_REPOSITORY_ITEM_LINK_TO_CATEGORY = 10606020;
	public final static int MNGR_REPOSITORY_ITEM_REMOVE_FROM_CATEGORY = 10606021;
	public final static int MNGR_REPOSITORY_ITEM_GET_LIST_AUTH_USER = 10606022;
	public final static int MNGR_REPOSITORY_ITEM_GET_LIST_AUTH_GROUP = 10606023;
	public final static int MNGR_REPOSITORY_ITEM_ADD_ADMIN = 10606024;
	public final static int MNGR_REPOSITORY_ITEM_REMOVE_ADMIN = 10606025;
	public final static int MNGR_REPOSITORY_ITEM_UPDATE_DESCRIPTION = 10606026;
	public final static int MNGR_REPOSITORY_ITEM_GET_BY_VERSION = 10606027;
	public final static int MNGR_REPOSITORY_ITEM_GET_INFO = 10606028;
	public final static int MNGR_REPOSITORY_ITEM_GET_ODI_OBJ = 10606029;
	public final static int MNGR_REPOSITORY_ITEM_NOT_ACCEPTABLE = 10606030;
	public final static int MNGR_REPOSITORY_FAIL_TO_DISTRIBUTE = 10606031;
	public final static int MNGR_REPOSITORY_ITEM_NOT_FOUND = 10606032;
	public final static int MNGR_REPOSITORY_ITEM_IO_ERROR = 10606033;
	public final static int MNGR_REPOSITORY_ITEMPATH_ERROR = 10606034;

	/**
	 * Section 7, with seventeen codes from 001 to 017 and no gaps.
	 */
	public final static int MNGR_REPOSITORY_CATEGORY = 10607000;
	public final static int MNGR_REPOSITORY_CATEGORY_CREATE = 10607001;
	public final static int MNGR_REPOSITORY_CATEGORY_DELETE = 10607002;
	public final static int MNGR_REPOSITORY_CATEGORY_GETID = 10607003;
	public final static int MNGR_REPOSITORY_CATEGORY_CHANGE_CATEGORY = 10607004;
	public final static int MNGR_REPOSITORY_CATEGORY_EXIST_CHECK = 10607005;
	public final static int MNGR_REPOSITORY_CATEGORY_UPDATENAME = 10607006;
	public final static int MNGR_REPOSITORY_CATEGORY_OVER_VIEW = 10607007;
	public final static int MNGR_REPOSITORY_CATEGORY_PARENT_NOT_EXISTS = 10607008;
	public final static int MNGR_REPOSITORY_CATEGORY_ALREADY_EXISTS = 10607009;
	public final static int MNGR_REPOSITORY_CATEGORY_ADD_ADMIN = 10607010;
	public final static int MNGR_REPOSITORY_CATEGORY_REMOVE_ADMIN = 10607011;
	public final static int MNGR_REPOSITORY_CATEGORY_GET_CHILD = 10607012;
	public final static int MNGR_REPOSITORY_CATEGORY_GET_INFO = 10607013;
	public final static int MNGR_REPOSITORY_CATEGORY_GET_LIST_AUTH_USER = 10607014;
	public final static int MNGR_REPOSITORY_CATEGORY_GET_LIST_AUTH_GROUP = 10607015;
	public final static int MNGR_REPOSITORY_CATEGORY_GET_ITEM_LIST = 10607016;
	public final static int MNGR_REPOSITORY_CATEGORY_GET_ITEM_COUNT = 10607017;

	/**
	 * USER_TO_GROUP is declared fourth but holds suffix 011, after the GET_ and ITEMS_ codes at
	 * 005 to 010. Declaration order here does not match value order, so check the values, not the
	 * positions, before adding code 012.
	 */
	public final static int MNGR_REPOSITORY_AUTHO = 10608000;
	public final static int MNGR_REPOSITORY_AUTHO_USER_TO_ITEM = 10608001;
	public final static int MNGR_REPOSITORY_AUTHO_GROUP_TO_ITEM = 10608002;
	public final static int MNGR_REPOSITORY_AUTHO_USER_TO_CATEGORY = 10608003;
	public final static int MNGR_REPOSITORY_AUTHO_GROUP_TO_CATEGORY = 10608004;
	public final static int MNGR_REPOSITORY_AUTHO_USER_TO_GROUP = 10608011;
	public final static int MNGR_REPOSITORY_AUTHO_GET_USER_ITEM = 10608005;
	public final static int MNGR_REPOSITORY_AUTHO_GET_GROUP_ITEM = 10608006;
	public final static int MNGR_REPOSITORY_AUTHO_GET_USER_CATEGORY = 10608007;
	public final static int MNGR_REPOSITORY_AUTHO_GET_GROUP_CATEGORY = 10608008;
	public final static int MNGR_REPOSITORY_AUTHO_ITEMS_IN_CATEOGRY_USER = 10608009;
	public final static int MNGR_REPOSITORY_AUTHO_ITEMS_IN_CATEOGRY_GROUP = 10608010;

	/**
	 * Section 9: 10600000 plus 9 times 1000 gives 10609000, with codes 001 to 007.
	 */
	public final static int MNGR_REPOSITORY_CRYPTO = 10609000;
	public final static int MNGR_REPOSITORY_CRYPTO_NO_KEY_FILE = 10609001;
	public final static int MNGR_REPOSITORY_CRYPTO_READ_KEY_FILE = 10609002;
	public final static int MNGR_REPOSITORY_CRYPTO_NO_ALGORITHM = 10609003;
	public final static int MNGR_REPOSITORY_CRYPTO_NO_PADDIN = 10609004;
	public final static int MNGR_REPOSITORY_CRYPTO_NO_PROVIDER = 10609005;
	public final static int MNGR_REPOSITORY_CRYPTO_INVALID_KEY = 10609006;
	public final static int MNGR_REPOSITORY_CRYPTO_FAILED_CODE = 10609007;

	/**
	 * Section 10 starts at 10610000. MNGR_REPOSITORY_FAIL_TO_INIT has no CONFIG_ in its name but
	 * holds 004 of this section.
	 */
	public final static int MNGR_REPOSITORY_CONFIG = 10610000;
	public final static int MNGR_REPOSITORY_CONFIG_NO_CONFILE = 10610001;
	public final static int MNGR_REPOSITORY_CONFIG_READ_CONFILE = 10610002;
	public final static int MNGR_REPOSITORY_CONFIG_INVALID_SETTING = 10610003;
	public final static int MNGR_REPOSITORY_FAIL_TO_INIT = 10610004;

	/**
	 * Section 11 starts at 10611000, and LOCAL_NOT_SUPPORT takes that value itself, so here the
	 * section base is also a specific code. The next two codes follow at 001 and 002.
	 */
	public final static int MNGR_REPOSITORY_LOCAL_NOT_SUPPORT = 10611000;
	public final static int MNGR_REPOSITORY_NOT_SUPPORT = 10611001;
	public final static int MNGR_REPOSITORY_GENERAL = 10611002;

	/**
	 * Section 1 of the 107 range: MNGR_SECURITY 10700000 plus 1000, with codes 001 to 009.
	 */
	public final static int MNGR_SECURITY_GENERAL = 10701000;
	public final static int MNGR_SECURITY_GENERAL_INVALID_SESSION = 10701001;
	public final static int MNGR_SECURITY_GENERAL_TIME_CONTROL = 10701002;
	public final static int MNGR_SECURITY_GENERAL_FORCE_LOGOUT = 10701003;
	public final static int MNGR_SECURITY_GENERAL_NO_CONFILE = 10701004;
	public final static int MNGR_SECURITY_GENERAL_READ_CONFILE = 10701005;
	public final static int MNGR_SECURITY_GENERAL_SESSION_TIMEOUT = 10701006;
	public final static int MNGR_SECURITY_GENERAL_DENY_CLIENT = 10701007;
	public final static int MNGR_SECURITY_GENERAL_CIF_DIRECTORY = 10701008;
	public final static int MNGR_SECURITY_GENERAL_CIF_CREATE = 10701009;

	/**
	 * Section 2 of the 107 range. MNGR_SECURITY_ADMIN_GROUP_RESTRICTION at 10702013 belongs here
	 * by value even though its name has no PERM_.
	 */
	public final static int MNGR_SECURITY_PERM = 10702000;
	public final static int MNGR_SECURITY_PERM_ADMINONLY = 10702001;
	public final static int MNGR_SECURITY_PERM_GROUPADMIN = 10702002;
	public final static int MNGR_SECURITY_PERM_USER_SELF = 10702003;
	public final static int MNGR_SECURITY_PERM_CATEGORY_V = 10702004;
	public final static int MNGR_SECURITY_PERM_CATEGORY_R = 10702005;
	public final static int MNGR_SECURITY_PERM_CATEGORY_W = 10702006;
	public final static int MNGR_SECURITY_PERM_ITEM_V = 10702007;
	public final static int MNGR_SECURITY_PERM_ITEM_R = 10702008;
	public final static int MNGR_SECURITY_PERM_ITEM_W = 10702009;
	public final static int MNGR_SECURITY_PERM_CATEGORY_MOVE = 10702010;
	public final static int MNGR_SECURITY_PERM_CATEGORYADMIN = 10702011;
	public final static int MNGR_SECURITY_PERM_ITEMADMIN = 10702012;
	public final static int MNGR_SECURITY_ADMIN_GROUP_RESTRICTION = 10702013;

	/**
	 * Sections 1 and 2 of the 109 range each hold one code with suffix 001.
	 */
	public final static int COMMON_PROTOCOL_SERVER = 10901000;
	public final static int COMMON_PROTOCOL_SERVER_FORCE_LOGOUT = 10901001;

	public final static int COMMON_PROTOCOL_CLIENT = 10902000;
	public final static int COMMON_PROTOCOL_CLIENT_READDATAINFO = 10902001;

	/**
	 * Section 3 of the 109 range is used directly as a code at 10903000, with no suffixed entries
	 * after it.
	 */
	public final static int COMMON_PROTOCOL_UNKNOWN_SERVICE = 10903000;

	/**
	 * The 111 range: section 1 starts at 11101000 and has three codes after it.
	 */
	public final static int MNGR_USL_GENERAL = 11101000;
	public final static int MNGR_USL_CANT_USE_BOTH_VER25_VER30 = 11101001;
	public final static int MNGR_USL_CLIENT_VER25_BUT_SERVER_VER30 = 11101002;
	public final static int MNGR_USL_NON_USL_REQUEST_TO_USL_SERVER = 11101003;

	/**
	 * From here on, blocks use two leading digits from 12 upward, then a three-digit group (001
	 * for most of them), then a three-digit suffix. For example, REPOSITORY_AGENT_READ_DATA is
	 * 12001000 plus 6, giving 12001006.
	 */
	public final static int REPOSITORY_AGENT_GENERAL = 12001000;
	public final static int REPOSITORY_AGENT_INVALID_OZURL = 12001001;
	public final static int REPOSITORY_AGENT_LOCAL_ODI = 12001002;
	public final static int REPOSITORY_AGENT_SRC_TYPE = 12001003;
	public final static int REPOSITORY_AGENT_NO_FILE = 12001004;
	public final static int REPOSITORY_AGENT_FAIL_CONNECTION = 12001005;
	public final static int REPOSITORY_AGENT_READ_DATA = 12001006;

	/**
	 * The 13 block: codes 001 to 010 follow 13001000 without gaps.
	 */
	public final static int MNGR_LICENSE_GENERAL = 13001000;
	public final static int MNGR_LICENSE_UNKNOWN_PRODUCT = 13001001;
	public final static int MNGR_LICENSE_RESOURCE_LOCATION_LOAD_FAIL = 13001002;
	public final static int MNGR_LICENSE_FAIL_TO_LOAD_COMMAND = 13001003;
	public final static int MNGR_LICENSE_NOT_SUPPORTED_SERVICE = 13001004;
	public final static int MNGR_LICENSE_FAIL_TO_CREATE_SERVICE = 13001005;
	public final static int MNGR_LICENSE_NOTFOUND = 13001006;
	public final static int MNGR_LICENSE_FILE_IOERROR = 13001007;
	public final static int MNGR_LICENSE_INVALID_XML = 13001008;
	public final static int MNGR_LICENSE_OZ_LICENSE = 13001009;
	public final static int MNGR_LICENSE_ATTRIBUTE = 13001010;

	/**
	 * Suffix 001 is absent in this block; INCORRECT_TYPE takes 002.
	 */
	public final static int RESOURCE_GENERAL = 14001000;
	public final static int RESOURCE_INCORRECT_TYPE = 14001002;

	/**
	 * The 15 block: all eight codes from 15001000 to 15001007 share one group, including the two
	 * spelled MNGR_DATAMODUL_ at 006 and 007.
	 */
	public final static int MNGR_DATAMODULE_GENERAL = 15001000;
	public final static int MNGR_DATAMODULE_GENERAL_NOFILE = 15001001;
	public final static int MNGR_DATAMODULE_GENERAL_READ_CONFFILE = 15001002;

	public final static int MNGR_DATAMODULE_NOT_SUPPORT = 15001003;
	public final static int MNGR_DATAMODULE_NOT_FOUND = 15001004;
	public final static int MNGR_DATAMODULE_IO_ERROR = 15001005;

	public final static int MNGR_DATAMODUL_SDM_NULL_DATASET = 15001006;
	public final static int MNGR_DATAMODUL_SDM_INVALID_INDEX = 15001007;

	/**
	 * The 16 block: codes 001 to 005 follow 16001000.
	 */
	public final static int MNGR_SAP_GENERAL = 16001000;
	public final static int MNGR_SAP_GENERAL_NOFILE = 16001001;
	public final static int MNGR_SAP_GENERAL_READ_CONFFILE = 16001002;
	public final static int MNGR_SAP_ALIAS_ADD_ERROR = 16001003;
	public final static int MNGR_SAP_ALIAS_MODIFY_ERROR = 16001004;
	public final static int MNGR_SAP_ALIAS_REMOVE_ERROR = 16001005;

	/**
	 * The 17 block holds a base at 17001000 and one code at 001.
	 */
	public final static int MNGR_DBIM_GENERAL = 17001000;
	public final static int MNGR_DBIM_GENERAL_NOFILE = 17001001;

	/**
	 * This value, 18000000, has group 000 and suffix 000, and no other constant here starts with
	 * 18.
	 */
	public final static int COMMON_RUNTIME_ERROR = 18000000;

	/**
	 * The 19 block is the only one of the later blocks with two groups, 001 and 002, and each
	 * holds only its base.
	 */
	public final static int MNGR_CIM_GENERAL = 19001000;

	public final static int MNGR_CIM_ADDRESS_GENERAL = 19002000;

	/**
	 * Within 20001000, the tens digit of the suffix groups related codes: 010, 020 and 030 each
	 * head a group. Suffixes 011 to 013 and 031 to 033 refine the 010 and 030 groups; for example,
	 * CU_EXPIRED is 20001030 plus 3, giving 20001033.
	 */
	public final static int MDUL_SPL_FAIL_TO_INIT = 20001000;

	public final static int MDUL_SPL_FAIL_TO_CONFIRM_SERVICE = 20001010;

	/**
	 * These three share the tens digit 1 with MDUL_SPL_FAIL_TO_CONFIRM_SERVICE at 010 and count 1
	 * to 3 under it.
	 */
	public final static int MDUL_SPL_FAIL_TO_CS_DISALLOWED_IP = 20001011;
	public final static int MDUL_SPL_FAIL_TO_CS_NOT_SUPPORTED_SERVICE = 20001012;
	public final static int MDUL_SPL_FAIL_TO_CS_MAX_CONCURRENT_SERVICE_EXEED = 20001013;

	public final static int MDUL_SPL_FAIL_TO_CONFIRM_CONNECTION = 20001020;

	/**
	 * The 030 group mirrors the 010 group: three codes at 031 to 033 follow the group head.
	 */
	public final static int MDUL_SPL_FAIL_TO_CONFIRM_UDS = 20001030;

	public final static int MDUL_SPL_FAIL_TO_CU_DISALLOWED_CLASS = 20001031;
	public final static int MDUL_SPL_FAIL_TO_CU_TEMPORARILY_DISABLED = 20001032;
	public final static int MDUL_SPL_FAIL_TO_CU_EXPIRED = 20001033;

	/**
	 * The 21 block's one code uses suffix 001, with no base at 21001000.
	 */
	public final static int MDUL_ITEMENC_INVALID_PASSWORD = 21001001;

	/**
	 * Suffixes in this block step by 10, giving 000, 010, 020 and 030, rather than by 1.
	 */
	public final static int WEBSERVICE_GENERAL_ERROR = 22001000;
	public final static int WEBSERVICE_PARSER_ERROR = 22001010;
	public final static int WEBSERVICE_NOT_SERVICE = 22001020;
	public final static int WEBSERVICE_USER_ERROR = 22001030;

	/**
	 * This block is declared before the 24001000 datasource block even though its value is larger,
	 * so file order does not follow numeric order. When adding a code, check it against every
	 * value in the class, not just its neighbours.
	 */
	public final static int MDUL_DM_JAVASCRIPT_RUNTIME_ERROR = 25001000;
	public final static int MDUL_DM_JAVASCRIPT_INVALID_ERROR = 25001001;
	
	/**
	 * The 24 block: codes 001 to 004 follow 24001000.
	 */
	public final static int MNGR_DATASOURCE_RESOLVE_FAILURE = 24001000;
	public final static int MNGR_DATASOURCE_INVALID_VENDOR_TYPE = 24001001;
	public final static int MNGR_DATASOURCE_ALIAS_DUPLICATED = 24001002;
	public final static int MNGR_DATASOURCE_ALIAS_NOT_EXIST = 24001003;
	public final static int MNGR_DATASOURCE_FILE_IO_ERROR = 24001004;

	/**
	 * The 26 block uses group 000, so its codes sit directly above 26000000, from 001 to 004.
	 */
	public final static int OZTRANSACTION_GENERAL = 26000000;
	public final static int OZTRANSACTION_ITEM_NOT_FOUND = 26000001;
	public final static int OZTRANSACTION_ITEM_ERROR = 26000002;
	public final static int OZTRANSACTION_EXEC_ERROR = 26000003;
	public final static int OZTRANSACTION_LICENSE_FAIL = 26000004;
	
	/**
	 * The 27 block also uses group 000, with codes 001 to 013 directly above 27000000.
	 */
	public final static int SVGVIEWER_GENERAL = 27000000;
	public final static int SVGVIEWER_SCHEDULER_NOT_FOUND = 27000001;
	public final static int SVGVIEWER_RESTFUL_IOERROR = 27000002;
	public final static int SVGVIEWER_RESTFUL_NOJSONVALUE = 27000003;
	public final static int SVGVIEWER_SCHEDUlER_NETWORK_IOERROR = 27000004;
	public final static int SVGVIEWER_GZIP_IOERROR = 27000005;
	public final static int SVGVIEWER_RESTFUL_NOTOKENVALUE = 27000006;
	public final static int SVGVIEWER_SESSIONKEY_NOT_FOUND = 27000007;
	public final static int SVGVIEWER_PAGE_EXPIRED = 27000008;
	public final static int SVGVIEWER_GENERAL_NO_CONFILE = 27000009;
	public final static int SVGVIEWER_GENERAL_READ_CONFILE = 27000010;
	public final static int SVGVIEWER_ALIAS_ADD_ERROR = 27000011;
	public final static int SVGVIEWER_ALIAS_MODIFY_ERROR = 27000012;
	public final static int SVGVIEWER_ALIAS_REMOVE_ERROR = 27000013;

	/**
	 * Builds a message naming what was sought (aKey) and the key it was looked up by (bKey), with
	 * that key's value (bValue) in single quotes. For example, ("category", "id", "42") gives: Can
	 * not find category which has id '42'. Only bValue is quoted and nothing is escaped, so a
	 * quote inside bValue appears unchanged. String concatenation turns a null argument into the
	 * text null rather than throwing.
	 */
	public static String makeMsgCannotFindAhasB(String aKey, String bKey,
			String bValue) {
		return "Can not find " + aKey
				+ " which has " + bKey + " '" + bValue
				+ "'";
	}

}
