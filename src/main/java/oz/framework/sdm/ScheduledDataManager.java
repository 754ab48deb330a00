/*
 * Manages scheduled data files through a lazily created singleton. The singleton reads its
 * settings once, from built-in defaults when the server is bare standalone or otherwise from the
 * schedule configuration file, and hands the resolved directory to a file manager. Writes and
 * reads of single files are serialized per path through named OZSemaphore instances, whose
 * concurrency limit comes from the same configuration. Lookups cache the resolved file name per
 * data module, type and parameter suffix, and every lookup updates shared static timing statistics
 * for the debug log.
 */
package oz.framework.sdm;

import com.forcs.log4oz.OZLog;
import com.forcs.util.OZSemaphore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.PolicyException;
import oz.server.ScheduledDataConfigUtil;
import oz.server.ScheduledDataConfigException;
import oz.util.SortProperties;
import oz.util.file.PathUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * ScheduledDataManager
 * scheduled_dataファイルに関する操作を統括するクラス
 */
public class ScheduledDataManager {

  /** ログ */
  protected final static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
      + ".SDMManager");

  /** SDM(ScheduledDataManager)使用フラグの設定変数名 **/
  private final String KEY_USE_SDM = "use_scheduled_data";

  /** datamodule ディレクトリの設定変数名 **/
  private final String KEY_DATAMODULE_PATH = "datamodule_path";

  /**
   * SDM(ScheduledDataManager)単位の最大同時実行プロセス数の設定項目識別子
   */
  private final String KEY_MAX_CONCURRENT_PROCESS = "max_concurrent_process_per_sdm";

  /**
   * KEY_MAX_CONCURRENT_PROCESS が未設定の場合のデフォルト最大プロセス数
   */
  private final String DEFAULT_MAX_CONCURRENT_PROCESS = "10";

  /**
   * SDM(ScheduledDataManager)単位の最大同時実行プロセス数
   */
  private int maxConcurrentProcess;

  /** Scheduled Data 有無フラグ **/
  public boolean useScheduledData = false;

  /** Configfileに設定されているScheduled Dataパス（%OZ_HOME%置換前） **/
  private String realDmPath = "REAL_DM_PATH";

  /** Configfileに設定されているScheduled Dataディレクトリ絶対パス **/
  public String sdmPath = "SDM_PATH";

  /** ScheduledData コンフィグファイル名 */
  private String scheduleConfigFileName = "./";

  /** シングルトンインスタンス */
  private static ScheduledDataManager instance = null;

  /** Scheduled Data ファイルの入出力を行うマネージャ **/
  private ScheduledDataFileManager fileManager = null;

  /** Scheduled Data のファイル名キャッシュ **/
  private Hashtable fileNameCache = new Hashtable();

  /**
   * singleton
   */
  public synchronized static ScheduledDataManager getInstance() throws PolicyException {
    // Synchronized, so concurrent first calls build only one instance; if the constructor throws,
    // instance stays null and the next call tries again.
    if (instance == null) {
      instance = new ScheduledDataManager();
    }
    return instance;
  }

  /**
   * コンストラクター
   * @throws PolicyException
   */
  private ScheduledDataManager() throws PolicyException {

    try {
      SortProperties sdmconfig = new SortProperties();

      // Bare standalone mode builds the configuration in memory, with scheduled data off and the
      // default directory, so no file is read.
      if (OZServer.isBareStandAlone) {
        String config = KEY_USE_SDM + "=false\n" + KEY_DATAMODULE_PATH
            + "=%OZ_HOME%/scheduled_data\n";
        BufferedReader read = new BufferedReader(new StringReader(config));
        sdmconfig.load(read);
      } else {
        // The file path comes from PathProperties, and try-with-resources closes the stream even
        // when loading fails.
        scheduleConfigFileName = PathProperties.getInstance().getScheduleConfigureFileName();
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
            scheduleConfigFileName))) {
          sdmconfig.load(bis);
        }
      }
      // loadConfig must run before the file manager is built, because it sets sdmPath.
      loadConfig(sdmconfig);

      fileManager = new ScheduledDataFileManager(sdmPath);

    } catch (ScheduledDataConfigException e) {
      // Config errors keep their own code, while a missing file and other read errors map to the
      // no-file and read-config codes.
      throw new PolicyException(e.getErrorCode(), "", e.getMessage());
    } catch (FileNotFoundException e) {
      throw new PolicyException(OZErrorCode.MNGR_DATAMODULE_GENERAL_NOFILE, "",
          "Can't find property file; " + e.getMessage(), e);
    } catch (IOException e) {
      throw new PolicyException(OZErrorCode.MNGR_DATAMODULE_GENERAL_READ_CONFFILE, "",
          "Failed read the property file; " + e.getMessage(), e);
    }
  }

  /**
   * 指定したScheduledDataModuleが存在するかを確認する
   * @param sdmpathname SDMパス名
   * @return true/存在する / false/しない
   */
  public boolean exists(String sdmpathname) {
    return fileManager.exists(sdmpathname);
  }

  /**
   * DataModuleに書き出す
   * @param dmName DataModuleのフルパス
   * @param params パラメータ
   * @param image イメージデータ
   * @return true/書き込んだ / false/書き込まない
   * @throws ScheduledDataIOException
   */
  public boolean writeDataModule(String dmName, String type, oz.dm.Parameter[] params,
      byte[] image) throws ScheduledDataIOException {
    // The parameter suffix and the base name decide the target file, and fullFileName may then
    // change the name using the folder and the parameters.
    String paramName = fileManager.buildParameterSuffix(params);
    String fileName = fileManager.buildBaseFileName(dmName, type, paramName);

    String scheduleFolder = fileManager.directoryOf(fileName);
    fileManager.exists(scheduleFolder);
    fileName = fileManager.fullFileName(fileName, scheduleFolder, dmName, type, params);

    log.debug("write ScheduledDataModule :" + fileName);
    // Folder and file name are joined as they are, and the write happens under the per-path lock
    // in writeFile.
    return writeFile(scheduleFolder + fileName, image);
  }

  /**
   * ScheduledDataModuleファイルに書き出す
   * @param writeSdmName 書き出す先のSDMフルパス名
   * @param image イメージデータ
   * @return true/書き出しに成功した / false/書き出しに失敗した
   */
  public boolean writeFile(String writeSdmName, byte[] image) {
    // Paths get a leading slash, as in loadDataModule, so one file always maps to one semaphore
    // name whichever way it was written.
    if (!writeSdmName.startsWith("/")) {
      writeSdmName = "/" + writeSdmName;
    }
    OZSemaphore lock = OZSemaphore.getInstance(writeSdmName);

    boolean result = false;
    // Writes take the semaphore with lock, while loadDataModule uses acquire; each is released in
    // finally even if the file manager throws.
    lock.lock();
    try {
      result = fileManager.writeBytes(writeSdmName, image);
    } finally {
      lock.unlock();
    }
    return result;
  } /*** writeFile ***/

  /**
   * ScheduledDataModuleを読み出す
   * @param dmName DataModuleのフルパス
   * @param params パラメータ
   * @return IDataModule/SDMがある / null/なし
   * @throws ScheduledDataIOException
   */
  public IDataModule findDataModule(String dmName, String type, oz.dm.Parameter[] params)
      throws ScheduledDataIOException {
    long start = System.currentTimeMillis();

    String paramName = fileManager.buildParameterSuffix(params);
    // The cache key is the module path, "/", the type and the parameter suffix; for example
    // "/sales", type "csv" and suffix S give "/sales/csv" followed by S.
    String key = dmName + "/" + type + paramName;
    IDataModule sdm = null;
    String resolvedFileName = null;
    // The whole search runs while holding the cache's monitor, so concurrent lookups wait for it,
    // even for other keys; a candidate is accepted and cached only if it loads and its parameters
    // match.
    synchronized (fileNameCache) {
      resolvedFileName = (String) fileNameCache.get(key);
      if (resolvedFileName == null) {
        log.debug("Searching SDM file : " + key);
        Vector<String> names = fileManager.listFiles(dmName, type, paramName);
        for (String candidate : names) {
          long[] size = new long[] { 0L };
          log.debug("Read :" + candidate);
          IDataModule match = loadDataModule(candidate, size);
          if (match != null && fileManager.matchesParameters(match, params)) {
            resolvedFileName = candidate;
            sdm = match;
            fileNameCache.put(key, candidate);
            log.debug("Found SDM file : " + resolvedFileName);
            break;
          }
        }
      } else {
        log.debug("Got " + type + "'(s) SDM file name from the hash table");
      }
    }

    // A cache hit skips the search but still loads the file under its cached name; entries are
    // never removed here.
    if (resolvedFileName != null && sdm == null) {
      sdm = loadDataModule(resolvedFileName, new long[] { 0L });
    }

    if (sdm != null) {
      log.debug("Hit ScheduledDataModule");
    }
    long stop = System.currentTimeMillis();

    // Timing covers the whole lookup, including any cache search and file loading.
    log.debug(describeReadSpeed(start, stop));
    return sdm;
  } /*** findDataModule ***/

  /** Scheduled Data 読み出しの実行回数 **/
  private static long readCount = 0;

  /** Scheduled Data 読み出し時間の累計 (msec.) **/
  private static long readSum = 0L;

  /** Scheduled Data 読み出し時間の最大値(msec.) **/
  private static long readMax = Long.MIN_VALUE;

  /** Scheduled Data 読み出し時間の最小値(msec.) **/
  private static long readMin = Long.MAX_VALUE;

  /**
   * Scheduled Data ファイルの読み出し時間を表す文字列の作成。
   * @param startTime long
   * @param stopTime long
   * @return String
   */
  private static synchronized String describeReadSpeed(long startTime, long stopTime) {
    // The statistics are static and updated under the class lock; for example reads of 4 ms and
    // then 10 ms log an average of 7/2 request and a max diff of 6, and a first read gives a diff
    // of 0.
    long current = stopTime - startTime;
    readMax = Math.max(readMax, current);
    readMin = Math.min(readMin, current);
    readSum += current;
    readCount++;

    StringBuffer result = new StringBuffer();
    result.append("SDM read speed : " + current);
    result.append(", average : " + (readSum / readCount) + "/" + readCount + " request");
    result.append(", max diff : " + (readMax - readMin));
    return result.toString();
  }

  /**
   * ScheduledDataModuleの読み出し
   * @param sdmName 読み出すSDMフルパス名
   * @return IDataModule/ファイルがある / null/ファイルなし
   */
  public IDataModule loadDataModule(String sdmName, long[] dmLength) throws ScheduledDataIOException {
    if (!sdmName.startsWith("/")) {
      sdmName = "/" + sdmName;
    }

    IDataModule dm = null;
    OZSemaphore lock = OZSemaphore.getInstance(sdmName);
    // The read holds the same per-path semaphore as writeFile, so it cannot overlap a write to
    // that path through this class.
    lock.acquire();
    try {
      dm = fileManager.loadFile(sdmName, dmLength);
    } finally {
      lock.release();
    }

    return dm;
  } /*** loadDataModule ***/

  /**
   * Configファイル読み取り
   * @param props ScheduledData コンフィグのプロパティ
   * @throws ScheduledDataConfigException
   */
  public void loadConfig(SortProperties props) throws ScheduledDataConfigException {

    ScheduledDataConfigUtil config = ScheduledDataConfigUtil.getInstance();

    // A missing use_scheduled_data means false; a value that isValidFlag rejects aborts loading,
    // and only a case-insensitive "true" turns scheduled data on.
    String sdmkey = props.getProperty(KEY_USE_SDM, "false");
    if (config.isValidFlag(sdmkey)) {
      this.useScheduledData = sdmkey.equalsIgnoreCase("true");
    } else {
      throw new ScheduledDataConfigException(OZErrorCode.RESOURCE_INCORRECT_TYPE,
          sdmkey + " is incorrect value.");
    }

    String realpath = props.getProperty(KEY_DATAMODULE_PATH, "%OZ_HOME%/scheduled_data");
    // realDmPath keeps the %OZ_HOME% token while sdmPath has it replaced; both are trimmed and
    // then have backslashes turned into slashes.
    String converted = PathProperties.getInstance().replaceOZHOME(realpath);

    this.realDmPath = config.replaceSeparators(realpath.trim(), "\\", "/");
    this.sdmPath = config.replaceSeparators(converted.trim(), "\\", "/");

    // Outside bare standalone mode a missing directory is created, and if creation fails the
    // configuration load, and so construction, aborts.
    if (!OZServer.isBareStandAlone) {
      File sdmdir = new File(PathUtil.toAbsolutePath(this.sdmPath));

      if (!sdmdir.exists()) {
        if (!sdmdir.mkdirs()) {
          String msg = "can not create ScheduledData :" + this.sdmPath;
          log.debug(msg);
          throw new ScheduledDataConfigException(OZErrorCode.MNGR_DATAMODULE_GENERAL, msg);
        } else {
          log.debug("ScheduledData file directory: '" + this.sdmPath + "' not exist. create it.");
        }
      }
    }

    // Scheduled Data に対する最大同時実行プロセス数の制限
    int maxConcurrent;
    // A value that is not numeric or not positive falls back to the default; for example "abc" or
    // "0" both yield 10.
    String value = props.getProperty(KEY_MAX_CONCURRENT_PROCESS, DEFAULT_MAX_CONCURRENT_PROCESS);
    try {
      maxConcurrent = Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      log.debug("Value of " + KEY_MAX_CONCURRENT_PROCESS + " is illegal. (" + value
          + ") Default value will be applied.");
      maxConcurrent = Integer.parseInt(DEFAULT_MAX_CONCURRENT_PROCESS);
    }
    if (maxConcurrent <= 0) {
      log.debug("Value of " + KEY_MAX_CONCURRENT_PROCESS + " must be positive. (" + value
          + ") Default value will be applied.");
      maxConcurrent = Integer.parseInt(DEFAULT_MAX_CONCURRENT_PROCESS);
    }
    this.maxConcurrentProcess = maxConcurrent;
    // The limit is handed to OZSemaphore, the class whose named semaphores guard the reads and
    // writes above.
    OZSemaphore.setMaxConcurrentProcess(this.maxConcurrentProcess);
  } /*** loadConfig ***/

  /**
   * インスタンスをクリアして、再生成できるようにする。
   */
  public void clearInstance() {
    // The next getInstance builds a fresh instance, which reads the configuration again and starts
    // with an empty file name cache, while references already held keep the old instance.
    instance = null;
  }
} /*** ScheduledDataManager ***/
