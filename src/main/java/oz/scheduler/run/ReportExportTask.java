/*
 * Runs a report viewer for a scheduled task to export files, print, or build a PDF, then checks
 * what the viewer produced, calls the task's user-defined post hooks, moves output into the
 * scheduler repository and keeps the results for later reading. Each public entry point
 * (directExport, executeExport, executeAViewerExport, executePrint, makePdf) first builds a
 * parameter string of "key=value" entries separated by "^OZSEP^" and writes it to a UTF-8
 * parameter file. It then starts the viewer through runViewer, either as an external process or,
 * when the viewer type is Applet, as an in-JVM run thread. The viewer run leaves its results in
 * instance fields (viewerOutput, timedOut, byteArrays, pageCount and the printer fields), and the
 * caller reads those fields afterwards to decide on retries, errors and result values. Because
 * runs share these fields, one instance serves one task run at a time. Trace listeners get the
 * instance through PropertiesManager.setTraceUDL and read its getters.
 */
package oz.scheduler.run;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;
import com.forcs.util.OZStreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.framework.odm.ODIInfo;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.MemoryLimiter;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.SuffixFilenameFilter;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.LogConfigurator;
import oz.scheduler.task.AViewerTask;
import oz.scheduler.task.ExportItem;
import oz.scheduler.task.ExportTask;
import oz.scheduler.task.PdfTask;
import oz.scheduler.task.ScheduledTask;
import oz.scheduler.ude.OZSchedulerUDEException;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecute;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteEx;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.scheduler.udl.impl.TaskTrace;
import oz.util.FileCopyUtil;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.FallbackClassFactory;
import oz.util.file.PathUtil;

/**
 * Execute calling and report export foundation class
 */
public class ReportExportTask implements OZExecuteTarget, OZEndTarget, OZUDEPostTarget {

	/**
	 * Export and print logger; the hook calls cast it to OZCategory, so the logger this returns
	 * must be of that type.
	 */
	private static OZLog exportLog = OZLogManager.getLogger("TaskExport");

	/**
	 * Receives the tab-separated REQ, EXE and END lines built by buildMonitorLine when
	 * LogConfigurator.flags selects them.
	 */
	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

	/**
	 * The task driving every run; the run methods cast it to ExportTask, AViewerTask or PdfTask,
	 * so the caller must pass the subtype that matches the entry point it calls. makePdf replaces
	 * it with its own target task.
	 */
	private ScheduledTask task = null;

	/**
	 * Assigned from the task by runExport or runAViewerExport and read by the checks,
	 * moveToRepository, removeTempDirs and readExportedFiles, so those need a run first or they
	 * meet a null vector.
	 */
	private Vector exportItems = null;

	/**
	 * Normalized viewer id, set in executeViewer once the memory slot is taken; it is the last
	 * column of the END monitor line and stays null if no viewer was started.
	 */
	private String taskKey = null;

	/**
	 * Standard output lines of the latest viewer process, joined with no separator; executeViewer
	 * empties it before each run, and the checks search it for the "oz app error" marker.
	 */
	private StringBuffer viewerOutput = new StringBuffer();

	/**
	 * Set by executeViewer after each viewer run; the export, print and PDF methods read it to
	 * choose between a retry and an error, and clear it before their single extra run.
	 */
	private boolean timedOut = false;

	/**
	 * Package-visible flag set by directExportToByteArray; it is one of the two conditions that
	 * turn on byte array mode in isByteArrayMode.
	 */
	boolean exportRequested = false;

	/**
	 * Names of files moved into the repository, stored as both key and value; readExportedFiles
	 * uses it as a name filter.
	 */
	private Hashtable exportedNames = new Hashtable();

	/**
	 * Page total of the task: in the process path every export, oza or printer block adds to it,
	 * so several viewer runs on one instance add up, while the Applet path overwrites it with the
	 * run thread's total.
	 */
	private int pageCount = 0;

	private String printerName = "";

	/**
	 * Copies summed over the printer blocks of the viewer output; non-numeric lines add 0.
	 */
	private int pageCopy = 0;

	/**
	 * Page ranges of the printer blocks joined with ';' in the order they appear.
	 */
	private String pageRange = "";

	private String printerDriverName = "";

	/**
	 * Set only by makePdf; makes getExportFolder return exportFolder instead of the items' temp
	 * folders.
	 */
	private boolean pdfMode = false;

	private String exportFolder = "";

	/**
	 * Property and data transfer string to viewer
	 */
	private String viewerParam = "";

	/**
	 * "EXE" while a viewer runs and "END" once a public run finishes; trace listeners read it
	 * through getMarkType.
	 */
	private String markType = "";

	/**
	 * Text of the latest failure; the outer catch copies it into DirectExportResult.errorMessage,
	 * and several branches declare a local errorMsg that hides this field.
	 */
	private String errorMsg = "";

	/**
	 * Wall-clock length of the latest public call in milliseconds, while the result objects carry
	 * whole seconds.
	 */
	private long executeTime = 0;

	/**
	 * Absolute repository paths of moved files, created on the first successful move.
	 */
	private Vector exportedFileNames = null;

	/**
	 * "true" or "false" text of the latest outcome, returned by isSuccessfulString.
	 */
	private String successFlag = "";

	private Hashtable outputCache = null;

	/**
	 * In byte array mode, the map produced by MemoryReportRunThread: file path keys to byte arrays
	 * plus an "errorMsg" entry; after a successful check it is re-keyed by bare file name.
	 */
	private Hashtable byteArrays = null;

	/**
	 * Renames the calling thread, not a new one, so the name stays on that thread after this
	 * object is done.
	 */
	public ReportExportTask(ScheduledTask aTask) {
		task = aTask;
		Thread.currentThread().setName("Task : " + aTask.taskId);
	}

	/**
	 * Default constructor.
	 */
	public ReportExportTask() {

	}

    /**
     * Same "Task : " prefix as the constructor, for instances made with the default constructor.
     */
    public void setThreadName(String args) {
        Thread.currentThread().setName("Task : " + args);
    }

	/**
	 * Tasks of type 6 take the AViewer path, which rethrows every failure whatever exceptionThrow
	 * says; the other path drops byteArrays afterwards because a direct export returns only the
	 * result object.
	 */
	public DirectExportResult directExport(boolean exceptionThrow) throws SchedulerException {
		if (this.task.type == 6) {
			return executeAViewerExport();
		} else {
			DirectExportResult rt = executeExport(exceptionThrow);
			if (byteArrays != null) {
				byteArrays.clear();
			}
			byteArrays = null;
			return rt;
		}
	}

	/**
	 * exportRequested is set before the run so isByteArrayMode already answers true during the
	 * viewer run in a non-live-connect Applet setup; otherwise the bytes come from the files moved
	 * into the repository.
	 */
	public Hashtable directExportToByteArray(boolean exceptionThrow) throws SchedulerException {
		exportRequested = true;
		DirectExportResult rt = null;
		if (this.task.type == 6) {
			rt = executeAViewerExport();
		} else {
			rt = executeExport(exceptionThrow);
		}
		if (isByteArrayMode()) {
			return byteArrays;
		} else {
			return readExportedFiles();
		}
	}

	/**
	 * For each item other than the "export" format, lists the folder that holds
	 * destDir/saveFileName and reads every file whose name moveToRepository recorded; keys are
	 * bare names, so equal names from two items keep the later one, and a file that cannot be
	 * opened is skipped.
	 */
	public Hashtable readExportedFiles() {
		Hashtable rtTab = new Hashtable();
		byte[] bytes = null;

		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) this.exportItems.elementAt(i);
			if ("export".equalsIgnoreCase(item.format)) {
				continue;
			}

			File fileDir = new File(item.destDir, item.saveFileName);
			File parentDir = fileDir.getParentFile();
			File[] allFiles = parentDir.listFiles();
			FileInputStream fis = null;
			for (int k = 0; k < allFiles.length; k++) {
				if (exportedNames.containsKey(allFiles[k].getName())) {
					File saveFile = new File(item.destDir, allFiles[k].getName());
					if (saveFile.exists()) {
						try {
							fis = new FileInputStream(saveFile);
							bytes = OZStreamUtil.getBytes(fis);
							rtTab.put(allFiles[k].getName(), bytes);
						} catch (FileNotFoundException e) {
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
								}
								fis = null;
							}
						}
					}

				}
			}
		}
		return rtTab;
	}

	/**
	 * Byte array mode needs liveConnect off, viewer type Applet, and either a direct byte request
	 * or a user-defined hook; for example liveConnect false, Applet, no hook and no request gives
	 * false.
	 */
	private boolean isByteArrayMode() {
		// byte 확인
		boolean bLiveConnect = task.liveConnect;
		boolean bApplet = PropertiesManager.getViewerType().equalsIgnoreCase("Applet");
		boolean isDMInfoOnly = task.userDefinedExecute != null;
		
		if (!bLiveConnect && bApplet && exportRequested) {
			return true;
		} else if (!bLiveConnect && bApplet && isDMInfoOnly) {
			return true;
		} else
			return false;
	}

	/**
	 * Execute viewer export application
	 */
	public DirectExportResult executeExport(boolean exceptionThrow) throws SchedulerException {
		// Runs the export, verifies each item in two passes with at most one extra viewer run,
		// normalizes byte results, calls hooks, moves files and fills the result; every failure
		// turns into a SchedulerException that is rethrown or only logged depending on
		// exceptionThrow.
		long startTime = System.currentTimeMillis();
		long execTime = 0;
		DirectExportResult rt = new DirectExportResult();
		boolean newFile = false;
		// Read once before the run so every check below uses the mode the viewer ran in.
		boolean isByteArray = isByteArrayMode();

		try {
			// if ViewerType is none, not support
			if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE")) {
				// Without a viewer nothing can run, so the call fails at once and the failure
				// hooks still fire through the outer catch.
				errorMsg = "It's not supported when ViewType is NONE.";
				throw new SchedulerException(errorMsg);
			}

			try {
				runExport();

				boolean error = false;
				// First pass: a timed-out item loses its partial file; in byte array mode the item
				// must appear in the map; in file mode its file or any file with the format suffix
				// must exist in its temp folder.
				for (int i = 0; i < this.exportItems.size(); i++) {
					ExportItem item = (ExportItem) exportItems.elementAt(i);
					if ("export".equalsIgnoreCase(item.format)) {
						continue;
					}
					File saveFile = new File(item.tempDir, item.saveFileName);

					if (timedOut) {
						if (saveFile.exists()) {
							saveFile.delete();
						}
					} else if (isByteArray) {
						// With tempDir "C:\tmp\pdf_T1" and fileName "a.pdf" the key is
						// "C:\tmp\pdf_T1\a.pdf"; the next try is "C:/tmp/pdf_T1/a.pdf", and last a
						// search on the base name "a".
						String key = item.tempDir + File.separator + item.fileName;
						boolean exists = byteArrays.containsKey(key);
						if (!exists) {
							String newkey = StringUtil.replaceAll(key, "\\", "/");
							exists = byteArrays.containsKey(newkey);
						}

						if (!exists) {
							exists = hasByteArrayEntry(item);
						}

						// A miss counts only when the map holds fewer than two entries, that is at
						// most the error text or one file; with more entries the item is accepted.
						if (!exists && byteArrays.size() < 2) {
							String errorMsg = (String) byteArrays.get("errorMsg");

							// When the viewer reported an error, or the task has its own timeout
							// or retry count so runExport has already retried, the item fails at
							// once instead of trying again here.
							if (errorMsg.indexOf("oz app error") >= 0 || this.task.viewerTimeout != 0
									|| this.task.retryCount != 0) {
								throw new OZCPException("[" + item.saveFileName + "] is not exported properly :"
										+ errorMsg);
							} else {
								// A "true" save-all option for the item's option key lets the
								// viewer write the output under other names, so a miss is only
								// logged; otherwise one more run is made and the second pass
								// decides.
								String exportSaveOne = (String) ((ExportTask) task).saveAllOptions.get(item.optionKey);
								if (exportSaveOne == null || !"true".equalsIgnoreCase(exportSaveOne)) {
									exportLog.debug("Retry direct export.");
									runExport();
									error = true;
									break;
								} else
									exportLog.debug("export option is [export.saveonefile] or [ozd.saveall].");
							}
						}
					} else if (!saveFile.exists()) {
						// hasExportedFile also accepts any file of the item's format in the temp
						// folder or its subfolders, which covers output saved under another name.
						boolean bPdf = hasExportedFile(item);
						if (!bPdf) {
							String errorMsg = viewerOutput.toString();
							if (errorMsg.indexOf("oz app error") >= 0 || this.task.viewerTimeout != 0
									|| this.task.retryCount != 0) {
								this.errorMsg = "[" + item.saveFileName + "] is not exported properly :" + errorMsg;
								throw new OZCPException(this.errorMsg);
							} else {
								String exportSaveOne = (String) ((ExportTask) task).saveAllOptions.get(item.optionKey);
								if (exportSaveOne == null || !"true".equalsIgnoreCase(exportSaveOne)) {
									exportLog.debug("Retry direct export.");
									runExport();
									error = true;
									break;
								} else
									exportLog.debug("export option is [export.saveonefile] or [ozd.saveall].");
							}
						}
					} else {
						// Files exist but the viewer output carries the error marker, so the run
						// still fails.
						String errorMsg = viewerOutput.toString();
						if (errorMsg.indexOf("oz app error") >= 0) {
							this.errorMsg = "Making Export files was successful. but the error occurred : " + errorMsg;
							throw new SchedulerException(this.errorMsg);
						}
					}
				}

				// Timeout
				if (timedOut && task.viewerTimeout == 0 && task.retryCount == 0) {
					if (PropertiesManager.getTaskRetry()) {
						exportLog.debug("Viewer direct export time out. Retry export");
						timedOut = false;
						runExport();
					}
					error = true;
				}

				// Viewer Timeout
				if (timedOut && (task.viewerTimeout != 0 || task.retryCount != 0)) {
					error = true;
				}

				// Error
				if (error) {
					for (int i = 0; i < this.exportItems.size(); i++) {
						ExportItem item = (ExportItem) exportItems.elementAt(i);
						if ("export".equalsIgnoreCase(item.format)) {
							continue;
						}
						File saveFile = new File(item.tempDir, item.saveFileName);
						if (timedOut) {
							clearDirectory(item.tempDir);
						}

						if (isByteArray) {
							String key = item.tempDir + File.separator + item.fileName;
							boolean exists = byteArrays.containsKey(key);
							if (!exists) {
								String newkey = StringUtil.replaceAll(key, "\\", "/");
								exists = byteArrays.containsKey(newkey);
							}

							if (!exists) {
								exists = hasByteArrayEntry(item);
							}

							// In byte array mode the second pass fails only when the map has fewer
							// than two entries and the viewer reported an error or the task has a
							// timeout or retry count; otherwise it only logs.
							if (byteArrays.size() < 2) {
								String errorMsg = (String) byteArrays.get("errorMsg");
								if (errorMsg.indexOf("oz app error") >= 0 || this.task.viewerTimeout != 0
										|| this.task.retryCount != 0) {
									throw new OZCPException("[" + item.saveFileName + "] is not exported properly :"
											+ errorMsg);
								} else {
									String exportSaveOne = (String) ((ExportTask) task).saveAllOptions
											.get(item.optionKey);
									if (exportSaveOne != null && "true".equalsIgnoreCase(exportSaveOne)) {
										exportLog.debug("export option is [export.saveonefile] or [ozd.saveall].");
									}
								}
							}
						} else if (!saveFile.exists()) {
							if (!hasExportedFile(item)) {
								String exportSaveOne = (String) ((ExportTask) task).saveAllOptions.get(item.optionKey);
								if (exportSaveOne == null || !"true".equalsIgnoreCase(exportSaveOne)) {
									errorMsg = "[" + item.saveFileName + "] is not exported properly";
									String outMessage = viewerOutput.toString();
									// An empty viewer output after a timeout means the process
									// printed nothing, so the message names the timeout.
									if (this.timedOut && StringUtil.isEmpty(outMessage)) {
										errorMsg += " : Viewer direct export time out.";
									}
									throw new OZCPException(errorMsg);

								} else
									exportLog.debug("export option is [exort.saveonefile] or [ozd.saveall].");
							}
						}
					}
				}

				// Drops the error entry and the marker files ending in "dont.touch.this.file",
				// then re-keys every other entry by its bare name, so callers get "a.pdf" instead
				// of "C:/tmp/pdf_T1/a.pdf".
				if (byteArrays != null) {
					byteArrays.remove("errorMsg");
					Enumeration enums = byteArrays.keys();
					while (enums.hasMoreElements()) {
						String key = (String) enums.nextElement();
						if (key.endsWith("dont.touch.this.file")) {
							byteArrays.remove(key);
						} else {
							byte[] bytes = (byte[]) byteArrays.get(key);
							byteArrays.remove(key);
							// Taking the larger of the last '\' and last '/' handles both
							// separators; with neither, -1 + 1 keeps the whole key.
							key = key.substring(Math.max(key.lastIndexOf("\\"), key.lastIndexOf("/")) + 1);
							byteArrays.put(key, bytes);
						}
					}
				} else {
					// In file mode the map is replaced by an empty one, so later readers find a
					// map and not null.
					byteArrays = new Hashtable();
				}

				// The hook's return value decides success; the Ex and OZLog variants also get the
				// viewer output under "logTrace", the plain variant does not.
				if (task.userDefinedExecute != null) {
					// UDE
					if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						task.exportMap.put("logTrace", viewerOutput.toString());
						newFile = ((OZSchedulerUserDefinedPostTaskExecuteEx) task.userDefinedExecute)
								.postTaskExecuteSuccess(task.userDefinedParam, task.exportMap, this,
										((OZCategory) exportLog).getCategory());

					} else if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecute) {
						newFile = ((OZSchedulerUserDefinedPostTaskExecute) task.userDefinedExecute).postTaskExecute(
								task.userDefinedParam, task.exportMap, this, ((OZCategory) exportLog).getCategory());

					} else {
						task.exportMap.put("logTrace", viewerOutput.toString());
						newFile = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.userDefinedExecute)
								.postTaskExecuteSuccess(task.userDefinedParam, task.exportMap, this, exportLog);
					}
				} else {
					// With no hook, passing the checks counts as success.
					newFile = true;
				}

				// Result
				exportLog.info("Making Export files was successful.");
			} catch (OZCPException ocpe) {
				errorMsg = "Fail to create export files. :\n" + ocpe.getMessage();
				throw new SchedulerException(errorMsg, ocpe);
			} catch (IOException ioe) {
				errorMsg = "Fail to create export file." + ioe.getMessage();
				throw new SchedulerException(errorMsg, ioe);
			} catch (OZSchedulerUDEException ude) {
				errorMsg = "UDE Error : " + ude.getMessage();
				throw new SchedulerException(errorMsg, ude);
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {

				// Runs on success and on failure; newFile is false after a failure, so the file is
				// kept then unless the remove setting is 1.
				removeParamFile(newFile, task);

			}

			String exportFileList = "";

			try {
				// move the exported files to the scheduler repository
				if (task.copyToRepository || !isByteArray) {
					exportFileList = moveToRepository();
				}
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				// Temp folders are deleted after the move attempt whether it worked or not, so
				// unmoved files are lost.
				removeTempDirs(task.taskId);
			}

			rt.isSuccessful = newFile;
			successFlag = newFile + "";
			// Drops the trailing '|' that moveToRepository puts after every path: "a.pdf|b.pdf|"
			// becomes "a.pdf|b.pdf".
			rt.exportFileList = exportFileList.length() > 0 ? exportFileList.substring(0, exportFileList.length() - 1)
					: "";
			long completedTime = System.currentTimeMillis();
			rt.setCompletedTimeConvert(completedTime);
			// Whole seconds by integer division: a 2500 ms run gives "2".
			execTime = (completedTime - startTime) / 1000;
			rt.executeTime = execTime + "";

		} catch (SchedulerException e) {
			successFlag = "false";
			rt.isSuccessful = false;
			rt.exportFileList = "";
			long completedTime = System.currentTimeMillis();
			rt.setCompletedTimeConvert(completedTime);
			execTime = (completedTime - startTime) / 1000;
			rt.executeTime = execTime + "";
			rt.errorMessage = errorMsg;

			notifyFailure(e);

			if (exceptionThrow) {
				throw e;
			} else {
				exportLog.error("Exception occured during fetching", e);
			}
		} finally {
			// Runs on every exit: flag values 4 to 7 write the END monitor line, and the final
			// state is published to trace listeners.
			if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5
					|| LogConfigurator.flags == 6 || LogConfigurator.flags == 7) {
				monitorLog.info(buildMonitorLine(taskKey, "END", getConcurrentCount(), getWaitQueueCount()));
			}
			markType = "END";
			executeTime = System.currentTimeMillis() - startTime;
			PropertiesManager.setTraceUDL(this);
		}
		// Set after the try, so they are filled both on success and on a logged failure, but not
		// when the exception is rethrown.
		rt.taskID = task.taskId;
		rt.formName = (task.getCategoryName() + "/" + task.getReportFileName());
		rt.pageCount = pageCount;
		rt.formCategoryName = task.getCategoryName();
		rt.taskName = task.getTaskName();
		rt.taskGroupName = task.getTaskGroupName();
		return rt;
	}

	/**
	 * The server line shows IP and port for a daemon server, else the URL; notifyFailure hands the
	 * text to hooks under "errorMsgForMail".
	 */
	private String buildMailMessage(String errMsg) {
		StringBuffer rt = new StringBuffer();
		ServerInfo info = this.task.serverInfo;
		rt.append("------------------------------------------------------------------\n");
		rt.append("OZ Server Information : ");
		if (info.getIsDaemon()) {
			rt.append("   IP : " + info.getIP() + " , Port : " + info.getPortNo());

		} else {
			rt.append("   URL : " + info.getURL());
		}
		rt.append("\nScheduled Task ID : " + this.task.taskId);
		rt.append("\n------------------------------------------------------------------\n\n");
		rt.append("Detaild Message : \n\n");
		rt.append(errMsg);
		return rt.toString();
	}

	/**
	 * Execute viewer export application
	 */
	public DirectExportResult executeAViewerExport() throws SchedulerException {
		// Same flow as executeExport with these differences: no "export"-format skip, error marker
		// "oza app error", no byte array checks, files moved only when copyToRepository is set,
		// and every failure rethrown.
		long startTime = System.currentTimeMillis();
		long execTime = 0;
		DirectExportResult rt = new DirectExportResult();
		boolean newFile = false;

		try {
			// if ViewerType is none, not support
			if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE")) {
				errorMsg = "It's not supported when ViewType is NONE.";
				throw new SchedulerException(errorMsg);
			}

			try {
				runAViewerExport();

				boolean error = false;
				for (int i = 0; i < this.exportItems.size(); i++) {
					ExportItem item = (ExportItem) exportItems.elementAt(i);

					File saveFile = new File(item.tempDir, item.saveFileName);

					if (timedOut) {
						if (saveFile.exists()) {
							saveFile.delete();
						}
					} else if (!saveFile.exists()) {
						boolean bPdf = hasExportedFile(item);
						if (!bPdf) {
							String errorMsg = viewerOutput.toString();
							// The AViewer path looks for "oza app error", not "oz app error".
							if (errorMsg.indexOf("oza app error") >= 0 || this.task.viewerTimeout != 0
									|| this.task.retryCount != 0) {
								this.errorMsg = "[" + item.saveFileName + "] is not exported properly :" + errorMsg;
								throw new OZCPException(this.errorMsg);
							} else {
								// Unlike the export path, no save-all option is consulted: a
								// missing file after a run with no task timeout or retry always
								// leads to one more run.
								exportLog.debug("Retry AViewer export.");
								runAViewerExport();
								error = true;
								break;
							}
						}
					} else {
						String errorMsg = viewerOutput.toString();
						if (errorMsg.indexOf("oza app error") >= 0) {
							this.errorMsg = "Making Export files was successful. but the error occurred : " + errorMsg;
							throw new SchedulerException(this.errorMsg);
						}

					}
				}

				// Timeout
				if (timedOut && task.viewerTimeout == 0 && task.retryCount == 0) {
					if (PropertiesManager.getTaskRetry()) {
						exportLog.debug("AViewer direct export time out. Retry export");
						timedOut = false;
						runAViewerExport();
					}
					error = true;
				}

				// Viewer Timeout
				if (timedOut && (task.viewerTimeout != 0 || task.retryCount != 0)) {
					error = true;
				}

				// Error
				if (error) {
					for (int i = 0; i < this.exportItems.size(); i++) {
						ExportItem item = (ExportItem) exportItems.elementAt(i);
						File saveFile = new File(item.tempDir, item.saveFileName);
						if (timedOut) {
							clearDirectory(item.tempDir);
						}

						if (!saveFile.exists()) {
							if (!hasExportedFile(item)) {
								// In the second pass any missing item is fatal.
								this.errorMsg = "[" + item.saveFileName + "] is not exported properly";
								throw new OZCPException(this.errorMsg);
							}
						}
					}
				}

				if (task.userDefinedExecute != null) {
					// UDE
					if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						task.exportMap.put("logTrace", viewerOutput.toString());
						newFile = ((OZSchedulerUserDefinedPostTaskExecuteEx) task.userDefinedExecute)
								.postTaskExecuteSuccess(task.userDefinedParam, task.exportMap, this,
										((OZCategory) exportLog).getCategory());

					} else if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecute) {
						newFile = ((OZSchedulerUserDefinedPostTaskExecute) task.userDefinedExecute).postTaskExecute(
								task.userDefinedParam, task.exportMap, this, ((OZCategory) exportLog).getCategory());

					} else {
						task.exportMap.put("logTrace", viewerOutput.toString());
						newFile = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.userDefinedExecute)
								.postTaskExecuteSuccess(task.userDefinedParam, task.exportMap, this, exportLog);
					}
				} else {
					newFile = true;
				}

				// Result
				exportLog.info("AViewer Making Export files was successful.");
			} catch (OZCPException e) {
				errorMsg = "Fail to create export files. :\n" + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (IOException e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (OZSchedulerUDEException ude) {
				errorMsg = "UDE Error : " + ude.getMessage();
				throw new SchedulerException(errorMsg, ude);
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {

				removeParamFile(newFile, task);

			}

			String exportFileList = "";

			try {
				// move the exported files to the scheduler repository
				if (task.copyToRepository) {
					exportFileList = moveToRepository();
				}
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				removeTempDirs(task.taskId);
			}

			// Filled only on success; a failure leaves the method by rethrowing.
			rt.taskID = task.taskId;
			rt.formName = (task.getCategoryName() + "/" + task.getReportFileName());
			rt.isSuccessful = newFile;
			successFlag = newFile + "";
			rt.exportFileList = exportFileList.length() > 0 ? exportFileList.substring(0, exportFileList.length() - 1)
					: "";
			long completedTime = System.currentTimeMillis();
			rt.setCompletedTimeConvert(completedTime);
			execTime = (completedTime - startTime) / 1000;
			rt.executeTime = execTime + "";
			rt.pageCount = pageCount;
			rt.formCategoryName = task.getCategoryName();
			rt.taskName = task.getTaskName();
			rt.taskGroupName = task.getTaskGroupName();

		} catch (SchedulerException e) {
			successFlag = "false";
			notifyFailure(e);
			throw e;
		} finally {
			if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5
					|| LogConfigurator.flags == 6 || LogConfigurator.flags == 7) {
				monitorLog.info(buildMonitorLine(taskKey, "END", getConcurrentCount(), getWaitQueueCount()));
			}
			markType = "END";
			executeTime = System.currentTimeMillis() - startTime;
			PropertiesManager.setTraceUDL(this);
		}

		return rt;
	}

	/**
	 * Writes the viewer parameter file and runs the viewer export.
	 */
	private void runExport() throws IOException, OZCPException, Exception {
		// Sets each item's repository folder and save name, creates temp folders, writes the
		// parameter file and runs the viewer, with up to retryCount extra runs.
		String svrRepositoryRootDir = PropertiesManager.getRepositoryRootDir();

		// Items are read from the task on every call, so a retry through executeExport works on
		// the same items.
		exportItems = ((ExportTask) this.task).exportItems;

		// dest dir setting
		StringBuffer sb = null;
		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);
			if ("export".equalsIgnoreCase(item.format)) {
				continue;
			}

			// With root "/repo" and format "pdf", an item that uses a format folder gets
			// "/repo/pdf"; otherwise its own path is appended, such as "/repo/monthly".
			sb = new StringBuffer(svrRepositoryRootDir + File.separator);
			if (item.useFormatFolder()) {
				sb.append(item.format);
			} else {
				sb.append(item.path);
			}
			item.destDir = makeDirectory(sb.toString());
		}

		// save file names
		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);
			// Every item, "export" format included, saves under its configured file name without
			// change.
			item.saveFileName = item.fileName;
		}

		// Execute
		if (this.exportItems.size() > 0) {
			
			// Temp dir
			createTempDirs(task.taskId);

			// Property Reader
			StringBuffer tempBuffer = new StringBuffer();
			// Each group writes its header lines, newlines turned into separators, then every
			// property prefixed with the group key, such as
			// "child1.connection.fetchtype=batch^OZSEP^".
			Vector groups = ((ExportTask) this.task).groupKeys;
			Hashtable allProps = ((ExportTask) this.task).groupProperties;
			String indexKey = null;
			Object element = null;

			oz.util.SortProperties props = null;
			for (int i = 0; i < groups.size(); i++) {
				indexKey = (String) groups.elementAt(i);
				props = (oz.util.SortProperties) allProps.get(indexKey);
				if (props != null) {
					tempBuffer.append(joinTokens(ExportTask.getExportHeader(indexKey), "\n", "^OZSEP^"));
					// May change clientdmtype values in place before they are written.
					props = adjustDmType(props);
					for (Enumeration enums = props.propertyNames().elements(); enums.hasMoreElements();) {
						String key = (String) enums.nextElement();
						if (!indexKey.equals("")) {
							tempBuffer.append(indexKey + "." + "");
						}

						// export.format values are rebuilt from the export items instead of taken
						// from the properties.
						if (key.endsWith("export.format")) {
							tempBuffer.append(buildExportFormat(indexKey, key, props.getProperty(key, "")));
						} else {
							String value = props.getProperty(key, "");
							value = ((ExportTask) this.task).convertValue(indexKey, key, value);

							tempBuffer.append(key + "=" + value);
							tempBuffer.append("^OZSEP^");
						}
					}
				}
			}
			// Export Format
			for (int idx = 0; idx < this.exportItems.size(); idx++) {
				ExportItem item = (ExportItem) exportItems.elementAt(idx);
				
				((ExportTask) this.task).applyExportItem(item.name.trim(), item);
				
				tempBuffer.append(item.name.trim());
				tempBuffer.append(".path=");
				tempBuffer.append(item.tempDir.getAbsolutePath());
				tempBuffer.append("^OZSEP^");
				
				tempBuffer.append(item.name.trim());
				tempBuffer.append(".filename=");
				tempBuffer.append(item.saveFileName);
				tempBuffer.append("^OZSEP^");
			}

			tempBuffer.append("repository_agent.try_license_count_check=true");
			tempBuffer.append("^OZSEP^");

			// A processor id in the export map wins; otherwise the task id is used.
			String procId = task.exportMap.getProperty("global.processorid", "");
			if (StringUtil.isEmpty(procId)) {
				tempBuffer.append("global.processorid=" + task.taskId);
			} else {
				tempBuffer.append("global.processorid=" + procId);
			}
			tempBuffer.append("^OZSEP^");
			// A per-task viewer root under the temp repository; runViewer deletes it after each
			// run.
			tempBuffer.append("html5svgviewer.rootpath=" + getViewerRootPath(task.taskId));
			tempBuffer.append("^OZSEP^");
			// Derived from the task id, so removeParamFile can find and delete the same file
			// later.
			String paramFileName = getParamFileName(task.taskId);

			viewerParam = tempBuffer.toString();
			OutputStreamWriter os = null;
			try {
				os = new OutputStreamWriter(new FileOutputStream(paramFileName), "UTF-8");
				// Writes U+FEFF, the Unicode byte order mark, ahead of the UTF-8 text.
				os.write(65279);
				os.write(viewerParam);
				os.flush();
			} catch (Exception e) {
				exportLog.error(e.getMessage());
				throw new OZCPException("Param file write error : " + e.getMessage());
			} finally {
				try {
					// If the stream could not be opened os is null here, and the resulting
					// exception is absorbed by the empty catch.
					os.close();
				} catch (Exception e2) {
				}
			}

			// Execute Viewer
			boolean rt = runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(),
					paramFileName);

			// Up to retryCount extra runs: a timeout or an incomplete export reruns, completion
			// returns. With retryCount 2, a first run that times out is rerun, and if the second
			// check finds all files the method returns; the last rerun is checked by the caller.
			for (int i = 0; i < task.retryCount; i++) {
				if (timedOut) {
					exportLog.debug("Viewer export time out. Retry count " + (i + 1));
					runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(), paramFileName);
				} else if (isExportCompleted()) {
					return;
				} else {
					exportLog.debug("Viewer export error. Retry count " + (i + 1));
					runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(), paramFileName);
				}
			}
		}
	}

	/**
	 * Fails at the first non-"export" item whose file and format-matching files are all missing
	 * and whose save-all option is not "true", leaving the message in errorMsg.
	 */
	private boolean isExportCompleted() {
		boolean rt = true;

		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);
			if ("export".equalsIgnoreCase(item.format)) {
				continue;
			}
			File saveFile = new File(item.tempDir, item.saveFileName);

			if (!saveFile.exists()) {
				if (!hasExportedFile(item)) {
					String exportSaveOne = (String) ((ExportTask) task).saveAllOptions.get(item.optionKey);
					if (exportSaveOne == null || !"true".equalsIgnoreCase(exportSaveOne)) {
						errorMsg = "[" + item.saveFileName + "] is not exported properly";
						return false;
					} else
						exportLog.debug("export option is [exort.saveonefile] or [ozd.saveall].");

				}
			}
		}

		return rt;
	}

	/**
	 * Writes the parameter file and runs the AViewer export.
	 */
	private void runAViewerExport() throws IOException, OZCPException, Exception {
		// Like runExport, but a path containing ':' is taken as a full path, a missing extension
		// is added from the format, and item files are passed as numbered converter arguments.
		String svrRepositoryRootDir = PropertiesManager.getRepositoryRootDir();

		exportItems = ((AViewerTask) this.task).getExportItems();
		// dest dir setting
		StringBuffer sb = null;
		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);

			sb = new StringBuffer(svrRepositoryRootDir + File.separator);
			if (item.useFormatFolder()) {
				sb.append(item.format);
			} else {
				// "reports" becomes "/repo/reports", while "D:/out" is used as given.
				if (item.path.indexOf(":") == -1) {
					sb.append(item.path);
				} else {
					sb = new StringBuffer();
					sb.append(item.path);
				}
			}
			item.destDir = makeDirectory(sb.toString());
		}

		// save file names
		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);
			item.saveFileName = item.fileName;
			// A file name "report" with format "pdf" is saved as "report.pdf".
			if (!item.hasExtension()) {
				item.saveFileName = item.saveFileName + "." + item.format;
			}
		}

		// Execute
		if (this.exportItems.size() > 0) {
			// Temp dir
			createTempDirs(task.taskId);

			// Property Reader
			StringBuffer tempBuffer = new StringBuffer();
			Vector groups = ((AViewerTask) this.task).groupKeys;
			Hashtable allProps = ((AViewerTask) this.task).groupProperties;
			String indexKey = null;
			Object element = null;

			oz.util.SortProperties props = null;
			for (int i = 0; i < groups.size(); i++) {
				indexKey = (String) groups.elementAt(i);
				props = (oz.util.SortProperties) allProps.get(indexKey);
				if (props != null) {
					tempBuffer.append(joinTokens(AViewerTask.getExportHeader(indexKey), "\n", "^OZSEP^"));
					((AViewerTask) this.task).prepareGroup(indexKey);
					for (Enumeration enums = props.propertyNames().elements(); enums.hasMoreElements();) {
						String key = (String) enums.nextElement();
						String value = "";
						if (!indexKey.equals("")) {
							tempBuffer.append(indexKey + "." + "");
						}

						value = props.getProperty(key, "");
						value = ((AViewerTask) this.task).convertValue(indexKey, key, value);

						tempBuffer.append(key + "=" + value);
						tempBuffer.append("^OZSEP^");
					}
				}
			}

			// converter arguments
			tempBuffer.append("ozadoc.pcount="
					+ (((AViewerTask) this.task).convertArgs.size() + (exportItems.size() * 2)));
			tempBuffer.append("^OZSEP^");

			Enumeration ordEnums = ((AViewerTask) this.task).convertArgs.keys();
			// Numbering continues from the converter arguments into the item arguments; with 3
			// converter arguments those are args1 to args3 and the two items take args4 to args7.
			int argCount = 1;
			while (ordEnums.hasMoreElements()) {
				String propName = (String) ordEnums.nextElement();
				String value = (String) ((AViewerTask) this.task).convertArgs.get(propName);
				// The label and the convertValue name use the same number because the increment is
				// a post-increment inside the call.
				tempBuffer.append("ozadoc.args" + (argCount)
						+ "="
						+ ((AViewerTask) this.task).convertValue("", "ozadoc.args" + (argCount++),
								propName + "=" + value));
				tempBuffer.append("^OZSEP^");
			}

			// AViewer.SaveFile
			String value = "";
			for (int idx = 0; idx < this.exportItems.size(); idx++) {
				ExportItem item = (ExportItem) exportItems.elementAt(idx);

				((AViewerTask) this.task).applyExportItem(item.name.trim(), item);

				tempBuffer.append("ozadoc.args" + (argCount++));
				tempBuffer.append("=");
				tempBuffer.append(item.name + ".SaveFileName" + "=" + item.saveFileName);
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("ozadoc.args" + (argCount++));
				tempBuffer.append("=");
				tempBuffer.append(item.name + ".SaveFilePath" + "=" + item.tempDir.getAbsolutePath());
				tempBuffer.append("^OZSEP^");
			}

			// The whole parameter text goes to the debug log.
			exportLog.debug(tempBuffer.toString());
			String paramFileName = getParamFileName(task.taskId);

			OutputStreamWriter os = null;
			try {
				os = new OutputStreamWriter(new FileOutputStream(paramFileName), "UTF-8");
				os.write(65279);
				os.write(tempBuffer.toString());
				os.flush();
			} catch (Exception e) {
				exportLog.error(e.getMessage());
				throw new OZCPException("Param file write error : " + e.getMessage());
			} finally {
				try {
					os.close();
				} catch (Exception e2) {
				}
			}

			// Assigned after the file is written, unlike runExport, so a write error leaves the
			// earlier value in place.
			viewerParam = tempBuffer.toString();

			// Execute Viewer
			boolean rt = runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(),
					paramFileName, "AViewer");

			// Same retry pattern as runExport, using the AViewer command.
			for (int i = 0; i < task.retryCount; i++) {
				if (timedOut) {
					exportLog.debug("AViewer export time out. Retry count " + (i + 1));
					runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(), paramFileName,
							"AViewer");
				} else {
					if (isAViewerExportCompleted()) {

						return;
					} else {
						exportLog.debug("AViewer export error. Retry count " + (i + 1));
						runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(),
								paramFileName, "AViewer");
					}
				}
			}

			return;
		}
	}

	private boolean isAViewerExportCompleted() {
		boolean rt = true;
		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);
			File saveFile = new File(item.tempDir, item.saveFileName);

			if (!saveFile.exists()) {
				if (!hasExportedFile(item)) {
					errorMsg = "[" + item.saveFileName + "] is not exported properly";
					rt = false;
					break;
				}
			}
		}

		return rt;
	}

	/**
	 * Execute viewer print application
	 */
	public DirectPrintResult executePrint() throws SchedulerException {
		// Runs the print, allows one extra run after a timeout when global retry is on, treats the
		// viewer error marker as failure, calls hooks only on success and throws when the print
		// did not succeed.
		long startTime = System.currentTimeMillis();
		long execTime = 0;
		DirectPrintResult rt = new DirectPrintResult();
		boolean newFile = false;
		try {
			// if ViewerType is none, not support
			if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE")) {
				errorMsg = "It's not supported when ViewType is NONE.";
				throw new SchedulerException(errorMsg);
			}

			try {
				newFile = runPrint();
				// Timeout
				if (timedOut && task.viewerTimeout == 0 && task.retryCount == 0) {
					if (PropertiesManager.getTaskRetry()) {
						exportLog.debug("Viewer print time out. Retry print");
						timedOut = false;
						newFile = runPrint();
					}
				}

				// The error marker overrides a success code from the printer block; the log only
				// tells partial from full failure.
				if (viewerOutput.toString().indexOf("oz app error") >= 0) {
					if (newFile) {
						exportLog.error("Viewer print partially failed. [" + viewerOutput.toString() + "]");
					} else {
						exportLog.error("Viewer print failed. [" + viewerOutput.toString() + "]");
					}

					newFile = false;
				}

				// Unlike the export paths, hooks run only after a successful print.
				if (newFile && task.userDefinedExecute != null) {
					// UDE
					if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						task.exportMap.put("logTrace", viewerOutput.toString());
						newFile = ((OZSchedulerUserDefinedPostTaskExecuteEx) task.userDefinedExecute)
								.postTaskExecuteSuccess(task.userDefinedParam, task.exportMap, this,
										((OZCategory) exportLog).getCategory());

					} else if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecute) {
						newFile = ((OZSchedulerUserDefinedPostTaskExecute) task.userDefinedExecute).postTaskExecute(
								task.userDefinedParam, task.exportMap, this, ((OZCategory) exportLog).getCategory());

					} else {
						task.exportMap.put("logTrace", viewerOutput.toString());
						newFile = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.userDefinedExecute)
								.postTaskExecuteSuccess(task.userDefinedParam, task.exportMap, this, exportLog);
					}
				}

				// Result
				if (!newFile) {
					// Not caught by the inner catches below, so it goes straight to the outer
					// catch and the failure hooks.
					throw new SchedulerException("Viewer print failed."
							+ viewerOutput.toString());
				}
			} catch (OZCPException ocpe) {
				errorMsg = "Fail to print calling. :\n" + ocpe.getMessage();
				throw new SchedulerException(errorMsg, ocpe);
			} catch (OZSchedulerUDEException ude) {
				errorMsg = "UDE print Error :\n" + ude.getMessage();
				throw new SchedulerException(errorMsg, ude);
			} finally {
				// remove the parameter file
				removeParamFile(newFile, task);
				// Printing returns no bytes, so any map left by the run is dropped.
				if (byteArrays != null) {
					byteArrays.clear();
				}
				byteArrays = null;
			}

			rt.taskID = task.taskId;
			rt.formName = (task.getCategoryName() + "/" + task.getReportFileName());
			rt.isSuccessful = newFile;
			rt.pageCount = pageCount;
			rt.printerName = printerName;
			rt.pageCopy = pageCopy;
			rt.pageRange = pageRange;
			rt.printerDriverName = printerDriverName;
			long completedTime = System.currentTimeMillis();
			rt.setCompletedTimeConvert(completedTime);
			execTime = (completedTime - startTime) / 1000;
			rt.executeTime = execTime + "";
			rt.formCategoryName = task.getCategoryName();
			rt.taskName = task.getTaskName();
			rt.taskGroupName = task.getTaskGroupName();

		} catch (SchedulerException e) {
			notifyFailure(e);
			throw e;
		} finally {
			if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5
					|| LogConfigurator.flags == 6 || LogConfigurator.flags == 7) {
				monitorLog.info(buildMonitorLine(taskKey, "END", getConcurrentCount(), getWaitQueueCount()));
			}
			markType = "END";
			executeTime = System.currentTimeMillis() - startTime;
			// Set in finally, so it reflects the last value of newFile even when an exception
			// leaves the method.
			successFlag = newFile + "";
			PropertiesManager.setTraceUDL(this);
		}

		return rt;
	}

	/**
	 * Writes the parameter file and runs the viewer print.
	 */
	private boolean runPrint() throws OZCPException {

		// Property Reader
		StringBuffer tempBuffer = new StringBuffer();
		// Uses the print header and writes property values unconverted; there are no export items,
		// temp folders or export.format rebuilding here.
		Vector groups = ((ExportTask) this.task).groupKeys;
		Hashtable allProps = ((ExportTask) this.task).groupProperties;
		String indexKey = null;
		Object element = null;

		oz.util.SortProperties props = null;
		for (int i = 0; i < groups.size(); i++) {
			indexKey = (String) groups.elementAt(i);
			props = (oz.util.SortProperties) allProps.get(indexKey);
			if (props != null) {
				tempBuffer.append(joinTokens(ExportTask.getPrintHeader(indexKey), "\n", "^OZSEP^"));

				props = adjustDmType(props);
				for (Enumeration enums = props.propertyNames().elements(); enums.hasMoreElements();) {
					String key = (String) enums.nextElement();
					String value = "";
					if (!indexKey.equals("")) {
						tempBuffer.append(indexKey + "." + "");
					}

					value = props.getProperty(key, "");
					tempBuffer.append(key + "=" + value);
					tempBuffer.append("^OZSEP^");
				}
			}
		}

		tempBuffer.append("repository_agent.try_license_count_check=true");
		tempBuffer.append("^OZSEP^");

		String procId = task.exportMap.getProperty("global.processorid", "");
		if (StringUtil.isEmpty(procId)) {
			tempBuffer.append("global.processorid=" + task.taskId);
		} else {
			tempBuffer.append("global.processorid=" + procId);
		}
		tempBuffer.append("^OZSEP^");
		tempBuffer.append("html5svgviewer.rootpath=" + getViewerRootPath(task.taskId));
		tempBuffer.append("^OZSEP^");
		String paramFileName = getParamFileName(task.taskId);

		viewerParam = tempBuffer.toString();
		OutputStreamWriter os = null;
		try {
			os = new OutputStreamWriter(new FileOutputStream(paramFileName), "UTF-8");
			os.write(65279);
			os.write(viewerParam);
			os.flush();
		} catch (Exception e) {
			exportLog.error(e.getMessage());
			throw new OZCPException("Param file write error : " + e.getMessage());
		} finally {
			try {
				os.close();
			} catch (Exception e2) {
			}
		}
		// Execute Viewer
		boolean rt = runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(), paramFileName);

		// Each rerun replaces rt with that run's printer result; checkPrintOutput counts the error
		// marker as failure even when the printer code was 0.
		for (int i = 0; i < task.retryCount; i++) {
			if (timedOut) {
				exportLog.debug("Viewer print time out. Retry count " + (i + 1));
				rt = runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(), paramFileName);
			} else {
				if (checkPrintOutput(rt)) {
					break;
				} else {
					exportLog.debug("Viewer print error. Retry count " + (i + 1));
					rt = runViewer(task.taskId + task.getCategoryName() + "/" + task.getReportFileName(), paramFileName);
				}
			}
		}

		// Result
		return rt;
	}

	/**
	 * Returns rt unchanged unless the viewer output carries the error marker, which forces false.
	 */
	private boolean checkPrintOutput(boolean rt) {
		if (viewerOutput.toString().indexOf("oz app error") >= 0) {
			if (rt) {
				exportLog.error("Viewer print partially failed. [" + viewerOutput.toString() + "]");
			} else {
				exportLog.error("Viewer print failed. [" + viewerOutput.toString() + "]");
			}

			rt = false;
		}
		return rt;
	}

	/**
	 * Replaces a 'normal' client DM type with 'memory' when the fetch type is concurrent.
	 */
	private oz.util.SortProperties adjustDmType(oz.util.SortProperties props) {

		// For every key ending in ".fetchtype" (any case), every ".clientdmtype" key is checked,
		// so a concurrent fetch type in one group also changes other groups' client types. For
		// example "conn.fetchtype=concurrent" with "conn.clientdmtype=normal" turns the latter
		// into "memory"; the same object is changed and returned.
		Enumeration enums;
		String key, value;
		String fetchType, clientDMType;
		enums = props.propertyNames().elements();
		fetchType = null;
		clientDMType = null;
		while (enums.hasMoreElements()) {
			key = (String) enums.nextElement();
			if (!key.toLowerCase().endsWith(".fetchtype"))
				continue;

			fetchType = props.getProperty(key, "batch");
			Enumeration enums2 = props.propertyNames().elements();
			while (enums2.hasMoreElements()) {
				key = (String) enums2.nextElement();
				if (!key.toLowerCase().endsWith(".clientdmtype"))
					continue;

				clientDMType = props.getProperty(key, "memory");
				if (fetchType.equalsIgnoreCase("concurrent") && clientDMType.equalsIgnoreCase("normal")) {
					props.setProperty(key, "memory");
					exportLog.debug("FETCH_MODE='CONCURRENT' AND CLIENTDMTYPE='NORMAL' does not supported.");
					exportLog.debug("CLIENTDMTYPE value is converted 'MEMORY'.");
				}
			}

		}
		return props;
	}

	/**
	 * Returns the value of the first key, in property order, ending with the suffix; keys are
	 * lowercased but the suffix is not, so callers pass a lowercase suffix. No match gives "".
	 */
	private String findPropertyBySuffix(oz.util.SortProperties props, String psuffix) {
		for (Enumeration enums = props.propertyNames().elements(); enums.hasMoreElements();) {
			String key = (String) enums.nextElement();
			if (!key.toLowerCase().endsWith(psuffix))
				continue;

			return props.getProperty(key, "");
		}
		return "";
	}

	/**
	 * copy to designated positions
	 * 
	 * @return file name
	 */
	private String moveToRepository() {
		// For each non-"export" item, moves every file in the folder holding the save file into
		// the item's repository folder and returns a '|'-terminated list of the new paths.
		StringBuffer rt = new StringBuffer();

		File saveFile = null;

		for (int i = 0; i < this.exportItems.size(); i++) {
			ExportItem item = (ExportItem) exportItems.elementAt(i);
			if ("export".equalsIgnoreCase(item.format)) {
				continue;
			}

			saveFile = new File(item.tempDir, item.saveFileName);
			// The parent of tempDir/saveFileName is the temp folder itself, so every file the
			// viewer wrote there is moved, not just the named one.
			File[] allFiles = saveFile.getParentFile().listFiles();

			boolean success = true;
			for (int k = 0; k < allFiles.length; k++) {
				File desFile = new File(item.destDir, allFiles[k].getName());

				// With unique names on, existing files are kept and the new one gets a numbered
				// name; .html files are excluded and replace what is there.
				if (PropertiesManager.getUniqueFileName() && !allFiles[k].getName().toLowerCase().endsWith(".html")) {
					moveWithUniqueName(desFile, allFiles[k], rt);
				} else {
					if (desFile.exists()) {
						if (!desFile.delete()) {
							success = false;
						}
					}

					// renameTo can fail, for example across file systems, so a copy is the
					// fallback.
					boolean result = allFiles[k].renameTo(desFile);
					if (!result) {
						// fall back to copying when rename fails
						result = FileCopyUtil.copy(allFiles[k], desFile);
					}

					if (!result || !success) {
						exportLog.error("Fail to replace [" + desFile.getName()
								+ "] file to Scheduler Repository. please check permission to file");
					} else {
						// Only files that reached the repository are recorded for
						// readExportedFiles, getExportedFileName and the returned list.
						exportedNames.put(allFiles[k].getName(), allFiles[k].getName());

						rt.append(desFile.getAbsolutePath() + "|");
						exportLog.info(desFile.getName() + " is replaced to Scheduler Repository");
						if (this.exportedFileNames == null) {
							this.exportedFileNames = new Vector();
						}
						this.exportedFileNames.add(desFile.getAbsolutePath());
					}
				}
			}

		}

		return rt.toString();
	}

	/**
	 * Moves the source file to the first free name of the form name(n).ext.
	 */
	private void moveWithUniqueName(File desFile, File srcFile, StringBuffer rt) {

		// For "a.pdf" the tries are "a.pdf", then "a(1).pdf", "a(2).pdf" and so on; a name without
		// a dot gets the number at its end.
		String fileName = desFile.getName();
		String identifier = null;
		String suffix = null;
		int suffixPos = fileName.lastIndexOf(".");

		if (suffixPos != -1) {
			identifier = fileName.substring(0, suffixPos);
			suffix = fileName.substring(suffixPos);
		} else {
			identifier = fileName;
			suffix = "";
		}

		int i = 1;
		boolean result = false;

		File file = null;
		fileName = identifier + suffix;
		file = new File(desFile.getParent(), fileName);
		if (!file.exists()) {
			result = tryMoveFile(file, srcFile, rt);
		}

		// Ends only when tryMoveFile returns true, which it also does after a failed move, so a
		// lasting error does not loop through more names.
		while (!result) {
			fileName = identifier + "(" + i + ")" + suffix;
			file = new File(file.getParent(), fileName);
			if (file.exists()) {
				i++;
			} else {
				result = tryMoveFile(file, srcFile, rt);
			}
		}

	}

	private boolean tryMoveFile(File file, File srcFile, StringBuffer rt) {
		boolean result = false;
		try {
			// createNewFile reserves the name only if nobody holds it; false sends the caller on
			// to the next number.
			result = file.createNewFile();
			if (result) {
				result = srcFile.renameTo(file);
				if (!result) {
					// fall back to copying when rename fails
					result = FileCopyUtil.copy(srcFile, file);
				}
				if (result) {
					exportedNames.put(file.getName(), file.getName());
					rt.append(file.getAbsolutePath() + "|");
					exportLog.info(file.getName() + " is replaced to Scheduler Repository");

					if (this.exportedFileNames == null) {
						this.exportedFileNames = new Vector();
					}
					this.exportedFileNames.addElement(file.getAbsolutePath());
				} else {
					file.delete();
					// neither rename nor copy worked: reported, and not tried again under another name
					exportLog.error("Fail to replace [ source : " + srcFile.getAbsolutePath() + " target : "
							+ file.getAbsolutePath() + "] file to Scheduler Repository. please check permission to file");
					// True stops the caller's search although nothing was moved.
					result = true;
				}
			}
		} catch (Exception ex) {
			exportLog.error("Fail to replace [ source : " + srcFile.getAbsolutePath() + " target : "
					+ file.getAbsolutePath() + "] file to Scheduler Repository. please check permission to file");
			result = true;
		}
		return result;
	}

	/**
	 * Removes the temporary export folders.
	 */
	private void removeTempDirs(String taskID) {
		// Deletes each item's temp folder with its contents; items of "export" format have no temp
		// folder and are skipped by the null check.
		ExportItem item = null;
		for (int i = 0; i < this.exportItems.size(); i++) {
			item = (ExportItem) exportItems.elementAt(i);
			if (item.tempDir != null && item.tempDir.exists()) {
				deleteDirectory(item.tempDir);
			}
		}
	}

	/**
	 * A null path gives the working folder. A leading pair of backslashes is removed, the rest
	 * normalized and a single backslash put in front. An existing folder is returned as is; mkdirs
	 * may fail because another thread made the folder meanwhile, so only a still-missing folder is
	 * an error.
	 */
	private File makeDirectory(String destDir) throws IOException {
		if (destDir == null) {
			return new File(".");
		}
		File dirFile = null;
		if (destDir.substring(0, 2).equalsIgnoreCase("\\\\")) {
			dirFile = new File("\\" + PathUtil.normalize(destDir.substring(2)));
		} else {
			dirFile = new File(PathUtil.normalize(destDir));
		}

		if (dirFile.exists())
			return dirFile;

		if (!dirFile.mkdirs()) {
			if (!dirFile.exists()) {
				throw new IOException(destDir + ": Can't make directory");
			}
		}
		return dirFile;
	}

	/**
	 * create temporary directory
	 */
	private void createTempDirs(String taskID) {
		// Each non-"export" item gets "<temp repository>/<item name>_<taskID>", for example
		// ".../pdf_T1.task"; this sets item.tempDir, which the later steps rely on.
		ExportItem item = null;
		File dirFile = null;

		for (int i = 0; i < this.exportItems.size(); i++) {
			item = (ExportItem) exportItems.elementAt(i);
			if ("export".equalsIgnoreCase(item.format)) {
				continue;
			}
			String dir = PathUtil.normalize(PropertiesManager.getTempRepositoryDir() + File.separator
					+ item.name + "_" + taskID);
			dirFile = new File(dir);
			item.tempDir = dirFile;
			dirFile.mkdirs();
		}
	}

	/**
	 * OZViewer command run
	 */
	private boolean runViewer(String id, String paramFile) {
		// Type "default" selects the standard viewer executable in buildViewerCommand.
		return runViewer(id, paramFile, "default");
	}

	/**
	 * The viewer root folder is deleted after every run, so each retry starts without the previous
	 * run's files.
	 */
	private boolean runViewer(String id, String paramFile, String viewerType) {
		try {
			return executeViewer(id, paramFile, viewerType);
		} finally {
			removeViewerRoot(task.taskId);
		}
	}

	/**
	 * execution of Viewer
	 */
	private boolean executeViewer(String id, String paramFile, String viewerType) {
		// watches the viewer process for the configured time out
		class ProcessWatcher extends Thread {
			/**
			 * The watcher uses the task's timeout in minutes when above zero, else the global one;
			 * on expiry it destroys the process only if it can still unregister it, and while
			 * waiting it reads the process error stream.
			 */
			private Process process;

			/**
			 * Read by executeViewer after the process ends, hence volatile.
			 */
			public volatile boolean timedOut = false;

			/**
			 * Set by executeViewer's finally to end the polling loop once the process is done.
			 */
			public volatile boolean stopped = false;

			ProcessWatcher(Process process1) {
				this.process = process1;
			}

			public void run() {
				long currentTime = System.currentTimeMillis();

				InputStream errorInput = null;

				try {

					int timeout = PropertiesManager.getViewerTimeout();
					int at = task.viewerTimeout;
					int checkTime = timeout;
					if (at > 0) {
						checkTime = at;
					}

					if (checkTime > 0) {
						// Minutes to milliseconds: 5 gives 300000.
						int totalTime = checkTime * 60 * 1000;
						boolean startedCheck = false;
						errorInput = process.getErrorStream();
						while (!stopped) {
							if (!startedCheck) {
								exportLog.debug("Time out check start...");
								startedCheck = true;
							}
							if ((System.currentTimeMillis() - currentTime) > totalTime) {
								exportLog.debug("Time out process."
										+ process.toString());
								// True means this watcher took the process out of the periodic
								// checker's set and now owns ending it; false means it was already
								// removed there, so it is left alone.
								if (PeriodicCheckThread.unregisterProcess(process)) {
									exportLog.debug("process is remove.");
									// set before the process ends, so the waiting thread sees it
									timedOut = true;
									process.destroy();
									process = null;
								} else {
									exportLog.debug("process is not remove.");
								}
								break;
							} else {
								// the viewer's error output is read as it comes, so a full pipe does not block the viewer
								errorInput.skip(errorInput.available());
								// Checks every 200 ms.
								sleep(200);
							}
						}
						exportLog.debug("Time out check finish...");
					} else {
						exportLog.debug("Time out check is false.");
						errorInput = process.getErrorStream();

						// With no timeout the error stream is read until the process closes it.
						while (errorInput.read() != -1) {

						}
						timedOut = false;
					}
				} catch (Exception e) {
					exportLog.error("Error:" + e.getMessage());
				} finally {
					try {
						if (errorInput != null) {
							errorInput.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}

		String commandLine = null;
		Process proc = null;
		ProcessWatcher timeThread = null;
		boolean rt = false;
		// No viewer runs while the scheduler's checker is stopped; the earlier output stays in
		// viewerOutput.
		if (!OZScheduler.getChecker().running)
			return false;
		// the output of this run alone, so an earlier run's error is not read as this one's
		viewerOutput.setLength(0);

		// Listeners get the task id and export map before the viewer starts; this object replaces
		// it once the run is under way.
		TaskTrace ef = new TaskTrace();
		ef.taskId = task.taskId;
		ef.exportMap = task.exportMap;
		PropertiesManager.setTraceUDL(ef);

		// Flag values 1, 3, 5 and 7 write the REQ monitor line.
		if (LogConfigurator.flags == 1 || LogConfigurator.flags == 3
				|| LogConfigurator.flags == 5 || LogConfigurator.flags == 7) {
			id = PathUtil.normalize(id);
			exportLog.info("[Task ID : " + id + "] Scheduled task is newly created.");
			monitorLog.info(buildMonitorLine(id, "REQ", getConcurrentCount(), getWaitQueueCount()));
		}

		// A memory slot from the shared limiter is held for the whole run and released in finally;
		// its counts feed getConcurrentCount and getWaitQueueCount.
		MemoryLimiter memoryLimiter = PeriodicCheckThread.memoryLimiter;
		// Applet mode runs the report in this JVM on a run thread; no command line is built and
		// the watcher is not used.
		if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet")) {
			try {
				// A positive memory percentage selects the acquire variant that takes the
				// percentage and the logger.
				if (PropertiesManager.getMemoryPercentage() > 0) {
					memoryLimiter.acquire(exportLog, PropertiesManager.getMemoryPercentage());
				} else {
					memoryLimiter.acquire();
				}

				id = PathUtil.normalize(id);
				taskKey = id;
				// Flag values 2, 3, 6 and 7 write the EXE monitor line.
				if (LogConfigurator.flags == 2 || LogConfigurator.flags == 3
						|| LogConfigurator.flags == 6 || LogConfigurator.flags == 7) {
					monitorLog.info(buildMonitorLine(id, "EXE", getConcurrentCount(), getWaitQueueCount()));
				}
				markType = "EXE";
				PropertiesManager.setTraceUDL(this);
				final int timeout = PropertiesManager.getViewerTimeout();
				int at = task.viewerTimeout;
				int checkTime = timeout;
				if (at > 0) {
					checkTime = at;
				}

				if (isByteArrayMode()) {
					MemoryReportRunThread appletThread = new MemoryReportRunThread(exportLog, viewerOutput, paramFile);
					if (checkTime > 0) {
						appletThread.start();
						exportLog.debug("Time out check start...");
						try {
							// Waits at most the timeout; a thread still alive afterwards counts as
							// timed out, and interrupt only asks it to stop.
							appletThread.join(checkTime * 60 * 1000);
						} catch (InterruptedException e) {
							exportLog.error(e.getMessage());
						}
						if (appletThread.isAlive()) {
							timedOut = true;
							exportLog.debug("process is remove.");
							appletThread.interrupt();
							exportLog.debug("Time out check finish...");
						} else {
							exportLog.debug("Time out check finish...");
							timedOut = false;
						}
					} else {
						appletThread.start();
						try {
							appletThread.join();
						} catch (InterruptedException e) {
							exportLog.error(e.getMessage());
						}
						timedOut = false;
						exportLog.debug("Time out check is false.");
					}
					// Each run replaces the map, so a retry discards the earlier run's bytes.
					byteArrays = appletThread.result;
					rt = appletThread.success;
				} else {
					ReportRunThread appletThread = new ReportRunThread(exportLog, viewerOutput, paramFile);
					if (checkTime > 0) {
						appletThread.start();
						exportLog.debug("Time out check start...");
						try {
							appletThread.join(checkTime * 60 * 1000);
						} catch (InterruptedException e) {
							exportLog.error(e.getMessage());
						}
						if (appletThread.isAlive()) {
							timedOut = true;
							exportLog.debug("process is remove.");
							appletThread.interrupt();
							exportLog.debug("Time out check finish...");
						} else {
							exportLog.debug("Time out check finish...");
							timedOut = false;
						}
					} else {
						appletThread.start();
						try {
							appletThread.join();
						} catch (InterruptedException e) {
							exportLog.error(e.getMessage());
						}
						timedOut = false;
						exportLog.debug("Time out check is false.");
					}
					// Values are copied from the run thread, and pageCount is replaced rather than
					// added to.
					pageCopy = appletThread.copies;
					pageRange = appletThread.printerNames;
					pageCount = appletThread.totalPages;
					printerName = appletThread.printerName;
					printerDriverName = appletThread.reportType;
					rt = appletThread.success;
				}
				return rt;
			} finally {
				memoryLimiter.release();
				PropertiesManager.setIdleTime(System.currentTimeMillis());
			}
		}
		// With the ActiveX viewer found in "viewer/", the command reads: viewer/ozcViewer.exe
		// /file "/tmp/T1.param" /token "^OZSEP^"; other viewer types give an empty prefix.
		commandLine = buildViewerCommand(viewerType);
		commandLine += "\"" + paramFile + "\" " + "/token " + "\"" + "^OZSEP^" + "\"";

		String viewerTempDir = "";

		rt = false;
		try {

			try {
				viewerTempDir = PropertiesManager.getViewerType();
				memoryLimiter.acquire();

				id = PathUtil.normalize(id);
				taskKey = id;
				if (LogConfigurator.flags == 2 || LogConfigurator.flags == 3
						|| LogConfigurator.flags == 6 || LogConfigurator.flags == 7) {
					monitorLog.info(buildMonitorLine(id, "EXE", getConcurrentCount(), getWaitQueueCount()));
				}
				markType = "EXE";
				PropertiesManager.setTraceUDL(this);
				// With useArgs set, the command is passed as five separate arguments found around
				// "ozcViewer.exe".
				if (FallbackClassFactory.useArgs) {
					proc = Runtime.getRuntime().exec(splitCommand(commandLine, paramFile));
				} else {
					proc = Runtime.getRuntime().exec(commandLine);
				}

				// The watcher starts right after the process and the process is registered with
				// the periodic checker, which can also end it.
				timeThread = new ProcessWatcher(proc);
				timeThread.start();

				PeriodicCheckThread.registerProcess(proc);
				BufferedReader reader = null;

				try {
					reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					boolean safeFlag = false;
					int lineCount = 0;

					boolean exportLabel = false;
					int exportLineCount = 0;

					boolean ozaLabel = false;
					int ozaLineCount = 0;

					String tempString = null;

					// Reads standard output line by line until it ends; three blocks are tracked,
					// each with a flag and a line counter that the opening marker resets to 0.
					String inputString = reader.readLine();
					while (inputString != null) {
						viewerOutput.append(inputString);
						// printer block
						if (!safeFlag && inputString.indexOf("oz printer") >= 0) {
							safeFlag = true;
							lineCount = 0;
						}
						// A closing line also contains "oz printer", so the open test only runs
						// while the block is closed.
						if (safeFlag && inputString.indexOf("/oz printer") >= 0) {
							safeFlag = false;
						}

						if (safeFlag) {
							switch (lineCount) {
							case 0:
								break;
							case 1:
								break;
							case 2:
								// Result
								if ("0".equals(inputString)) {
									rt = true;
									break;
								} else {
									rt = false;
									break;
								}
							case 3:
								break;
							case 4:
								// PrinterName
								printerName = inputString;
								break;
							case 5:
								pageCopy += StringUtil.toIntOrDefault(inputString, 0);
								break;
							case 6:
								// PageCount
								pageCount += StringUtil.toIntOrDefault(inputString, 0);
								break;
							case 7:
								// Ranges "1-3" and "5" from two blocks become "1-3;5".
								if (pageRange != null && pageRange.length() > 0) {
									pageRange += ";" + inputString;
								} else {
									pageRange = inputString;
								}
								break;
							case 8:
								break;
							case 9:
								printerDriverName = inputString;
								break;
							case 10:
								break;
							case 11:
								break;
							default:
								break;
							}
						}

						lineCount++;

						// export block
						if (!exportLabel && inputString.indexOf("oz export") >= 0) {
							exportLabel = true;
							exportLineCount = 0;
						}
						if (exportLabel && inputString.indexOf("/oz export") >= 0) {
							exportLabel = false;
						}

						if (exportLabel) {
							switch (exportLineCount) {
							case 4:
								pageCount += StringUtil.toInt(inputString);
								break;
							default:
								break;
							}
						}

						exportLineCount++;

						// AViewer export block; reading stops at its end
						if (!ozaLabel && inputString.indexOf("oza export") >= 0) {
							ozaLabel = true;
							ozaLineCount = 0;
						}
						// The closing oza marker stops reading, so later output is neither logged
						// nor parsed.
						if (ozaLabel && inputString.indexOf("/oza export") >= 0) {
							ozaLabel = false;
							break;
						}

						if (ozaLabel) {
							switch (ozaLineCount) {
							case 1:
								tempString = inputString;
								break;
							case 2:
								tempString = inputString;
								break;
							case 3:
								tempString = inputString;
								break;
							case 4:
								pageCount += StringUtil.toInt(inputString);
								break;
							case 5:
								tempString = inputString;
								break;
							default:
								break;
							}
						}

						ozaLineCount++;
						inputString = reader.readLine();
					}
				} catch (Exception ee) {
					// Read errors are only logged; the process is still waited for below.
					exportLog.error("Error : " + ee.getMessage());
				} finally {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}

				// Waits for the process to end after its output is read, so the exit does not race
				// the parsing.
				proc.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} finally {
			// A process still registered is destroyed here; then the slot is freed and the
			// watcher's timeout verdict is copied before it is told to stop.
			try {
				if (PeriodicCheckThread.unregisterProcess(proc)) {
					proc.destroy();
				}
				memoryLimiter.release();
				if (timeThread != null) {
					this.timedOut = timeThread.timedOut;
					timeThread.stopped = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			proc = null;
		}
		PropertiesManager.setIdleTime(System.currentTimeMillis());

		return rt;
	}

	/**
	 * With temp repository "C:\tmp" and id "T1.task" this gives "C:/tmp/T1.param"; the id must
	 * contain a '.', since everything from the last one is dropped.
	 */
	private final String getParamFileName(String taskID) {
		StringBuffer sb = new StringBuffer();
		sb.append(PropertiesManager.getTempRepositoryDir().replace('\\', '/'));
		sb.append("/" + taskID.substring(0, taskID.lastIndexOf(".")) + ".param");
		return sb.toString();
	}

	/**
	 * Same naming with "_v_root", so "T1.task" gives ".../T1_v_root".
	 */
	private final String getViewerRootPath(String taskID) {
		StringBuffer sb = new StringBuffer();
		sb.append(PropertiesManager.getTempRepositoryDir().replace('\\', '/'));
		sb.append("/" + taskID.substring(0, taskID.lastIndexOf(".")) + "_v_root");		
		return sb.toString();
	}

	private void removeViewerRoot(String taskID) {
		File f1 = new File(getViewerRootPath(taskID));
		if (f1.exists()) {
			deleteDirectory(f1);
		}
	}

	/**
	 * Builds the export.format entry from the formats of the matching export items.
	 */
	private String buildExportFormat(String key, String realKey, String value) {
		// For key "child1", items "child1.pdf" and "child1.xls" with formats pdf and xls give
		// "export.format=pdf/xls^OZSEP^", and the caller has already written "child1." in front.
		// For other keys the empty prefix matches every item whose name has no '.'; with no match
		// the value is empty.
		StringBuffer rt = new StringBuffer(realKey + "=");
		String prefix = "";
		StringBuffer testBuffer = null;
		if (key.startsWith("child")) {
			prefix = key + ".";

			for (int i = 0; i < this.exportItems.size(); i++) {
				ExportItem item = (ExportItem) exportItems.elementAt(i);
				if (item.name.startsWith(prefix)) {
					rt.append(item.format + "/");
				}
			}
		} else {
			for (int i = 0; i < this.exportItems.size(); i++) {
				ExportItem item = (ExportItem) exportItems.elementAt(i);
				if (item.name.indexOf(".") < 0) {
					if (item.name.startsWith(prefix))
						rt.append(item.format + "/");
				}
			}
		}

		String returnString = rt.toString();
		if (returnString.endsWith("/"))
			returnString = returnString.substring(0, returnString.length() - 1);

		returnString += "^OZSEP^";
		return returnString;
	}

	/**
	 * Splits the viewer command line into exec arguments.
	 */
	private String[] splitCommand(String cmd, String paramFile) {
		// For "viewer/ozcViewer.exe /file ..." the parts are "viewer/ozcViewer.exe", the five
		// characters after the next space ("/file"), the quoted parameter file and the token pair.
		String[] rt = new String[5];
		int pos = cmd.lastIndexOf("ozcViewer.exe");
		rt[0] = cmd.substring(0, pos + "ozcViewer.exe".length());
		rt[1] = cmd.substring(pos + "ozcViewer.exe".length() + 1, pos + "ozcViewer.exe".length() + 6);
		rt[2] = "\"" + paramFile + "\"";
		rt[3] = "/token";
		rt[4] = "\"^OZSEP^\"";
		return rt;
	}

	/**
	 * Builds the viewer command line for the configured viewer type.
	 */
	private String buildViewerCommand(String type) {
		// ActiveX uses the viewer or AViewer executable; Sun1.3 runs the viewer jar with JavaW;
		// any other type returns "", leaving only the quoted parameter file as the command.
		StringBuffer sb = new StringBuffer();
		// for ActiveX Viewer
		String vt = PropertiesManager.getViewerType();
		String vd = PropertiesManager.getViewerDir();
		if (vt.equalsIgnoreCase("ActiveX")) {
			// If default... If OZAView
			if (type.equalsIgnoreCase("AViewer")) {
				String aviewerExeName = "OZAViewer.exe";
				String avd = PropertiesManager.getAViewerDir();
				// A bundled copy under "viewer/" wins over the configured AViewer folder.
				File f1 = new File("viewer/" + aviewerExeName);
				if (f1.exists()) {
					sb.append("aviewer/");
				} else {
					// The configured value may be empty, the full path of the executable, or a
					// folder with or without a trailing '/': "C:/oz/OZAViewer.exe" and "C:/oz"
					// both become "C:/oz/".
					if (avd == null || avd.length() <= 0) {
						sb.append("");
					} else if (avd.toLowerCase().endsWith(aviewerExeName.toLowerCase())) {
						sb.append(avd.substring(0, avd.length() - aviewerExeName.length()));
					} else if (!avd.endsWith("/")) {
						sb.append(avd + "/");
					} else {
						sb.append(avd);
					}
				}
				sb.append(aviewerExeName + " /file ");
			} else {
				// If OZViewer
				String ozobj = "ozcViewer.exe";
				// Same lookup for the standard viewer, driven by the viewer folder setting.
				File f1 = new File("viewer/ozcViewer.exe");
				if (f1.exists()) {
					sb.append("viewer/");
				} else {
					if (vd == null || vd.length() <= 0) {
						sb.append("");
					} else if (vd.toLowerCase().endsWith("ozcViewer.exe".toLowerCase())) {
						sb.append(vd.substring(0, vd.length() - "ozcViewer.exe".length()));
					} else if (!vd.endsWith("/")) {
						sb.append(vd + "/");
					} else {
						sb.append(vd);
					}
				}
				sb.append("ozcViewer.exe /file ");
			}
		} else if (vt.equalsIgnoreCase("Sun1.3")) {
			// A JRE home such as "C:\java\jre" gives "C:\java\bin\" for JavaW; any other home
			// gives no folder prefix.
			String jre = System.getProperty("java.home");
			String bin = "";
			if (jre != null && jre.length() >= 1) {
				if (jre.endsWith("jre")) {
					bin = jre.substring(0, jre.length() - 3) + "bin\\";
				} else {
					bin = "";
				}
			}

			String aviewerName = "oz13app.jar";
			File f1 = new File("viewer/" + aviewerName);
			if (f1.exists()) {
				sb.append(bin);
				sb.append("JavaW -cp viewer/" + aviewerName + " oz.application.OZIEApplication");
				sb.append(" /ozpath viewer/");
			} else {
				// If OZViewer
				String ozjar = "";
				// The setting may be empty, a path ending with the jar name, or a folder; "C:/oz"
				// becomes "C:/oz/oz13app.jar".
				if (vd == null || vd.length() <= 0) {
					ozjar = "oz13app.jar";
				} else if (vd.toLowerCase().endsWith(aviewerName)) {
					ozjar = vd;
				} else if (!vd.endsWith("/")) {
					ozjar = vd + "/" + aviewerName;
				} else {
					ozjar = vd + aviewerName;
				}

				sb.append(bin);
				sb.append("JavaW -cp " + ozjar + " oz.application.OZIEApplication");
			}
			sb.append(" /slp false");
		}

		return sb.toString();
	}

	/**
	 * delete to everything under the directory specified
	 * 
	 * @param directory
	 *            to be deleted
	 */
	private void deleteDirectory(File dirFile) {
		// Deletes depth-first, files before their folder; the argument must be an existing folder
		// because listFiles gives null otherwise.
		File[] allFile = dirFile.listFiles();
		for (int i = 0; i < allFile.length; i++) {
			if (allFile[i].isDirectory()) {
				deleteDirectory(allFile[i]);
			} else {
				allFile[i].delete();
			}
		}
		dirFile.delete();
	}

	/**
	 * Deletes every file below the folder but keeps the folders themselves.
	 */
	private void clearDirectory(File dirFile) {
		File[] allFile = dirFile.listFiles();
		for (int i = 0; i < allFile.length; i++) {
			if (allFile[i].isDirectory()) {
				clearDirectory(allFile[i]);
			} else {
				allFile[i].delete();
			}
		}
	}

	public boolean makePdf(PdfTask targetTask, SortProperties prop, SortProperties exportMap) throws SchedulerException {
		// Builds a PDF-only parameter set from the task's property text and the configured pdf
		// item, runs the viewer with retries, and lets isPdfExported check, call hooks and move
		// the file into "<repository>/pdf"; the result is true only if that worked outside byte
		// array mode.
		long startTime = System.currentTimeMillis();
		boolean success = false;
		this.pdfMode = true;
		try {
			try {
				// With debug mode on the viewer runs in preview mode instead of export mode.
				boolean oldTrace = PropertiesManager.getDebugMode();

				this.task = targetTask;
				targetTask.setProperties(prop);

				targetTask.exportMap = exportMap;

				Vector exportItemVec = targetTask.exportItems;

				ExportItem pdfItem = new ExportItem();
				pdfItem.init("pdf", "pdf");

				// The pdf item is found with contains and indexOf, so ExportItem equality decides
				// which configured item is used.
				if (!exportItemVec.contains(pdfItem)) {
					// ERROR
					errorMsg = "There is no export options for PDF";
					throw new SchedulerException(errorMsg);
				}

				// Find and Destination setting
				pdfItem = (ExportItem) exportItemVec.elementAt(exportItemVec.indexOf(pdfItem));
				// The viewer writes into "<temp repository>/pdf"; isPdfExported later moves the
				// file to the repository.
				pdfItem.destDir = new File(PropertiesManager.getTempRepositoryDir() + File.separator + pdfItem.format);

				makeDirectory(pdfItem.destDir.getAbsolutePath());
				Parameter[] params = targetTask.getParameters();

				// ozr -> ozd
				String newTaskID = targetTask.getReportFileName();
				// "sales.ozr" becomes "sales".
				if (newTaskID.endsWith(".ozr")) {
					newTaskID = newTaskID.substring(0, newTaskID.length() - 4);
				}

				// Property Reader
				StringBuffer tempBuffer = new StringBuffer();
				tempBuffer.append(joinTokens(((ScheduledTask) targetTask).propertyText, "\n", "^OZSEP^"));
				tempBuffer.append("reportName = ");

				if (targetTask.getCategoryName().endsWith("/")) {
					tempBuffer.append(targetTask.getCategoryName());
				} else {
					tempBuffer.append(targetTask.getCategoryName());
					tempBuffer.append("/");
				}
				tempBuffer.append(targetTask.getReportFileName());
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("connection.usescheduleddata = ");
				tempBuffer.append(targetTask.getUseScheduledData());
				tempBuffer.append("^OZSEP^");

				if (oldTrace) {
					tempBuffer.append("applet.mode = preview");
					tempBuffer.append("^OZSEP^");
				} else {
					tempBuffer.append("applet.mode = export");
					tempBuffer.append("^OZSEP^");
				}

				tempBuffer.append("applet.useprogressbar = false");
				tempBuffer.append("^OZSEP^");
				tempBuffer.append("applet.allowmultiframe = true");
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("export.mode = silent");
				tempBuffer.append("^OZSEP^");

				oz.util.SortProperties props = prop;
				props = adjustDmType(props);

				// Only "concurrent" passes as fetch type, else "batch"; server type is "file" or
				// "memory"; client type is "file", "normal" or "memory". After adjustDmType a
				// concurrent fetch with "normal" already reads "memory".
				tempBuffer.append("connection.fetchtype = ");
				String fetchType = findPropertyBySuffix(props, ".fetchtype");
				if (fetchType.equalsIgnoreCase("concurrent")) {
					tempBuffer.append(fetchType);
				} else {
					tempBuffer.append("batch");
				}
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("connection.serverdmtype = ");
				String serverDMType = findPropertyBySuffix(props, ".serverdmtype");
				if (serverDMType.equalsIgnoreCase("file")) {
					tempBuffer.append(serverDMType);
				} else {
					tempBuffer.append("memory");
				}
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("connection.clientdmtype = ");
				String clientDMType = findPropertyBySuffix(props, ".clientdmtype");
				if (clientDMType.equalsIgnoreCase("file") || clientDMType.equalsIgnoreCase("normal")) {
					tempBuffer.append(clientDMType);
				} else {
					tempBuffer.append("memory");
				}
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("export.confirmsave = false");
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("viewer.errorcommand = true");
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("information.debug = debug");
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("applet.showerrormessage=false");
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("export.format =pdf");
				tempBuffer.append("^OZSEP^");

				// name 항목
				tempBuffer.append(pdfItem.name.trim());
				tempBuffer.append(".path=");
				tempBuffer.append(pdfItem.destDir.getAbsolutePath());
				tempBuffer.append("^OZSEP^");

				tempBuffer.append(pdfItem.name.trim());
				tempBuffer.append(".filename=");
				tempBuffer.append(pdfItem.fileName);
				tempBuffer.append("^OZSEP^");

				tempBuffer.append("repository_agent.try_license_check=true");
				tempBuffer.append("^OZSEP^");

				// The pdf item's option lines are appended as separate entries.
				tempBuffer.append(joinTokens(pdfItem.options.toString(), "\n", "^OZSEP^"));

				String procId = targetTask.exportMap.getProperty("global.processorid", "");
				if (StringUtil.isEmpty(procId)) {
					tempBuffer.append("global.processorid=" + targetTask.taskId);
				} else {
					tempBuffer.append("global.processorid=" + procId);
				}
				tempBuffer.append("^OZSEP^");
				// temporary root path for the svg viewer resources
				tempBuffer.append("html5svgviewer.rootpath=" + getViewerRootPath(targetTask.taskId));
				tempBuffer.append("^OZSEP^");
				tempBuffer.append(buildParameters(targetTask, newTaskID, params));

				// "pdf" plus the current milliseconds plus a trailing dot, so getParamFileName
				// cuts at that dot and each call gets its own file: "pdf123." gives
				// "pdf123.param".
				String paramFileName = getParamFileName(pdfItem.format + System.currentTimeMillis() + ".");

				OutputStreamWriter os = null;
				viewerParam = tempBuffer.toString();
				try {
					os = new OutputStreamWriter(new FileOutputStream(paramFileName), "UTF-8");
					os.write(65279);
					os.write(viewerParam);
					os.flush();
				} catch (Exception e) {
					exportLog.error(e.getMessage());
					throw new OZCPException("Param file write error : " + e.getMessage());
				} finally {
					try {
						os.close();
					} catch (Exception e2) {
					}
				}

				// Fixed before the run so the later checks use the same mode.
				boolean applet = isByteArrayMode();
				// Execute Viewer
				boolean rt = false;
				rt = runViewer(targetTask.taskId + targetTask.getCategoryName() + "/"
						+ targetTask.getReportFileName(), paramFileName);

				// isPdfExported runs the hooks and moves the PDF, so a PDF found good is not checked again
				boolean exported = false;
				// isPdfExported calls the hooks and moves the file, so once it reports success the
				// loop stops and the later check is skipped.
				for (int i = 0; i < targetTask.retryCount; i++) {
					if (timedOut) {
						exportLog.debug("Viewer Make PDF time out. Retry count " + (i + 1));
						runViewer(targetTask.taskId + targetTask.getCategoryName() + "/"
								+ targetTask.getReportFileName(), paramFileName);
					} else {
						if (isPdfExported(targetTask, pdfItem.destDir.getAbsolutePath(),
								pdfItem.fileName)) {
							exported = true;
							break;
						} else {
							exportLog.debug("Viewer Make PDF error. Retry count " + (i + 1));
							runViewer(targetTask.taskId + targetTask.getCategoryName() + "/"
									+ targetTask.getReportFileName(), paramFileName);
						}
					}
				}

				boolean hasError = false;
				// If the loop did not confirm success the file is checked once more here, which
				// also calls the hooks and moves it on success.
				rt = exported || isPdfExported(targetTask, pdfItem.destDir.getAbsolutePath(), pdfItem.fileName);
				// Timeout
				if (!rt) {
					// A timeout with no task timeout or retry always gets one more run here,
					// without the global retry setting that the export path consults.
					if (timedOut && targetTask.viewerTimeout == 0 && targetTask.retryCount == 0) {
						exportLog.debug("Viewer Make PDF export time out. Retry export");
						runViewer(targetTask.taskId + targetTask.getCategoryName() + "/"
								+ targetTask.getReportFileName(), paramFileName);
						hasError = true;
					} else {
						String errorMsg = null;
						if (applet) {
							errorMsg = (String) byteArrays.get("errorMsg");
						} else {
							errorMsg = viewerOutput.toString();
						}
						// An error marker, or a task timeout or retry count that has already been
						// used, fails at once; otherwise one more run is made.
						if (errorMsg.indexOf("oz app error") >= 0 || this.task.viewerTimeout != 0
								|| this.task.retryCount != 0) {
							throw new OZCPException("[" + pdfItem.fileName + "] is not exported properly :" + errorMsg);
						}

						exportLog.debug("Retry make pdf export.");
						runViewer(targetTask.taskId + targetTask.getCategoryName() + "/"
								+ targetTask.getReportFileName(), paramFileName);
						hasError = true;
					}

				}

				// Checks again after the extra run.
				if (hasError) {
					rt = isPdfExported(targetTask, pdfItem.destDir.getAbsolutePath(), pdfItem.fileName);
				}

				// The parameter file is deleted only after success outside byte array mode; in
				// byte array mode the result is false even when the PDF bytes were found.
				if (rt && !applet) {
					try {
						File tempFile = new File(paramFileName);
						tempFile.delete();
					} catch (Exception e) {
						exportLog.error("Make PDF temp param file is not deleted...");
					}
					success = true;
				} else {
					success = false;
				}
				return success;
			} catch (OZCPException ocpe) {
				// Each cause becomes a SchedulerException with its own numeric code; the message
				// text comes from the cause.
				errorMsg = "during get OZ Data info from server" + ocpe.getMessage();
				exportLog.error(errorMsg, ocpe);
				throw new SchedulerException(20603002, ocpe.getMessage());
			} catch (OZSchedulerUDEException e) {
				errorMsg = "during UDE use OZPDFManager" + e.getMessage();
				exportLog.error(errorMsg, e);
				throw new SchedulerException(20401001, e.getMessage());
			} catch (Exception e) {
				errorMsg = "during use OZPDFManager" + e.getMessage();
				exportLog.error(errorMsg, e);
				throw new SchedulerException(20401001, e.getMessage());
			}
		} catch (SchedulerException se) {
			// Failure hooks run before the exception leaves the method.
			notifyFailure(se);
			throw se;
		} finally {
			if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5
					|| LogConfigurator.flags == 6 || LogConfigurator.flags == 7) {
				monitorLog.info(buildMonitorLine(taskKey, "END", getConcurrentCount(), getWaitQueueCount()));
			}
			markType = "END";
			executeTime = System.currentTimeMillis() - startTime;
			successFlag = success + "";
			PropertiesManager.setTraceUDL(this);
		}
	}

	private String buildParameters(PdfTask newTask, String fileName, Parameter[] params) throws OZCPException {

		// Parameters named "[FORM].x" become connection arguments, 7 being the length of that
		// prefix: "[FORM].region"="east" gives "connection.args1=region=east", followed by
		// connection.pcount.
		StringBuffer tempBuffer = new StringBuffer();
		int cnt = 0;
		for (int i = 0; i < params.length; i++) {
			if (!params[i].name.startsWith("[FORM]."))
				continue;

			cnt++;
			tempBuffer.append("connection.args" + cnt + "=" + params[i].name.substring(7) + "=" + params[i].value
					+ "^OZSEP^");
		}
		tempBuffer.append("connection.pcount=" + cnt + "^OZSEP^");

		int cnt2 = 0;
		// The ODI list comes from the task's server connection for its report and category.
		ODIInfo[] odiList = newTask.getServerConnection(false)
				.getODIList(newTask.getReportFileName(), newTask.getCategoryName());
		for (int i = 0; i < odiList.length; i++) {
			cnt2 = 0;
			for (int idx2 = 0; idx2 < params.length; idx2++) {
				// Parameters starting with an ODI name and a dot become that ODI's arguments:
				// "sales.id"="7" gives "odi.sales.args1=id=7" and "odi.sales.pcount=1".
				if (params[idx2].name.startsWith(odiList[i].name + ".")) {
					cnt2++;
					tempBuffer.append("odi." + odiList[i].name + ".args" + cnt2 + "="
							+ params[idx2].name.substring(odiList[i].name.length() + 1)
							+ "="
							+ params[idx2].value
							+ "^OZSEP^");
				}
			}
			tempBuffer.append("odi." + odiList[i].name + ".pcount=" + cnt2 + "^OZSEP^");
		}

		// All ODI names are listed comma-separated, for example "odi.odinames=sales,stock".
		if (odiList.length > 0) {
			tempBuffer.append("odi.odinames=" + odiList[0].name);
			for (int i = 1; i < odiList.length; i++) {
				tempBuffer.append("," + odiList[i].name);
			}
			tempBuffer.append("^OZSEP^");
		}

		return tempBuffer.toString();
	}

	private boolean isPdfExported(PdfTask newTask, String savePath, String saveName) throws Exception {

		// Looks for the PDF in the byte map or the temp folder; when found it normalizes the map,
		// calls the hooks without using their return values, drops the map and, in file mode,
		// moves the file to "<repository>/pdf".
		File srcFile = null;
		File desFileDir = null;
		File desFile = null;

		if (isByteArrayMode()) {
			String path = PathUtil.normalize(savePath);
			String fName = PathUtil.normalize(saveName);

			// The key is tried with '/' separators first and then with '\'.
			String key = StringUtil.replaceAll(path + File.separator + fName, "\\", "/");
			boolean exists = byteArrays.containsKey(key);
			if (!exists) {
				String newkey = StringUtil.replaceAll(key, "/", "\\");
				exists = byteArrays.containsKey(newkey);
			}
			if (!exists) {
				exportLog.debug("[" + key + "] is not exported properly");
				return false;
			}

		} else {
			String tempPath = PathUtil.normalize(savePath);
			String tempName = PathUtil.normalize(saveName);

			// PDF 파일이 위치할 곳
			String desDir = PropertiesManager.getRepositoryRootDir();

			srcFile = new File(tempPath, tempName);
			desFileDir = new File(PathUtil.normalize(desDir + "/pdf/"));
			desFile = new File(desFileDir, tempName);

			// A timed-out run may leave a partial file, which is deleted and reported as not
			// exported.
			if (timedOut) {
				if (srcFile.exists()) {
					srcFile.delete();
				}
				return false;
			} else if (!srcFile.exists()) {
				exportLog.debug("[" + srcFile.getAbsoluteFile() + "] is not exported properly");
				return false;
			}

		}

		// 파일 생성 후처리
		if (isByteArrayMode()) {
			// Same clean-up as executeExport: the error entry and marker files are dropped and the
			// rest re-keyed by bare name.
			if (byteArrays != null) {
				byteArrays.remove("errorMsg");
				Enumeration enums = byteArrays.keys();
				while (enums.hasMoreElements()) {
					String key = (String) enums.nextElement();
					if (key.endsWith("dont.touch.this.file")) {
						byteArrays.remove(key);
					} else {
						byte[] bytes = (byte[]) byteArrays.get(key);
						byteArrays.remove(key);
						key = key.substring(Math.max(key.lastIndexOf("\\"), key.lastIndexOf("/")) + 1);
						byteArrays.put(key, bytes);
					}
				}
			} else {
				byteArrays = new Hashtable();
			}
		}

		// makePdf set this.task to the same PdfTask, so checking newTask and calling through task
		// refer to one hook.
		if (newTask.userDefinedExecute != null) {
			// UDE
			if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
				task.exportMap.put("logTrace", viewerOutput.toString());
				((OZSchedulerUserDefinedPostTaskExecuteEx) task.userDefinedExecute).postTaskExecuteSuccess(
						task.userDefinedParam, task.exportMap, this, ((OZCategory) exportLog).getCategory());

			} else if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecute) {
				((OZSchedulerUserDefinedPostTaskExecute) task.userDefinedExecute).postTaskExecute(
						task.userDefinedParam, task.exportMap, this, ((OZCategory) exportLog).getCategory());

			} else {
				task.exportMap.put("logTrace", viewerOutput.toString());
				((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.userDefinedExecute).postTaskExecuteSuccess(
						task.userDefinedParam, task.exportMap, this, exportLog);
			}
		}

		// The map is dropped after the hooks, so the PDF bytes are gone once this returns.
		if (byteArrays != null) {
			byteArrays.clear();
		}
		byteArrays = null;

		exportLog.info("Making Export files was successful.");
		// Rename

		if (!isByteArrayMode()) {
			// Creates the repository pdf folder if needed, replaces any file of the same name,
			// then renames with a copy fallback.
			desFileDir.mkdirs();

			boolean result = true;
			if (desFile.exists()) {
				if (!desFile.delete()) {
					result = false;
				}
			}
			// fall back to copying when rename fails, as moveToRepository does
			if (!srcFile.renameTo(desFile) && !FileCopyUtil.copy(srcFile, desFile)) {
				result = false;
			}

			// Result
			if (!result) {
				exportLog.error("Fail to replace [" + desFile.getName()
						+ "] file to Scheduler Repository. please check permission to file");
				return false;
			} else {
				exportLog.info(desFile.getName() + " is replaced to Scheduler Repository");
			}
		}

		return true;
	}

	private String joinTokens(String target, String p1, String p2) {
		// Every character of p1 is a delimiter and empty tokens are skipped, and each token gets
		// p2 after it: "a\n\nb" becomes "a^OZSEP^b^OZSEP^".
		StringBuffer rt = new StringBuffer();
		StringTokenizer st = new StringTokenizer(target, p1);
		String res = null;

		while (st.hasMoreTokens()) {
			rt.append(st.nextToken());
			rt.append(p2);
		}

		return rt.toString();
	}

	private String buildMonitorLine(String eTime, String exeType, int bt, int bt2) {
		// Produces lines such as "EXE\t | 120.0MB\t | 512.0MB\t | 3\t | 0\t | <id>\t": heap used
		// and total in whole MB, then the two limiter counts and the id.
		StringBuffer sb = new StringBuffer();

		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long usedMemory = (totalMemory - freeMemory) / 1024L / 1024L;
		totalMemory = totalMemory / 1024L / 1024L;

		sb.append(exeType);
		sb.append("\t | ");
		sb.append((float) usedMemory);
		sb.append("MB\t | ");
		sb.append((float) totalMemory);
		sb.append("MB\t | ");
		sb.append(bt);
		sb.append("\t | ");
		sb.append(bt2);
		sb.append("\t | ");
		sb.append(eTime);
		sb.append("\t");

		return sb.toString();
	}

	/**
	 * 출력할 파일이 존재하는지 확인한다. 출력할 파일이 없으면 에러가 발생한 것이다.
	 * 
	 * @param item
	 * @return
	 */
	private boolean hasExportedFile(ExportItem item) {
		// First tries names accepted by SuffixFilenameFilter for the format in the temp folder,
		// then searches subfolders for any name ending in the format.
		boolean rt = false;
		String[] names = item.tempDir.list(new SuffixFilenameFilter(item.format));
		if (names == null) {
			rt = false;
		} else if (names.length > 0) {
			rt = true;
		} else {
			rt = false;
		}

		// also search the subdirectories
		if (!rt) {
			rt = containsExportedFile(item.tempDir.listFiles(), item);
		}

		return rt;
	}

	/**
	 * 디렉토리리스트를 비교
	 * 
	 * @param item
	 * @return
	 */
	private boolean containsExportedFile(File[] files, ExportItem item) {
		// Depth-first; stops at the first file whose name ends with the format in any case, so
		// "out/p1.PDF" matches "pdf".
		boolean rt = false;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				rt = containsExportedFile(files[i].listFiles(), item);
				if (rt)
					break;
			} else {
				if (files[i].getName().toLowerCase().endsWith(item.format.toLowerCase())) {
					rt = true;
					break;
				}
			}
		}
		return rt;
	}

	/**
	 * Checks whether a byte array entry contains the base file name of the item.
	 * 
	 * @param item
	 * @return
	 */
	private boolean hasByteArrayEntry(ExportItem item) {
		// The base name is the file name up to its last '.', so "a.pdf" gives "a" and a name
		// without a dot fails. Each key is cut at its last separator, keeping the separator, so
		// "/tmp/pdf_T1/a_1.pdf" gives "/a_1.pdf", where "a" is found at position 1 and counts; a
		// match at position 0 does not.
		boolean rt = false;
		String baseFileName = item.fileName.substring(0, item.fileName.lastIndexOf("."));
		Enumeration entryEnums = this.byteArrays.keys();
		while (entryEnums.hasMoreElements()) {
			String entryName = (String) entryEnums.nextElement();
			if (entryName.lastIndexOf(File.separator) > 0) {
				entryName = entryName.substring(entryName.lastIndexOf(File.separator));
			}
			if (entryName.indexOf(baseFileName) > 0) {
				rt = true;
				break;
			}
		}
		return rt;
	}

	private void removeParamFile(boolean newFile, ScheduledTask task) {
		// delete the temporary parameter file
		if (PropertiesManager.isRemoveParamFile() < 2) {
			if (newFile || PropertiesManager.isRemoveParamFile() == 1) {
				File paramFile = new File(getParamFileName(task.taskId));
				if (paramFile.exists()) {
					if (paramFile.delete()) {
						exportLog.debug("Remove parameter file :" + paramFile.getAbsolutePath());
					} else {
						exportLog.debug("Fail to remove parameter file :" + paramFile.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Returns the form paths (category/file) of the task.
	 */
	public String[] getReportFiles() {
		String[] rt = null;

		// Categories and file names are split on ';' and paired by position, the count being the
		// shorter list: "A;B" with "x.ozr;y.ozr" gives "A/x.ozr" and "B/y.ozr"; a null category
		// gives null.
		String[] formName = task.getCategoryName() == null ? null : StringUtil.splitToStrings(task.getCategoryName(), ";");
		String[] formFileName = task.getReportFileName() == null ? null : StringUtil.splitToStrings(task.getReportFileName(), ";");

		if (formName != null) {
			rt = new String[Math.min(formName.length, formFileName.length)];
			for (int i = 0; i < rt.length; i++) {
				rt[i] = PathUtil.normalize(formName[i] + "/" + formFileName[i]);
			}
		}

		return rt;
	}

	/**
	 * Return Scheduling Type.
	 * 
	 * @return SchedulingType
	 */
	public String getSchedulingType() {
		return this.task.getSchedulingType();
	}

	/**
	 * Return Export Folder.
	 */
	public String[] getExportFolder() {
		// Outside PDF mode these are the items' temp folders; hooks run before removeTempDirs, so
		// they exist while a hook reads them.
		if (this.pdfMode) {
			return new String[] { exportFolder };
		}
		String[] rt = null;

		if (this.exportItems != null) {
			rt = new String[this.exportItems.size()];
			for (int i = 0; i < this.exportItems.size(); i++) {
				ExportItem item = (ExportItem) this.exportItems.elementAt(i);
				rt[i] = item.tempDir.getAbsolutePath();
			}
		} else {
			rt = new String[0];
		}

		return rt;
	}

	public String getViewerParamString() {
		return viewerParam;
	}

	public int getConcurrentCount() {
		// Tasks currently holding a slot in the shared memory limiter.
		return PeriodicCheckThread.memoryLimiter.getConcurrentCount();
	}

	public long getFreeMemory() {
		// Free heap in bytes.
		long totalMemory = Runtime.getRuntime().freeMemory();
		return totalMemory;
	}

	public String getMarkType() {
		return this.markType;
	}

	public long getServiceTime() {
		// The current clock time, not a duration.
		return System.currentTimeMillis();
	}

	public String getTaskID() {
		return task.taskId;
	}

	public long getTotalMemory() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		return totalMemory;
	}

	public int getWaitQueueCount() {
		// Tasks waiting for a memory limiter slot.
		return PeriodicCheckThread.memoryLimiter.getWaitQueueCount();
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @return Returns the executeTime.
	 */
	public long getExecuteTime() {
		// Milliseconds, set in the finally block of each public run.
		return executeTime;
	}

	/**
	 * @return Returns the exported file paths.
	 */
	public String[] getExportedFileName() {
		// Returns a copy of the moved paths, or null when nothing was moved.
		String[] fileNames = null;
		if (this.exportedFileNames != null && this.exportedFileNames.size() > 0) {
			fileNames = new String[this.exportedFileNames.size()];
			this.exportedFileNames.copyInto(fileNames);
		}
		return fileNames;
	}

	/**
	 * @return Returns the isSuccessful.
	 */
	public String isSuccessfulString() {
		return successFlag;
	}

	/**
	 * @return Returns the pageCopy.
	 */
	public int getPageCopy() {
		return pageCopy;
	}

	/**
	 * @return Returns the pageCount.
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * @return Returns the pageRange.
	 */
	public String getPageRange() {
		return pageRange;
	}

	/**
	 * @return Returns the printerDriverName.
	 */
	public String getPrinterDriverName() {
		return printerDriverName;
	}

	/**
	 * @return Returns the printerName.
	 */
	public String getPrinterName() {
		return printerName;
	}

	public Hashtable getByteArray() {

		// Same choice as directExportToByteArray: the in-memory map in byte array mode, else the
		// repository files read back.
		if (isByteArrayMode()) {
			return byteArrays;
		} else {
			return readExportedFiles();
		}
	}

	private void notifyFailure(SchedulerException exception) {
		// Hooks get the mail text under "errorMsgForMail"; a hook exception is only logged, so the
		// original failure still reaches the caller.
		if (task.userDefinedExecute != null) {
			try {
				if (task.userDefinedExecute instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
					task.exportMap.put("errorMsgForMail", buildMailMessage(exception.getMessage()));

					((OZSchedulerUserDefinedPostTaskExecuteEx) task.userDefinedExecute).postTaskExecuteFail(
							task.userDefinedParam, task.exportMap, this, ((OZCategory) exportLog).getCategory());

				} else {
					task.exportMap.put("errorMsgForMail", buildMailMessage(exception.getMessage()));

					((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.userDefinedExecute).postTaskExecuteFail(
							task.userDefinedParam, task.exportMap, this, exportLog);
				}
			} catch (OZSchedulerUDEException ex) {
				exportLog.error(ex.getMessage(), ex);
			}

		}
	}

	public oz.util.SortProperties getExportMap() {
		return task.exportMap;
	}

	public String getSVGType() {
		return "";
	}

}
