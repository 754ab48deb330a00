/*
 * Runs a report viewer to produce SVG, HTML/MHT and PDF output under a repository directory,
 * either as a scheduled job dispatched by run() or as a direct page request. Each entry point
 * builds a list of key=value settings, each ending in the ^OZSEP^ separator, and writes it as a
 * UTF-8 param file with a byte order mark. It then launches the viewer on that file through
 * runViewerProcess and judges success by the marker and output files left in the output directory.
 * Fields carry state between the prepare step, the viewer run and the status getters: outputDir,
 * exportSubdir, the accumulated viewer output, the timedOut flag, errorMsg, successFlag and
 * markType. Launches are bounded by the shared MemoryLimiter, and each external viewer process is
 * watched by a ProcessWatchdog thread that kills it once the configured timeout passes.
 */
package oz.scheduler.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.scheduler.MemoryLimiter;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.LogConfigurator;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.run.PeriodicCheckThread;
import oz.scheduler.run.ReportRunThread;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.FallbackClassFactory;
import oz.util.FileCopyUtils;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.file.PathUtil;

/**
 * Being a Thread, the scheduled job types run through start() into run(), while getSvgPage,
 * getMhtPage and getPdfPage run on the caller's thread. The getters at the end read the fields
 * that these paths leave behind.
 */
public class SvgExportTask extends Thread implements OZExecuteTarget, OZEndTarget
{
    private static OZLog log = OZLogManager.getLogger("SVGExcute");
    /**
     * Gets one EXE line per viewer launch and one END line per finished request, each written only
     * when LogConfigurator.flags holds one of the values the checks list.
     */
    private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

    /**
     * Normalized viewer path stored by runViewerProcess and reused in END monitor lines; if a
     * request fails before any launch it is still null, and the line then starts with "null;".
     */
    private String basePath;

    /**
     * Collects the viewer's standard output; readLine drops line breaks, so lines run together. It
     * is never cleared, so the "oz app error" searches after a retry also see text from earlier
     * runs of this object.
     */
    private StringBuffer output = new StringBuffer();
    /**
     * Written after every viewer run, from the watchdog for external processes or from the join
     * for the thread path; the page methods read it to choose a retry and reset it to false before
     * retrying.
     */
    private boolean timedOut = false;
    private String jobName;
    private String exportSubdir;
    /**
     * Directory that receives param.oz and the viewer's output. Several callers append file names
     * to it directly, so it is expected to end with a separator, as the results of getExportPath
     * and getRootPath do.
     */
    private String outputDir;
    /**
     * Picks the branch in run(): 1 new frame, 2 request export, 5 request print, 6 scheduler
     * print, 7 scheduler export. Any other value, including 0 from the no-argument constructor,
     * runs no branch, but the finally bookkeeping still happens.
     */
    private int requestType;
    /**
     * Raw parameter string for types 2 and 5, parsed by PropertyStringParser.parseMap into
     * docindex and a name/value list.
     */
    private String requestParams;
    /**
     * Label set in run() and used in monitor lines. It stays null for the direct page methods
     * unless a caller assigns it, because runViewerProcess reads it for the EXE line.
     */
    public String svgType;

    private SortProperties requestProps;
    /**
     * Export settings copied into the param file for types 1, 6 and 7; the prepare steps add
     * connection and child keys to this map in place, so they remain visible through getExportMap
     * afterwards.
     */
    public SortProperties exportMap;
    /**
     * When not empty, every request and page param file gets an extra global.processorid entry
     * with this value.
     */
    public String processorId;

    /**
     * Read only when error.mark exists after a new-frame run; its text is appended to errorMsg.
     */
    static String errorFileName = "error.json";

    /**
     * Existence after a new-frame run means failure; this class also writes it itself with a
     * timeout message when the viewer run timed out.
     */
    static String initErrorMarkName = "error.mark";

    /**
     * A new-frame run counts as successful only when this file exists in outputDir after the
     * viewer finishes.
     */
    static String frameEndMarkName = "frame_end.mark";

    private long executeTime = 0L;
    private Vector exportedFiles = null;
    /**
     * Empty until a run finishes, then "true" or "false", the string form of the boolean each run
     * method tracks.
     */
    private String successFlag = "";
    private String errorMsg = "";//1개라도 에러가 발생되면 에러메시지가 설정됨.
    /**
     * Holds the text of the last param file written, returned by getViewerParamString.
     */
    private String viewerParamString = "";//.oz

    public String taskId;
    private String markType = ""; //작업중: EXE 작업 끝: END

    /**
     * Leaves every field at its default. The direct page methods take their paths as arguments, so
     * they work from this state; run() does nothing useful from it, because requestType 0 matches
     * no case.
     */
    public SvgExportTask()
    {
    }

    /**
     * Fills the fields the scheduled types need: requestProps for type 1 and exportMap for types
     * 1, 6 and 7.
     */
    public SvgExportTask(SortProperties inRequestProps, SortProperties inExportMap, String inJobName, int inRequestType)
    {
        this.requestProps = inRequestProps;
        this.exportMap = inExportMap;
        this.jobName = inJobName;
        this.requestType = inRequestType;
    }

    /**
     * Index 0 is the output directory and index 1 the subdirectory name; types 2 and 5 use these
     * with the raw parameter string, and run() passes both back to them as a fresh array.
     */
    public SvgExportTask(String inJobName, String[] _outputDirAndSubDir, String _requestParams, int inRequestType)
    {
        this.jobName = inJobName;
        this.requestType = inRequestType;
        this.outputDir = _outputDirAndSubDir[0];
        this.exportSubdir = _outputDirAndSubDir[1];
        this.requestParams = _requestParams;
    }

    public void run()
    {
        // The start time here measures the whole dispatch; each run method also measures its own
        // time, and the finally below overwrites executeTime with this longer figure.
        long startTime = System.currentTimeMillis();
        try
        {
            switch (this.requestType)
            {
            case 1:
            {
                svgType = "NewFrame";
                log.debug("SVGExcute Start NewFrame...");
                this.runNewFrame(this.jobName);
                break;
            }
            case 2:
            {
                svgType = "ReqeustExport";
                log.debug("SVGExcute Request export ...");
                // Types 2 and 5 need the constructor's directory pair, so run() rebuilds the array
                // from the fields saved earlier.
                this.runRequestExport(this.jobName, new String[] { this.outputDir, this.exportSubdir }, this.requestParams);
                break;
            }
            case 5:
            {
                svgType = "ReqeustPrint";
                log.debug("SVGExcute Request print ...");
                this.runRequestPrint(this.jobName, new String[] { this.outputDir, this.exportSubdir }, this.requestParams);
                break;
            }
            case 6:
            {
                svgType = "ReqeustSchedulerPrint";
                log.debug("SVGExcute Request Scheduler print ...");
                this.runSchedulerPrint(this.jobName);
                break;
            }
            case 7:
            {
                svgType = "ReqeustSchedulerExport";
                log.debug("SVGExcute Request Scheduler Export ...");
                this.runSchedulerExport(this.jobName);
                break;
            }
            }
        }
        finally
        {
            // The END line is written here for every dispatch, whether it succeeded or not,
            // because it sits in finally; its path part joins basePath and svgType with ";".
            if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5 || LogConfigurator.flags == 6 || LogConfigurator.flags == 7){
                monitorLog.info(formatMonitorLine(basePath + ";" + svgType, "END", getConcurrentCount(), getWaitQueueCount()));
            }
            // markType and executeTime are set before setTraceUDL so the task handed over already
            // reports its finished state; the idle time is stamped last, after all work for this
            // request.
            this.markType = "END";
            this.executeTime = System.currentTimeMillis() - startTime;
            PropertiesManager.setTraceUDL(this);
            //Idle타임 설정
            PropertiesManager.setIdleTime(System.currentTimeMillis());
        }
    }

    /**
     * A null name returns without doing anything. Otherwise the directory is created if needed,
     * and an IOException is thrown only when it still does not exist after all the attempts.
     */
    private void ensureDirectory(String dirName) throws IOException
    {
        if (dirName == null)
        {
            return;
        }

        File file = null;
        // The Java literal "\\\\" is two backslashes; for a network share path those two
        // characters are kept out of PathUtil.normalize and put back in front of the normalized
        // remainder.
        if (dirName.substring(0, 2).equalsIgnoreCase("\\\\"))
        {
            // 공유자원 경우 처리.
            file = new File("\\\\" + PathUtil.normalize(dirName.substring(2)));
        }
        else
        {
            file = new File(PathUtil.normalize(dirName));
        }

        if (!file.exists())
        {
            // mkdirs returns false when another thread created the directory first, so each
            // attempt also accepts a directory that now exists; up to ten attempts are made before
            // the final check below.
            for (int i = 0; i < 10; i++)
            {
                if (file.mkdirs() || file.exists())
                {
                    break;
                }
            }
        }

        // One last mkdirs sits between the two existence checks, so the exception is thrown only
        // when this attempt also fails and the directory is still missing.
        if (!file.exists() && !file.mkdirs() && !file.exists())
        {
            throw new IOException(dirName + ": Can't make directory");
        }
    }

    /**
     * Settings shared by every param file. Each entry ends in the separator, so callers can append
     * their own entries right after the returned text.
     */
    private String commonParams()
    {
        StringBuffer params = new StringBuffer();
        params.append("viewer.mode=export");
        params.append("^OZSEP^");
        params.append("applet.mode=export");
        params.append("^OZSEP^");
        params.append("viewer.useprogressbar=false");
        params.append("^OZSEP^");
        params.append("applet.useprogressbar=false");
        params.append("^OZSEP^");
        params.append("applet.showerrormessage=false");
        params.append("^OZSEP^");
        params.append("viewer.showerrormessage=false");
        params.append("^OZSEP^");
        params.append("applet.allowmultiframe=true");
        params.append("^OZSEP^");
        params.append("viewer.allowmultiframe=true");
        params.append("^OZSEP^");
        params.append("export.mode=silent");
        params.append("^OZSEP^");
        params.append("export.confirmsave=false");
        params.append("^OZSEP^");
        params.append("information.debug=debug");
        params.append("^OZSEP^");
        params.append("viewer.errorcommand=true");
        params.append("^OZSEP^");
        params.append("repository_agent.try_license_count_check=true");
        params.append("^OZSEP^");
        return params.toString();
    }

    /**
     * Builds the first-export param file from the request properties, then the export map, then
     * the common settings, then the newframe command and root path, and runs the viewer. The
     * viewer reads the entries in this order.
     */
    private void prepareNewFrame(String jobName) throws IOException, OZCPException, Exception
    {
        // Type 1 matches no case in getExportPath, so outputDir becomes repository/job/ and
        // exportSubdir keeps its current value.
        this.outputDir = this.getExportPath(1, jobName);
        this.ensureDirectory(this.outputDir);

        StringBuffer params = new StringBuffer();
        // normalizeFetchType changes requestProps itself and returns the same object, so the
        // rewritten client data type values remain in the caller's properties.
        SortProperties fetchParams = this.normalizeFetchType(this.requestProps);
        Enumeration enumeration = fetchParams.propertyNames().elements();
        String rootElmName = "";
        String name = null;
        while (enumeration.hasMoreElements())
        {
            name = (String) enumeration.nextElement();
            if (!rootElmName.equals(""))
            {
                params.append(rootElmName + ".");
            }
            params.append(name + "=" + fetchParams.getProperty(name, ""));
            params.append("^OZSEP^");
        }

        // When a connection servlet is configured, it is set for the root report and for each
        // child numbered 1 to viewer.childcount; for example, a count of "2" adds
        // child1.connection.servlet and child2.connection.servlet.
        if (!StringUtil.isEmpty(PropertiesManager.getConnectionServlet()))
        {
            this.exportMap.put("connection.servlet", PropertiesManager.getConnectionServlet());
            int childCount = 0;
            String childCountStr = this.exportMap.getProperty("viewer.childcount", "0");
            try
            {
                // A missing count defaults to "0", and text that does not parse leaves childCount
                // at 0, so no child keys are added in either case.
                childCount = Integer.parseInt(childCountStr);
            }
            catch (NumberFormatException nfe)
            {
            }
            for (int x = 1; x <= childCount; x++)
            {
                this.exportMap.put("child" + x + ".connection.servlet", PropertiesManager.getConnectionServlet());
            }
        }

        // Export map entries go in after the request properties, including the connection keys
        // just added.
        Enumeration enum2 = this.exportMap.propertyNames().elements();

        while (enum2.hasMoreElements())
        {
            name = (String) enum2.nextElement();
            if (!rootElmName.equals(""))
            {

                params.append(rootElmName + ".");
            }
            if (name.endsWith("export.format"))
            {
                params.append(name + "=" + this.exportMap.getProperty(name, ""));
                params.append("^OZSEP^");
                continue;
            }
            params.append(name + "=" + this.exportMap.getProperty(name, ""));
            params.append("^OZSEP^");
        }

        params.append(this.commonParams());

        // The command and root path are appended last, after commonParams, so they follow every
        // copied setting in the file.
        params.append("html5svgviewer.command=newframe");
        params.append("^OZSEP^");
        params.append("html5svgviewer.rootpath=");
        params.append(this.getRootPath(jobName));
        params.append("^OZSEP^");

        // The param file sits in the job's directory under the repository; runNewFrame later
        // removes it through outputDir + "param.oz".
        String paramFile = this.outputDir + File.separator + "param.oz";
        this.writeParamFile(paramFile, params);
        this.runViewer(jobName, paramFile);
    }

    /**
     * Any failure is logged and rethrown as OZCPException, so a caller never starts the viewer
     * without its param file. viewerParamString is stored before the write, so it holds the text
     * even when writing fails.
     */
    private void writeParamFile(String fileName, StringBuffer params) throws OZCPException
    {
        this.viewerParamString = params.toString();
        OutputStreamWriter writer = null;
        try
        {
            writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            // 65279 is U+FEFF; written through the UTF-8 writer it becomes the three bytes EF BB
            // BF at the start of the file.
            writer.write(65279);//BOM
            writer.write(this.viewerParamString);
            writer.flush();
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            throw new OZCPException("Param file write error : " + e.getMessage());
        }
        finally
        {
            try{ writer.close();}catch (Exception ignore){}
        }
    }

    /**
     * Uses outputDir and exportSubdir from the second constructor and parses the raw string for
     * docindex and an optional list of extra settings. It writes the requestexport param file and
     * runs the viewer under the label job/exports/subdir.
     */
    private void prepareRequestExport(String jobName, String params) throws IOException, OZCPException, Exception
    {
        this.ensureDirectory(this.outputDir);

        HashMap fetchParams = PropertyStringParser.parseMap(params);
        StringBuffer buff = new StringBuffer();
        buff.append(this.commonParams());

        buff.append("html5svgviewer.command=requestexport");
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.rootpath=");
        buff.append(this.getRootPath(jobName));
        buff.append("^OZSEP^");

        buff.append("html5svgviewer.exportpath=");
        buff.append(this.outputDir);
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.docindex=");

        // A missing docindex is written as 0.
        buff.append(fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString());
        buff.append("^OZSEP^");

        // The list holds names and values in turn; for example ["a","1","b","2"] adds "a=1" and
        // "b=2". Lists with fewer than two items add nothing.
        ArrayList param = (JSONArray) fetchParams.get("param");
        if (param != null && param.size() >= 2)
        {
            for (int i = 0; i < param.size(); i = i + 2)
            {
                buff.append((String) param.get(i));
                buff.append("=");
                buff.append((String) param.get(i + 1));
                buff.append("^OZSEP^");
            }
        }
        if (!StringUtil.isEmpty(this.processorId))
        {
            buff.append("global.processorid=" + processorId);
            buff.append("^OZSEP^");
        }
        // No separator is inserted here, so outputDir must already end with one.
        String paramFile = this.outputDir + "param.oz";
        this.writeParamFile(paramFile, buff);
        this.runViewer(jobName + "/exports/" + this.exportSubdir, paramFile);
    }

    /**
     * Same steps as prepareRequestExport; only the command value requestprint differs.
     */
    private void prepareRequestPrint(String jobName, String params) throws IOException, OZCPException, Exception
    {
        this.ensureDirectory(this.outputDir);

        HashMap fetchParams = PropertyStringParser.parseMap(params);
        StringBuffer buff = new StringBuffer();
        buff.append(this.commonParams());

        buff.append("html5svgviewer.command=requestprint");
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.rootpath=");
        buff.append(this.getRootPath(jobName));
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.exportpath=");
        buff.append(this.outputDir);
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.docindex=");

        buff.append(fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString());
        buff.append("^OZSEP^");

        ArrayList param = (JSONArray) fetchParams.get("param");
        if (param != null && param.size() >= 2)
        {
            for (int i = 0; i < param.size(); i = i + 2)
            {
                buff.append((String) param.get(i));
                buff.append("=");
                buff.append((String) param.get(i + 1));
                buff.append("^OZSEP^");
            }
        }
        if (!StringUtil.isEmpty(this.processorId))
        {
            buff.append("global.processorid=" + processorId);
            buff.append("^OZSEP^");
        }

        String paramFile = this.outputDir + "param.oz";
        this.writeParamFile(paramFile, buff);
        this.runViewer(jobName + "/exports/" + this.exportSubdir, paramFile);
    }

    /**
     * Joins the repository path and job name, each followed by the platform separator; for
     * example, repository "/data/repo" and job "r1" give "/data/repo/r1/" on Unix.
     */
    public String getRootPath(String jobName)
    {
        StringBuffer buff = new StringBuffer();
        buff.append(PropertiesManager.getSVGViewerRepositoryPath());
        buff.append(File.separator);
        buff.append(jobName);
        buff.append(File.separator);
        return buff.toString();
    }

    /**
     * Gives repository/job/ and, for types 3, 6 and 7, adds exports/<subdir>/. Type 6 with job
     * "r1" and repository "/data/repo" yields "/data/repo/r1/exports/pdf/". Those three types also
     * overwrite exportSubdir as a side effect; other types leave it untouched.
     */
    public String getExportPath(int type, String jobName)
    {
        StringBuffer buff = new StringBuffer();
        buff.append(PropertiesManager.getSVGViewerRepositoryPath());
        buff.append(File.separator);
        buff.append(jobName);
        buff.append(File.separator);

        switch (type)
        {
        case 3:
            // Each call with type 3 takes a new subdirectory name from RequestToken.generate, so
            // two calls give two different directories.
            this.exportSubdir = RequestToken.generate();
            buff.append("exports");
            buff.append(File.separator);
            buff.append(this.exportSubdir);
            buff.append(File.separator);
            break;
        case 6:
            this.exportSubdir = "pdf";
            buff.append("exports");
            buff.append(File.separator);
            buff.append(this.exportSubdir);
            buff.append(File.separator);
            break;
        case 7:
            this.exportSubdir = "export";
            buff.append("exports");
            buff.append(File.separator);
            buff.append(this.exportSubdir);
            buff.append(File.separator);
            break;
        }
        return buff.toString();
    }

    /**
     * Builds a getpage param file that asks for one page as tmp.svg in outputDir; pagenum becomes
     * the page index, and three optional request keys map to svg settings. getSvgPage checks for
     * that exact file name afterwards.
     */
    private void prepareGetSvgPage(String jobName, String[] _outputDirAndSubDir, String params) throws IOException, OZCPException, Exception
    {
        // The directory pair comes from the caller and overwrites both fields, so getSvgPage and
        // the later status getters all see these paths.
        this.outputDir = _outputDirAndSubDir[0];
        this.exportSubdir = _outputDirAndSubDir[1];
        this.ensureDirectory(this.outputDir);

        HashMap fetchParams = PropertyStringParser.parseMap(params);
        StringBuffer buff = new StringBuffer();
        buff.append(this.commonParams());

        buff.append("export.format=svg");
        buff.append("^OZSEP^");
        buff.append("svg.filename=tmp.svg");
        buff.append("^OZSEP^");

        buff.append("html5svgviewer.command=getpage");
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.rootpath=");
        buff.append(this.getRootPath(jobName));
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.exportpath=");
        buff.append(this.outputDir);
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.docindex=");

        buff.append(fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString());
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.pageindex=");
        buff.append(fetchParams.get("pagenum") == null ? "0" : fetchParams.get("pagenum").toString());
        buff.append("^OZSEP^");
        // Each optional key is written only when present in the parsed map, so the viewer's own
        // defaults apply to the rest.
        if (fetchParams.get("savealternativetext") != null)
        {
            buff.append("svg.savealternativetext=");
            buff.append(fetchParams.get("savealternativetext").toString());
            buff.append("^OZSEP^");
        }
        if (fetchParams.get("framebylink") != null)
        {
            buff.append("svg.framebylink=");
            buff.append(fetchParams.get("framebylink").toString());
            buff.append("^OZSEP^");
        }
        if (fetchParams.get("imagedpi") != null)
        {
            buff.append("svg.convertedimagedpi=");
            buff.append(fetchParams.get("imagedpi").toString());
            buff.append("^OZSEP^");
        }
        if (!StringUtil.isEmpty(this.processorId))
        {
            buff.append("global.processorid=" + processorId);
            buff.append("^OZSEP^");
        }

        String paramFile = this.outputDir + "param.oz";
        this.writeParamFile(paramFile, buff);
        // The run label is job/svgs/<subdir>; runViewerProcess normalizes it and keeps it as
        // basePath for monitor lines.
        this.runViewer(jobName + "/svgs/" + _outputDirAndSubDir[1], paramFile);
    }

    /**
     * Takes an already parsed map and a fully built callback URL from getMhtPage, writes an MHT
     * getpage request that puts tmp.html and an images folder into the given directory, and runs
     * the viewer under job/html/<mhtFileName>.
     */
    private void prepareGetHtmlPage(String jobName, String _outputDir, String mhtFileName, HashMap fetchParams, String callBackUrl) throws IOException, OZCPException,
            Exception
    {
        this.outputDir = _outputDir;
        this.ensureDirectory(this.outputDir);

        StringBuffer buff = new StringBuffer();
        buff.append(this.commonParams());

        buff.append("export.format=html");
        buff.append("^OZSEP^");
        buff.append("html.filename=tmp.html");
        buff.append("^OZSEP^");
        // Images go to an images folder inside outputDir; this relies on outputDir ending with a
        // separator, which getMhtPage ensures.
        buff.append("html.imagepath=" + this.outputDir + "images");
        buff.append("^OZSEP^");

        buff.append("html5svgviewer.command=getpage");
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.getpage_format=mht");
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.rootpath=");
        buff.append(this.getRootPath(jobName));
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.exportpath=");
        buff.append(this.outputDir);
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.docindex=");

        buff.append(fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString());
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.pageindex=");
        buff.append(fetchParams.get("pagenum") == null ? "0" : fetchParams.get("pagenum").toString());
        buff.append("^OZSEP^");

        // The callback URL already carries the docindex, pagenum, status and filename query parts
        // that getMhtPage appended.
        buff.append("ie_image_url=");
        buff.append(callBackUrl);
        buff.append("^OZSEP^");

        if (fetchParams.get("imagedpi") != null)
        {
            buff.append("html.convertedimagedpi=");
            buff.append(fetchParams.get("imagedpi").toString());
            buff.append("^OZSEP^");
        }

        if (!StringUtil.isEmpty(this.processorId))
        {
            buff.append("global.processorid=" + processorId);
            buff.append("^OZSEP^");
        }

        String paramFile = this.outputDir + "param.oz";
        this.writeParamFile(paramFile, buff);
        this.runViewer(jobName + "/html/" + mhtFileName, paramFile);
    }

    /**
     * Builds a getpage request with pdf as the page format and tmp.pdf as the file name;
     * getPdfPage checks for that exact name afterwards.
     */
    private void prepareGetPdfPage(String jobName, String[] _outputDirAndSubDir, String params) throws IOException, OZCPException, Exception
    {
        this.outputDir = _outputDirAndSubDir[0];
        this.exportSubdir = _outputDirAndSubDir[1];
        this.ensureDirectory(this.outputDir);

        HashMap fetchParams = PropertyStringParser.parseMap(params);
        StringBuffer buff = new StringBuffer();
        buff.append(this.commonParams());

        buff.append("export.format=svg");
        buff.append("^OZSEP^");
        buff.append("pdf.filename=tmp.pdf");
        buff.append("^OZSEP^");

        buff.append("html5svgviewer.command=getpage");
        buff.append("^OZSEP^");

        buff.append("html5svgviewer.getpage_format=pdf");
        buff.append("^OZSEP^");

        buff.append("html5svgviewer.rootpath=");
        buff.append(this.getRootPath(jobName));
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.exportpath=");
        buff.append(this.outputDir);
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.docindex=");

        buff.append(fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString());
        buff.append("^OZSEP^");
        buff.append("html5svgviewer.pageindex=");
        buff.append(fetchParams.get("pagenum") == null ? "0" : fetchParams.get("pagenum").toString());
        buff.append("^OZSEP^");

        if (fetchParams.get("imagedpi") != null)
        {
            buff.append("pdf.convertedimagedpi=");
            buff.append(fetchParams.get("imagedpi").toString());
            buff.append("^OZSEP^");
        }

        if (!StringUtil.isEmpty(this.processorId))
        {
            buff.append("global.processorid=" + processorId);
            buff.append("^OZSEP^");
        }

        String paramFile = this.outputDir + "param.oz";
        this.writeParamFile(paramFile, buff);
        this.runViewer(jobName + "/pdfs/" + _outputDirAndSubDir[1], paramFile);
    }

    /**
     * Writes the text as UTF-8 bytes and ignores every failure, including a directory that does
     * not exist; the run methods use it only to leave an error.mark with the timeout message.
     */
    public void writeTextFile(String fileName, String value)
    {
        BufferedOutputStream bs = null;
        try
        {
            bs = new BufferedOutputStream(new FileOutputStream(fileName));
            bs.write(value.getBytes("UTF-8"));
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            if (bs != null)
            {
                try
                {
                    bs.flush();
                    bs.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

    /**
     *create new frame(first export)
     */
    public void runNewFrame(String jobName)
    {
        long fetchTime;
        long start = System.currentTimeMillis();
        boolean fileExists = false;
        try
        {
            // This check sits outside the inner try, so when the viewer type is NONE it goes
            // straight to the outer catch; removeParamFile is then skipped, and no param file
            // exists yet anyway.
            this.checkViewerType();

            try
            {
                this.prepareNewFrame(jobName);

                //export mark file assay
                File errorMark = new File(outputDir, initErrorMarkName);
                File frame_end_mark = new File(outputDir, frameEndMarkName);

                // A timed-out run only writes error.mark here; the frame_end.mark check below then
                // usually fails it. Without a timeout, an existing error.mark fails the run with
                // the contents of error.json.
                if (this.timedOut)
                {
                    this.writeTextFile(outputDir + initErrorMarkName, "Viewer time out process in scheduler.");
                }
                else if (errorMark.exists())
                {
                    String jsonError = readTextFile(outputDir + errorFileName);
                    this.errorMsg = "[ opz ] is not exported properly :" + jsonError;
                    throw new OZCPException(this.errorMsg);
                }

                // Applies after either branch above: a timed-out run with no frame_end.mark ends
                // with "frame_end.mark not found.", and an error.mark written here stays on disk.
                if (!frame_end_mark.exists())
                {
                    this.errorMsg = "frame_end.mark not found.";
                    throw new OZCPException(this.errorMsg);
                }

                fileExists = true;
                log.info("Making opz Export files was successful.");
            }
            catch (Exception e)
            {
                // Every failure in the block, including the OZCPExceptions above, is wrapped with
                // the prefix "Fail to create export file.", so errorMsg reads like "Fail to create
                // export file.frame_end.mark not found.".
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            finally
            {
                // Runs on success and on failure; fileExists and the configured removal mode
                // decide whether the file is deleted.
                this.removeParamFile(fileExists, outputDir + "param.oz");
            }

            fetchTime = System.currentTimeMillis();
        }
        catch (Throwable _e1)
        {
            // A SchedulerException is logged with the exception it wraps; the method returns
            // normally, and callers learn the outcome only through successFlag and errorMsg.
            if (_e1 instanceof SchedulerException)
            {
                log.error(_e1.getMessage(), ((SchedulerException) _e1).getOriginEx());
            }
            else
            {
                log.error(_e1.getMessage(), _e1);
            }
            return;
        }
        finally
        {
            // Runs after the return above too, so a failed run still ends with successFlag
            // "false", markType END and a measured executeTime.
            this.successFlag = fileExists + "";
            this.markType = "END";
            this.executeTime = System.currentTimeMillis() - start;
        }
    }

    /**
     * Request Export(Print) to svg files
     */
    public void runRequestExport(String jobName, String[] _outputDirAndSubDir, String parameter)
    {
        long fetchTime;
        long start = System.currentTimeMillis();
        boolean fileExists = false;
        try
        {
            // Success here means the viewer left at least one file that ExportFileFilter accepts
            // in the given output directory, unless the run timed out.
            this.checkViewerType();

            try
            {
                this.prepareRequestExport(jobName, parameter);

                // On timeout only the error mark is written and the file listing below is skipped.
                if (this.timedOut)
                {
                    this.writeTextFile(outputDir + initErrorMarkName, "Viewer time out process in scheduler.");
                }
                else
                {
                    // listFiles returns null when the directory is missing or cannot be read, and
                    // that case is handled like an empty result. The failure message carries the
                    // viewer's collected output.
                    File fs[] = new File(_outputDirAndSubDir[0]).listFiles(new ExportFileFilter());

                    if (fs == null || fs.length == 0)
                    {
                        String errorMessage = this.output.toString();
                        this.errorMsg = "[ ] is not exported properly :" + errorMessage;
                        throw new OZCPException(this.errorMsg);
                    }
                }

                fileExists = true;
                log.info("Making opz Export files was successful.");
            }
            catch (Exception e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            finally
            {
                this.removeParamFile(fileExists, outputDir + "param.oz");
            }

            fetchTime = System.currentTimeMillis();
        }
        catch (Throwable _e1)
        {
            if (_e1 instanceof SchedulerException)
            {
                log.error(_e1.getMessage(), ((SchedulerException) _e1).getOriginEx());
            }
            else
            {
                log.error(_e1.getMessage(), _e1);
            }
            return;
        }
        finally
        {
            this.markType = "END";
            this.successFlag = fileExists + "";
            this.executeTime = System.currentTimeMillis() - start;
        }
    }

    /**
     * Sets errorMsg before throwing, so a rejected request still reports why through getErrorMsg.
     */
    private void checkViewerType() throws SchedulerException
    {
        if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE"))
        {
            this.errorMsg = "It's not supported when ViewType is NONE.";
            throw new SchedulerException(this.errorMsg);
        }
    }

    /**
     * Request Prnt(Print) to svg files<p>
     * Svg export
     */
    public void runRequestPrint(String jobName, String[] _outputDirAndSubDir, String parameter)
    {
        long fetchTime;
        long start = System.currentTimeMillis();
        boolean fileExists = false;
        try
        {
            // Same flow as runRequestExport, with prepareRequestPrint writing a requestprint
            // command.
            this.checkViewerType();

            try
            {
                this.prepareRequestPrint(jobName, parameter);
                if (this.timedOut)
                {
                    this.writeTextFile(outputDir + initErrorMarkName, "Viewer time out process in scheduler.");
                }
                else
                {
                    // Success again needs at least one file that ExportFileFilter accepts in the
                    // caller's output directory.
                    File fs[] = new File(_outputDirAndSubDir[0]).listFiles(new ExportFileFilter());

                    if (fs == null || fs.length == 0)
                    {
                        String errorMessage = this.output.toString();
                        this.errorMsg = "[ ] is not exported properly :" + errorMessage;
                        throw new OZCPException(this.errorMsg);
                    }
                }

                fileExists = true;
                log.info("Making opz Export files was successful.");
            }
            catch (Exception e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            finally
            {
                this.removeParamFile(fileExists, outputDir + "param.oz");
            }

            fetchTime = System.currentTimeMillis();
        }
        catch (Throwable _e1)
        {
            if (_e1 instanceof SchedulerException)
            {
                log.error(_e1.getMessage(), ((SchedulerException) _e1).getOriginEx());
            }
            else
            {
                log.error(_e1.getMessage(), _e1);
            }
            return;
        }
        finally
        {
            this.markType = "END";
            this.successFlag = fileExists + "";
            this.executeTime = System.currentTimeMillis() - start;
        }
    }

    /**
     * export이 완료된 시점에서 클라이언트에서 프린트 요청 시 서버 프린트를 통해 PDF로 변환 요청  <p>
     * File : PDF<p>
     */
    public void runSchedulerPrint(String jobName)
    {
        long fetchTime;
        long start = System.currentTimeMillis();
        boolean fileExists = false;
        try
        {
            this.checkViewerType();

            try
            {
                this.prepareSchedulerPrint(jobName);
                // The only check after the viewer runs is the timeout flag. No output file is
                // looked for, so a run that does not time out counts as successful.
                if (this.timedOut)
                {
                    this.writeTextFile(outputDir + initErrorMarkName, "Viewer time out process in scheduler.");
                }

                fileExists = true;
                log.info("Making html5 print files was successful.");
            }
            catch (Exception e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            finally
            {
                this.removeParamFile(fileExists, outputDir + "param.oz");
            }

            fetchTime = System.currentTimeMillis();
        }
        catch (Throwable _e1)
        {
            if (_e1 instanceof SchedulerException)
            {
                log.error(_e1.getMessage(), ((SchedulerException) _e1).getOriginEx());
            }
            else
            {
                log.error(_e1.getMessage(), _e1);
            }
            return;
        }
        finally
        {
            this.markType = "END";
            this.successFlag = fileExists + "";
            this.executeTime = System.currentTimeMillis() - start;
        }
    }

    /**
     * Writes a PDF scheduler-print param file into repository/job/exports/pdf/. The common
     * settings come first, then PDF and single-file settings and the command, then the export map
     * with child keys added, and then the viewer runs with the job name as its label.
     */
    private void prepareSchedulerPrint(String jobName) throws IOException, OZCPException, Exception
    {
        this.outputDir = this.getExportPath(6, jobName);
        this.ensureDirectory(outputDir);

        StringBuffer params = new StringBuffer();
        String rootElmName = "";
        String name = null;

        params.append(this.commonParams());

        params.append("export.format=pdf");
        params.append("^OZSEP^");

        // Several keys below also appear in commonParams; the file keeps both copies in this
        // order.
        params.append("export.saveonefile=true");
        params.append("^OZSEP^");
        params.append("information.debug=debug");
        params.append("^OZSEP^");

        params.append("export.mode=silent");
        params.append("^OZSEP^");
        params.append("export.confirmsave=false");
        params.append("^OZSEP^");
        params.append("applet.mode=export");
        params.append("^OZSEP^");
        params.append("applet.useprogressbar=false");
        params.append("^OZSEP^");
        params.append("applet.allowmultiframe=true");
        params.append("^OZSEP^");
        params.append("applet.showerrormessage=false");
        params.append("^OZSEP^");
        params.append("viewer.errorcommand=true");
        params.append("^OZSEP^");

        params.append("html5svgviewer.command=requestschedulerprint");
        params.append("^OZSEP^");
        params.append("html5svgviewer.rootpath=");
        params.append(this.getRootPath(jobName));
        params.append("^OZSEP^");

        params.append("html5svgviewer.exportpath=");
        params.append(this.outputDir);
        params.append("^OZSEP^");
        // Each child numbered 1 to viewer.childcount gets single-file, pdf and debug settings. A
        // count of "2" adds six keys, child1.* and child2.*, to exportMap in place; a count that
        // does not parse adds none.
        int childCount = 0;
        String childCountStr = this.exportMap.getProperty("viewer.childcount", "0");
        try
        {
            childCount = Integer.parseInt(childCountStr);
        }
        catch (NumberFormatException nfe)
        {
        }
        for (int x = 1; x <= childCount; x++)
        {
            this.exportMap.put("child" + x + ".export.saveonefile", "true");
            this.exportMap.put("child" + x + ".export.format", "pdf");
            this.exportMap.put("child" + x + ".information.debug", "debug");
        }
        // The export map is copied after the fixed settings, so it also holds the child keys just
        // added.
        Enumeration enum2 = this.exportMap.propertyNames().elements();
        while (enum2.hasMoreElements())
        {
            name = (String) enum2.nextElement();
            if (!rootElmName.equals(""))
            {
                params.append(rootElmName + ".");
            }
            if (name.endsWith("export.format"))
            {
                params.append(name + "=" + this.exportMap.getProperty(name, ""));
                params.append("^OZSEP^");
                continue;
            }

            params.append(name + "=" + this.exportMap.getProperty(name, ""));
            params.append("^OZSEP^");
        }

        String paramFile = this.outputDir + File.separator + "param.oz";
        this.writeParamFile(paramFile, params);
        this.runViewer(jobName, paramFile);
    }

    /**
     * Request scheduler export<p>
     */
    public void runSchedulerExport(String jobName)
    {
        long fetchTime;
        long start = System.currentTimeMillis();
        boolean fileExists = false;
        try
        {
            this.checkViewerType();

            try
            {
                // Same flow as runSchedulerPrint: only a timeout is checked, and reaching the end
                // counts as success.
                this.prepareSchedulerExport(jobName);
                if (this.timedOut)
                {
                    this.writeTextFile(outputDir + initErrorMarkName, "Viewer time out process in scheduler.");
                }

                fileExists = true;
                log.info("Making html5 print files was successful.");
            }
            catch (Exception e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            finally
            {
                this.removeParamFile(fileExists, outputDir + "param.oz");
            }

            fetchTime = System.currentTimeMillis();
        }
        catch (Throwable _e1)
        {
            if (_e1 instanceof SchedulerException)
            {
                log.error(_e1.getMessage(), ((SchedulerException) _e1).getOriginEx());
            }
            else
            {
                log.error(_e1.getMessage(), _e1);
            }
            return;
        }
        finally
        {
            this.markType = "END";
            this.successFlag = fileExists + "";
            this.executeTime = System.currentTimeMillis() - start;
        }
    }

    /**
     * Like prepareSchedulerPrint but writes into exports/export/ and uses the export map's own
     * export.format for the root and every child. A missing format is written as "export.format="
     * with an empty value.
     */
    private void prepareSchedulerExport(String jobName) throws IOException, OZCPException, Exception
    {
        this.outputDir = this.getExportPath(7, jobName);
        this.ensureDirectory(outputDir);

        StringBuffer params = new StringBuffer();
        String rootElmName = "";
        String name = null;

        params.append(this.commonParams());

        String format = this.exportMap.getProperty("export.format", "");
        params.append("export.format=" + format);
        params.append("^OZSEP^");
        params.append("^OZSEP^");
        params.append("information.debug=debug");
        params.append("^OZSEP^");

        params.append("export.mode=silent");
        params.append("^OZSEP^");
        params.append("export.confirmsave=false");
        params.append("^OZSEP^");
        params.append("applet.mode=export");
        params.append("^OZSEP^");
        params.append("applet.useprogressbar=false");
        params.append("^OZSEP^");
        params.append("applet.allowmultiframe=true");
        params.append("^OZSEP^");
        params.append("applet.showerrormessage=false");
        params.append("^OZSEP^");
        params.append("viewer.errorcommand=true");
        params.append("^OZSEP^");

        params.append("html5svgviewer.command=requestschedulerexport");
        params.append("^OZSEP^");
        params.append("html5svgviewer.rootpath=");
        params.append(this.getRootPath(jobName));
        params.append("^OZSEP^");

        params.append("html5svgviewer.exportpath=");
        params.append(this.outputDir);
        params.append("^OZSEP^");

        int childCount = 0;
        String childCountStr = this.exportMap.getProperty("viewer.childcount", "0");
        try
        {
            childCount = Integer.parseInt(childCountStr);
        }
        catch (NumberFormatException nfe)
        {
        }
        for (int x = 1; x <= childCount; x++)
        {
            // Each child gets the root's format, overwriting any child format already in the map,
            // plus the debug setting.
            this.exportMap.put("child" + x + ".export.format", format);
            this.exportMap.put("child" + x + ".information.debug", "debug");
        }
        Enumeration enum2 = this.exportMap.propertyNames().elements();
        while (enum2.hasMoreElements())
        {
            name = (String) enum2.nextElement();
            if (!rootElmName.equals(""))
            {
                params.append(rootElmName + ".");
            }
            if (name.endsWith("export.format"))
            {
                params.append(name + "=" + this.exportMap.getProperty(name, ""));
                params.append("^OZSEP^");
                continue;
            }

            params.append(name + "=" + this.exportMap.getProperty(name, ""));
            params.append("^OZSEP^");
        }

        String paramFile = this.outputDir + File.separator + "param.oz";
        this.writeParamFile(paramFile, params);
        this.runViewer(jobName, paramFile);
    }

    /**
     * Reads the whole file in 2048-byte chunks and decodes it as UTF-8; a missing or unreadable
     * file yields "", so the new-frame message then ends right after its colon.
     */
    private String readTextFile(String fileName)
    {
        BufferedInputStream bs = null;
        ByteArrayOutputStream byteOutput = null;
        String returnString = "";
        try
        {
            bs = new BufferedInputStream(new FileInputStream(fileName));
            byteOutput = new ByteArrayOutputStream();

            int readSize = 0;
            int bufSize = 2048;
            byte[] tmpBuf = new byte[bufSize];
            while ((readSize = bs.read(tmpBuf)) != -1)
            {
                byteOutput.write(tmpBuf, 0, readSize);
            }

            returnString = new String(byteOutput.toByteArray(), "UTF-8");
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                if (bs != null)
                {
                    bs.close();
                }
            }
            catch (IOException e) //NOPMD
            {
            }

            try
            {
                if (byteOutput != null)
                {
                    byteOutput.close();
                }
            }
            catch (IOException e) //NOPMD
            {
            }
        }

        return returnString;
    }

    public String[] getSvgPage(String reportPath, String[] outputDirAndSubDir, String _params) throws SchedulerException
    {
        long start = System.currentTimeMillis();
        long fetchTime = 0L;
        // Index 0 is "true" or "false", index 1 is "" or a JSON error object with errcode and
        // errmsg, and index 2 is the absolute path of the gzip file or "".
        String[] result = new String[3];
        boolean fileExists = false;//export 성공여부.

        try
        {
            this.checkViewerType();

            try
            {
                // The viewer can run up to three times. A run that times out leads to one more
                // run. A run that does not time out but leaves no tmp.svg leads to one more run,
                // and that run timing out leads to a third.
                this.prepareGetSvgPage(reportPath, outputDirAndSubDir, _params);
                boolean isRetry = false;

                File svg = new File(outputDirAndSubDir[0], "tmp.svg");
                // A timed-out run may leave a partial tmp.svg, so it is deleted before the retry
                // below.
                if (this.timedOut)
                {
                    if (svg.exists())
                    {
                        svg.delete();
                    }
                }
                else if (!svg.exists())
                {
                    String errorMessage = this.output.toString();
                    // "oz app error" in the collected output means the viewer itself reported a
                    // failure, so retrying is skipped and the request fails at once.
                    if (errorMessage.indexOf("oz app error") >= 0)
                    {
                        this.errorMsg = "[ tmp.svg ] is not exported properly :" + errorMessage;
                        throw new OZCPException(this.errorMsg);
                    }

                    log.debug("Retry direct export.");
                    this.prepareGetSvgPage(reportPath, outputDirAndSubDir, _params);

                    isRetry = true;
                }
                else
                {
                    // A file was produced, but an error reported in the output still fails the
                    // request.
                    String errorMessage = this.output.toString();
                    if (errorMessage.indexOf("oz app error") >= 0)
                    {
                        this.errorMsg = "Making Export files was successful. but the error occurred : " + errorMessage;
                        throw new SchedulerException(errorMsg);
                    }
                }

                if (this.timedOut)
                {
                    log.debug("Viewer direct export time out. Retry export");
                    // The flag is cleared first, so after the rerun it shows only whether that run
                    // timed out.
                    this.timedOut = false;

                    this.prepareGetSvgPage(reportPath, outputDirAndSubDir, _params);

                    isRetry = true;
                }

                if (isRetry)
                {
                    svg = new File(outputDirAndSubDir[0], "tmp.svg");
                    if (!svg.exists())
                    {
                        this.errorMsg = "[tmp.svg] is not exported properly";

                        String errorMessage = this.output.toString();
                        // The timeout note is added only when the last run timed out and the
                        // viewer printed nothing.
                        if (this.timedOut && StringUtil.isEmpty(errorMessage))
                        {
                            this.errorMsg += " : Viewer direct export time out.";
                        }

                        throw new OZCPException(this.errorMsg);
                    }
                }

                fileExists = true;
                log.info("Making Export files was successful.");
            }
            catch (OZCPException e)
            {
                // The message is wrapped here and again in the outer catch, so the final text
                // starts with "Fail to create export file.Fail to create export files. :".
                this.errorMsg = "Fail to create export files. :\n" + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            catch (IOException e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            catch (Exception e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            // Reached only on success; tmp.svg is compressed into tmp.gzip in the same directory,
            // and that path is what the caller gets.
            FileInputStream fsi = new FileInputStream(new File(outputDirAndSubDir[0], "tmp.svg"));

            File gzipSvg = new File(outputDirAndSubDir[0], "tmp.gzip");
            FileOutputStream fso = new FileOutputStream(gzipSvg);
            GzipUtil.gzip(fsi, fso);

            result[0] = "true";
            result[1] = "";
            result[2] = gzipSvg.getAbsolutePath();

            fetchTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            // Failures become a "false" result with a JSON error object instead of an exception
            // reaching the caller.
            fetchTime = System.currentTimeMillis();
            this.errorMsg = "Fail to create export file." + e.getMessage();
            log.error(this.errorMsg, e);
            JSONObject errorJson = new JSONObject();
            errorJson.put("errcode", new Integer(20705003));
            errorJson.put("errmsg", this.errorMsg);

            result[0] = "false";
            result[1] = errorJson.toString();
            result[2] = "";

            return result;
        }
        finally
        {
            // Runs for both success and failure; the END line is labelled GetPage regardless of
            // svgType.
            if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5 || LogConfigurator.flags == 6 || LogConfigurator.flags == 7){
               monitorLog.info(formatMonitorLine(basePath + ";GetPage", "END", getConcurrentCount(), getWaitQueueCount()));
            }

            this.successFlag = fileExists + "";
            this.markType = "END";
            this.executeTime = System.currentTimeMillis() - start;
            PropertiesManager.setTraceUDL(this);
        }

        return result;
    }

    // MHT 페이지를 생성하고 tmp.gzip 경로를 반환한다.
    public String[] getMhtPage(String reportPath, HashMap fetchParams, String mhtFileName, String callBackUrl) throws SchedulerException
    {
        // Builds a per-page directory, waits while another request for the same page is running,
        // and reuses an earlier tmp.gzip when viewer_success.mark exists. Otherwise it runs the
        // viewer with the same retry rules as getSvgPage and gzips tmp.html. Marker files
        // coordinate requests that target the same page.
        long start = System.currentTimeMillis();
        long fetchTime = 0L;
        String[] result = new String[3];
        InputStream is = null;
        OutputStream os = null;
        String strBuffer = "";

        //요청 했다가 이미 동일 요청이 진행 중일 경우는 호출되는 시점에서 폴더 생성 유무와 marker 파일 유무를 체크해야함.
        File dmgFile = null;
        // For docindex 0 and pagenum 3 with frame_end.mark present, the URL gains
        // "&docindex=0&pagenum=3&htmlstatus=html_end&filename=contains_img_" and the directory
        // becomes repository/report/html_end/0-3/.
        strBuffer = fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString();
        callBackUrl += "&docindex=" + strBuffer;
        strBuffer = fetchParams.get("pagenum") == null ? "0" : fetchParams.get("pagenum").toString();
        callBackUrl += "&pagenum=" + strBuffer;
        StringBuffer executedStrBuffer = new StringBuffer();
        executedStrBuffer.append(PropertiesManager.getSVGViewerRepositoryPath());
        executedStrBuffer.append(File.separator);
        executedStrBuffer.append(reportPath);
        executedStrBuffer.append(File.separator);
        String htmlPath = executedStrBuffer.toString();
        // Pages made before and after frame_end.mark exists go to separate html_ing and html_end
        // folders, so a page built while the report was unfinished is not reused once it has
        // finished.
        File markFile = new File(htmlPath + "frame_end.mark");
        if (markFile.exists())
        {
            executedStrBuffer.append("html_end");
            callBackUrl += "&htmlstatus=html_end";
        }
        else
        {
            executedStrBuffer.append("html_ing");
            callBackUrl += "&htmlstatus=html_ing";
        }
        executedStrBuffer.append(File.separator);
        callBackUrl += "&filename=contains_img_";
        strBuffer = fetchParams.get("docindex") == null ? "0" : fetchParams.get("docindex").toString();
        executedStrBuffer.append(strBuffer);
        executedStrBuffer.append("-");
        strBuffer = fetchParams.get("pagenum") == null ? "0" : fetchParams.get("pagenum").toString();
        executedStrBuffer.append(strBuffer);
        executedStrBuffer.append(File.separator);
        String outputDir = executedStrBuffer.toString();
        // Runs before the try, so a page path that resolves outside the repository makes the
        // method throw instead of returning a "false" result; nothing has been created on disk
        // yet.
        this.checkInsideRepository(outputDir);
        String mhtGZipFileName = outputDir + "tmp.gzip";
        dmgFile = new File(outputDir + "viewer_start.mark");//동일 요청이 처리 중이면 해당 해더를 기다리게 함.
        // The timeout setting is in minutes: 2 becomes 120000 ms. A value of 0 or less is left as
        // is and ends the wait after at most one 500 ms sleep.
        int timeout = PropertiesManager.getViewerTimeout();
        if (timeout > 0)
        {
            timeout = timeout * 60 * 1000;
        }
        long diffCheck = System.currentTimeMillis();
        // Polls every 500 ms while another request's viewer_start.mark exists. Once the timeout
        // passes, that marker is deleted and the loop ends, so a request that died does not block
        // later ones forever.
        while (dmgFile.exists())
        {
            try
            {
                if (System.currentTimeMillis() - diffCheck <= timeout)
                {
                    Thread.sleep(500L);
                    continue;
                }
                //뷰어 타임아웃 지나면 다음 요청 해하도록 도와줌.
                File temp = new File(outputDir + "viewer_start.mark");
                //마커파일을 삭제한다.
                temp.delete();
            }
            catch (InterruptedException e)
            {
                continue;
            }
            break;
        }
        // An earlier successful run for the same page left this marker, so its tmp.gzip is
        // returned without running the viewer.
        dmgFile = new File(outputDir + "viewer_success.mark");
        boolean isSuccess = false;
        if (dmgFile.exists())
        {
            isSuccess = true;
        }
        try
        {
            if (!isSuccess)
            {
                try
                {
                    //동일 요청이 순서를 타기위해 디렉토리 및 마커파일을 생성한다.
                    this.ensureDirectory(outputDir);
                    // Creates this request's own viewer_start.mark so later requests wait for it;
                    // failing to create the directory or marker is ignored, and the viewer run
                    // reports its own errors.
                    FileOutputStream f = new FileOutputStream(outputDir + "viewer_start.mark");
                    f.close();
                }
                catch (IOException ignore)
                {
                }

                this.checkViewerType();

                try
                {
                    // The same retry rules as getSvgPage apply, with tmp.html as the expected
                    // file.
                    this.prepareGetHtmlPage(reportPath, outputDir, mhtFileName, fetchParams, callBackUrl);
                    boolean isRetry = false;

                    File html = new File(outputDir, "tmp.html");
                    if (this.timedOut)
                    {
                        if (html.exists())
                        {
                            html.delete();
                        }
                    }
                    else if (!html.exists())
                    {
                        String errorMessage = this.output.toString();
                        if (errorMessage.indexOf("oz app error") >= 0)
                        {
                            this.errorMsg = "[ tmp.html ] is not exported properly :" + errorMessage;
                            throw new OZCPException(this.errorMsg);
                        }

                        log.debug("Retry direct export.");
                        this.prepareGetHtmlPage(reportPath, outputDir, mhtFileName, fetchParams, callBackUrl);

                        isRetry = true;
                    }
                    else
                    {
                        String errorMessage = this.output.toString();
                        if (errorMessage.indexOf("oz app error") >= 0)
                        {
                            this.errorMsg = "Making Export files was successful. but the error occurred : " + errorMessage;
                            throw new SchedulerException(this.errorMsg);
                        }
                    }

                    if (this.timedOut)
                    {
                        log.debug("Viewer direct export time out. Retry export");
                        this.timedOut = false;

                        this.prepareGetHtmlPage(reportPath, outputDir, mhtFileName, fetchParams, callBackUrl);

                        isRetry = true;
                    }

                    if (isRetry)
                    {
                        html = new File(outputDir, "tmp.html");
                        if (!html.exists())
                        {
                            this.errorMsg = "[tmp.html] is not exported properly";

                            String errorMessage = this.output.toString();
                            if (this.timedOut && StringUtil.isEmpty(errorMessage))
                            {
                                this.errorMsg += " : Viewer direct export time out.";
                            }

                            throw new OZCPException(this.errorMsg);
                        }
                    }

                    isSuccess = true;
                    log.info("Making Export files was successful.");
                }
                catch (OZCPException e)
                {
                    this.errorMsg = "Fail to create export files. :\n" + e.getMessage();
                    throw new SchedulerException(this.errorMsg, e);
                }
                catch (IOException e)
                {
                    this.errorMsg = "Fail to create export file." + e.getMessage();
                    throw new SchedulerException(this.errorMsg, e);
                }
                catch (Exception e)
                {
                    this.errorMsg = "Fail to create export file." + e.getMessage();
                    throw new SchedulerException(this.errorMsg, e);
                }
                // 기존 tmp.html 을 참조해서 tmp.gzip으로 변환한다.
                is = new FileInputStream(new File(outputDir, "tmp.html"));
                // The gzip file is written to tmp.gzip beside tmp.html, and its path becomes
                // result[2].
                dmgFile = new File(mhtGZipFileName);
                os = new FileOutputStream(dmgFile);
                GzipUtil.gzip(is, os);
                try
                {
                    // 정상적으로 생성된 경우 마크 파일 생성하고 마치도록 함.
                    FileOutputStream f = new FileOutputStream(outputDir + "viewer_success.mark");
                    f.close();
                }
                catch (IOException ignore)
                {
                }
            }
            else
            {
                // The reuse path returns the tmp.gzip left by the earlier successful request.
                dmgFile = new File(outputDir, "tmp.gzip");
            }
            result[0] = "true";
            result[1] = "";
            result[2] = dmgFile.getAbsolutePath();
            fetchTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            // Only the gzip streams opened in this method are closed here.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e1)
                {
                }
            }
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e1)
                {
                }
            }
            fetchTime = System.currentTimeMillis();
            this.errorMsg = "Fail to create export file." + e.getMessage();
            log.error(this.errorMsg, e);
            JSONObject errorJson = new JSONObject();
            // Same result shape as getSvgPage, with its own error code.
            errorJson.put("errcode", new Integer(20705012));
            errorJson.put("errmsg", this.errorMsg);

            result[0] = "false";
            result[1] = errorJson.toString();
            result[2] = "";

            return result;
        }
        finally
        {
            if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5 || LogConfigurator.flags == 6 || LogConfigurator.flags == 7){
                monitorLog.info(formatMonitorLine(basePath + ";GetMHTPage", "END", getConcurrentCount(), getWaitQueueCount()));
            }
            this.markType = "END";
            this.successFlag = isSuccess + "";
            this.executeTime = System.currentTimeMillis() - start;
            PropertiesManager.setTraceUDL(this);
            // made or failed, the page is no longer being made: a later request need not wait
            File temp = new File(outputDir + "viewer_start.mark");
            //마커파일을 삭제한다.
            temp.delete();

        }
        return result;
    }

    // for PDF
    public String[] getPdfPage(String reportPath, String[] outputDirAndSubDir, String params) throws SchedulerException
    {
        long start = System.currentTimeMillis();
        long fetchTime = 0L;
        String[] result = new String[3];
        boolean fileExists = false;//export 성공여부.

        try
        {
            // Same flow and retry rules as getSvgPage with tmp.pdf as the expected file, but the
            // PDF is returned as is, without gzip.
            this.checkViewerType();

            try
            {
                this.prepareGetPdfPage(reportPath, outputDirAndSubDir, params);
                boolean isRetry = false;

                File pdf = new File(outputDirAndSubDir[0], "tmp.pdf");
                if (this.timedOut)
                {
                    if (pdf.exists())
                    {
                        pdf.delete();
                    }
                }
                else if (!pdf.exists())
                {
                    String errorMessage = this.output.toString();
                    if (errorMessage.indexOf("oz app error") >= 0)
                    {
                        this.errorMsg = "[ tmp.pdf ] is not exported properly :" + errorMessage;
                        throw new OZCPException(this.errorMsg);
                    }

                    log.debug("Retry direct export.");
                    this.prepareGetPdfPage(reportPath, outputDirAndSubDir, params);

                    isRetry = true;
                }
                else
                {
                    String errorMessage = this.output.toString();
                    if (errorMessage.indexOf("oz app error") >= 0)
                    {
                        this.errorMsg = "Making Export files was successful. but the error occurred : " + errorMessage;
                        throw new SchedulerException(this.errorMsg);
                    }
                }

                if (this.timedOut)
                {
                    log.debug("Viewer direct export time out. Retry export");
                    this.timedOut = false;

                    this.prepareGetPdfPage(reportPath, outputDirAndSubDir, params);

                    isRetry = true;
                }

                if (isRetry)
                {
                    pdf = new File(outputDirAndSubDir[0], "tmp.pdf");
                    if (!pdf.exists())
                    {
                        this.errorMsg = "[tmp.pdf] is not exported properly";

                        String errorMessage = this.output.toString();
                        if (this.timedOut && StringUtil.isEmpty(errorMessage))
                        {
                            this.errorMsg += " : Viewer direct export time out.";
                        }

                        throw new OZCPException(this.errorMsg);
                    }
                }

                fileExists = true;
                log.info("Making Export files was successful.");
            }
            catch (OZCPException e)
            {
                this.errorMsg = "Fail to create export files. :\n" + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            catch (IOException e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }
            catch (Exception e)
            {
                this.errorMsg = "Fail to create export file." + e.getMessage();
                throw new SchedulerException(this.errorMsg, e);
            }

            // result[2] points straight at tmp.pdf in the caller's output directory.
            File pdfFile = new File(outputDirAndSubDir[0], "tmp.pdf");
            result[0] = "true";
            result[1] = "";
            result[2] = pdfFile.getAbsolutePath();

            fetchTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            fetchTime = System.currentTimeMillis();
            this.errorMsg = "Fail to create export file." + e.getMessage();
            log.error(this.errorMsg, e);
            JSONObject errorJson = new JSONObject();
            errorJson.put("errcode", new Integer(20705013));
            errorJson.put("errmsg", this.errorMsg);

            result[0] = "false";
            result[1] = errorJson.toString();
            result[2] = "";

            return result;
        }
        finally
        {
            if (LogConfigurator.flags == 4 || LogConfigurator.flags == 5 || LogConfigurator.flags == 6 || LogConfigurator.flags == 7){
                monitorLog.info(formatMonitorLine(basePath + ";GetPDFPage", "END", getConcurrentCount(), getWaitQueueCount()));
            }
            this.successFlag = fileExists + "";
            this.markType = "END";
            this.executeTime = System.currentTimeMillis() - start;
            PropertiesManager.setTraceUDL(this);
        }
        return result;
    }

    /**
     * Always asks for the default viewer, so buildViewerCommand takes its non-AViewer branch.
     */
    private boolean runViewer(String path, String paramFile)
    {
        return runViewerProcess(path, paramFile, "default");
    }

    /**
     * Resolves both paths to canonical form, which also removes ".." parts, and accepts the target
     * only if it is the repository itself or lies below it. With repository "/data/repo",
     * "/data/repo/r1/x" passes but "/data/repo2/x" fails, because the prefix includes the trailing
     * separator.
     */
    private void checkInsideRepository(String path) throws SchedulerException
    {
        try
        {
            String repository = PropertiesManager.getSVGViewerRepositoryPath();
            File base = new File(repository == null ? "" : repository).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            String basePath = base.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.equals(base) && !target.getPath().startsWith(prefix))
            {
                throw new SchedulerException("Invalid page path : " + path);
            }
        }
        catch (IOException e)
        {
            throw new SchedulerException("Invalid page path : " + path, e);
        }
    }

    /**
     * Holds a MemoryLimiter permit for the whole run. It either runs a ReportRunThread with a join
     * timeout or starts an external viewer process, reads its standard output into output and
     * waits for it. Afterwards timedOut says whether the timeout ended the run.
     */
    private boolean runViewerProcess(String path, String paramFile, String aViewerUsed)
    {
        MemoryLimiter limit = PeriodicCheckThread.memoryLimiter;
        // acquire is called before anything else, so a run may wait here for a permit; both
        // branches release it before returning.
        limit.acquire();

        path = PathUtil.normalize(path);
        this.basePath = path;
        // markType becomes EXE at launch; the callers set it back to END when they finish.
        this.markType = "EXE";    //처리 시작
        if (LogConfigurator.flags == 2 || LogConfigurator.flags == 3 || LogConfigurator.flags == 6 || LogConfigurator.flags == 7){
            monitorLog.info(formatMonitorLine(path + ";" + this.svgType, "EXE", getConcurrentCount(), getWaitQueueCount()));
        }
        if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet"))
        {
            int timeOut = PropertiesManager.getViewerTimeout();
            ReportRunThread thread = new ReportRunThread(log, output, paramFile);
            //트레이스 내역 설정
            PropertiesManager.setTraceUDL(this);
            if (timeOut > 0)
            {
                thread.start();
                log.debug("Time out check start...");
                try
                {
                    // The timeout is in minutes; 3 means the join waits at most 180000 ms.
                    thread.join(timeOut * 60 * 1000);
                }
                catch (InterruptedException ignore)
                {
                    log.error(ignore.getMessage());
                }
                // A thread still alive after the join is counted as timed out and interrupted; the
                // method does not wait for it to stop.
                if (thread.isAlive())
                {
                    //Time Out
                    this.timedOut = true;
                    log.debug("process is remove.");
                    thread.interrupt();
                    log.debug("Time out check finish...");
                }
                else
                {
                    log.debug("Time out check finish...");
                    this.timedOut = false;
                }
            }
            else
            {
                thread.start();
                try
                {
                    thread.join();
                }
                catch (InterruptedException ignore)
                {
                    log.error(ignore.getMessage());
                }
                this.timedOut = false;
                log.debug("Time out check is false.");
            }
            limit.release();
            return thread.success;
        }
        // The command is the viewer launch prefix followed by the quoted param file path, then
        // /token and the quoted separator used between entries in that file.
        String command = this.buildViewerCommand(aViewerUsed) + "\"" + paramFile + "\" /token " + "\"" + "^OZSEP^" + "\"";

        boolean result = false;

        Process process = null;
        ProcessWatchdog watchDog = null;
        try
        {
            //트레이스 내역 설정
            PropertiesManager.setTraceUDL(this);
            // With FallbackClassFactory.useArgs, the command is split into a five-part argument
            // array instead of one string left for Runtime.exec to split.
            if (FallbackClassFactory.useArgs)
            {
                process = Runtime.getRuntime().exec(this.buildViewerCommandParts(command, paramFile));
            }
            else
            {
                process = Runtime.getRuntime().exec(command);
            }
            // The watchdog starts before the output is read, so it can enforce the timeout while
            // this thread blocks on readLine.
            watchDog = new ProcessWatchdog(process);
            watchDog.start();
            // Registering the process lets the watchdog, or this method's finally, take it back
            // through unregisterProcess; each side destroys the process only when its own
            // unregister call returns true.
            PeriodicCheckThread.registerProcess(process);

            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String str = null;
                // Standard output is read to the end so the viewer never blocks on a full pipe;
                // the watchdog drains the error stream at the same time.
                while ((str = reader.readLine()) != null)
                {
                    this.output.append(str);
                }
            }
            catch (Exception e)
            {
                log.error("Error : " + e.getMessage());
            }
            finally
            {
                try
                {
                    reader.close();
                }
                catch (Exception ignore)
                {
                }
            }
            process.waitFor();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // A process still registered here was not killed by the watchdog, so it is
                // destroyed here once it has finished or failed.
                if (PeriodicCheckThread.unregisterProcess(process))
                {
                    process.destroy();
                }
                limit.release();
                // The timeout result is copied before the watchdog is told to stop, so a kill that
                // already happened is recorded in timedOut.
                if (watchDog != null)
                {
                    //Time Out
                    this.timedOut = watchDog.timedOut;
                    watchDog.stopped = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            process = null;
        }
        // Reached only by the external-process path, since the thread path returns above. The
        // return value is the local result set to false at its declaration.
        PropertiesManager.setIdleTime(System.currentTimeMillis());
        return result;
    }

    public int getConcurrentCount()
    {
        return PeriodicCheckThread.memoryLimiter.getConcurrentCount();
    }

    public int getWaitQueueCount()
    {
        return PeriodicCheckThread.memoryLimiter.getWaitQueueCount();
    }

    /**
     * Watches one external viewer process. With a timeout configured, it polls every 200 ms,
     * discarding error output, and kills the process once the time passes. Without one, it just
     * reads the error stream to its end.
     */
    class ProcessWatchdog extends Thread
    {
        /**
         * Set to null after a kill, so that branch cannot destroy the same process again.
         */
        private Process process;

        public volatile boolean timedOut = false;

        /**
         * Set by runViewerProcess after the process ends; volatile so this polling loop sees the
         * change from the other thread.
         */
        public volatile boolean stopped = false;

        ProcessWatchdog(Process process)
        {
            this.process = process;
        }

        public void run()
        {
            long timeVar = System.currentTimeMillis();
            InputStream in = null;

            try
            {
                // Minutes again: a setting of 2 gives 120000 ms, which is about 600 polls of 200
                // ms.
                int timeOut = PropertiesManager.getViewerTimeout();
                if (timeOut > 0)
                {
                    timeOut = timeOut * 60 * 1000;
                    boolean check = false;
                    in = this.process.getErrorStream();
                    while (!this.stopped)
                    {
                        if (!check)
                        {
                            log.debug("Time out check start...");
                            check = true;
                        }

                        if (System.currentTimeMillis() - timeVar > timeOut)
                        {
                            log.debug("Time out process." + this.process.toString());
                            // Another party may already have unregistered the process; then
                            // nothing is destroyed and timedOut stays false.
                            if (PeriodicCheckThread.unregisterProcess(this.process))
                            {
                                log.debug("process is remove.");
                                // set before the process ends, so the waiting thread sees it
                                this.timedOut = true;
                                this.process.destroy();
                                this.process = null;
                            }
                            else
                            {
                                log.debug("process is not remove.");
                            }
                            break;
                        }
                        // the viewer's error output is read as it comes, so a full pipe does not block the viewer
                        in.skip(in.available());
                        Thread.sleep(200);
                    }
                    log.debug("Time out check finish...");
                }
                else
                {
                    log.debug("Time out check is false.");
                    in = this.process.getErrorStream();
                    // With no timeout, the error stream is read until the process closes it, so
                    // the viewer never blocks writing errors.
                    while (in.read() != -1)
                    {
                        //drain
                    }
                    this.timedOut = false;
                }
            }
            catch (Exception e)
            {
                log.error("Error:" + e.getMessage());
            }
            finally
            {
                try
                {
                    if (null != in)
                    {
                        in.close();
                        in = null;
                    }
                }
                catch (Exception ignore) //NOPMD
                {
                }
            }
        }
    }

    /**
     * Splits the built command string into five arguments. The first is everything up to and
     * including the executable name, which is 13 characters long. The second is the five
     * characters after the following space, so "... /file \"p\" ..." gives "/file". The param
     * file, /token and the quoted separator come last.
     */
    private String[] buildViewerCommandParts(String command, String paramFile)
    {
        String[] cmd = new String[5];
        // ozcViewer.exe
        int ozcViewerLen = "ozcViewer.exe".length();
        int subLen = ozcViewerLen + 6;

        // 0번째 argument는 ViewerPath
        int size = command.lastIndexOf("ozcViewer.exe");
        // lastIndexOf finds the final occurrence of the name, so a directory that contains the
        // same text earlier in the path is kept whole in the first argument.
        cmd[0] = command.substring(0, size + ozcViewerLen);
        cmd[1] = command.substring(cmd[0].length() + 1, size + subLen);
        cmd[2] = "\"" + paramFile + "\"";
        cmd[3] = "/token";
        cmd[4] = "\"^OZSEP^\"";
        return cmd;
    }

    /**
     * Builds the launch prefix for the configured viewer type: an executable with " /file " for
     * one type, or a JavaW class path command ending in " /slp false" for the Java type. Any other
     * type gives an empty prefix.
     */
    private String buildViewerCommand(String aViewerUsed)
    {
        StringBuffer result = new StringBuffer();
        String viewerType = PropertiesManager.getViewerType();
        String viewerDir = PropertiesManager.getViewerDir();
        if (viewerType.equalsIgnoreCase("ActiveX"))
        {
            if (aViewerUsed.equalsIgnoreCase("AViewer"))
            {
                String sExe = "OZAViewer.exe";
                String sAHome = PropertiesManager.getAViewerDir();
                // A viewer folder in the working directory is tried before the configured
                // directory.
                if ((new File("viewer/" + sExe)).exists())
                {
                    result.append("aviewer/");
                }
                else if (sAHome != null && sAHome.length() > 0)
                {
                    if (sAHome.toLowerCase().endsWith(sExe.toLowerCase()))
                    {
                        result.append(sAHome.substring(0, sAHome.length() - sExe.length()));
                    }
                    else
                    {
                        if (!sAHome.endsWith("/"))
                        {
                            result.append(sAHome + "/");
                        }
                        else
                        {
                            result.append(sAHome);
                        }
                    }
                }
                else
                {
                    result.append("");
                }
                result.append(sExe + " /file ");
            }
            else
            {
                // Prefers the viewer executable in a viewer folder under the working directory;
                // otherwise it uses the configured directory.
                if ((new File("viewer/ozcViewer.exe")).exists())
                {
                    result.append("viewer/");
                }
                else if (viewerDir != null && viewerDir.length() > 0)
                {
                    // A configured path that already ends with the executable name, in any case,
                    // is cut back to its directory; any other path gets a trailing "/", so
                    // "/opt/v" becomes "/opt/v/".
                    if (viewerDir.toLowerCase().endsWith("ozcviewer.exe"))
                    {
                        result.append(viewerDir.substring(0, viewerDir.length() - "ozcViewer.exe".length()));
                    }
                    else
                    {
                        if (!viewerDir.endsWith("/"))
                        {
                            result.append(viewerDir + "/");
                        }
                        else
                        {
                            result.append(viewerDir);
                        }
                    }
                }
                else
                {
                    result.append("");
                }
                result.append("ozcViewer.exe /file ");
            }
        }
        else if (viewerType.equalsIgnoreCase("Sun1.3"))
        {
            String javaHome = System.getProperty("java.home");
            String path = "";
            if (javaHome == null || javaHome.length() < 1)
            {
                path = "";
            }
            else
            {
                // When java.home ends in jre, JavaW is taken from the sibling bin folder:
                // "C:\jdk\jre" gives "C:\jdk\bin\". Otherwise JavaW is resolved from the system
                // path.
                if (javaHome.endsWith("jre"))
                {
                    path = javaHome.substring(0, javaHome.length() - 3) + "bin\\";
                }
                else
                {
                    path = "";
                }
            }
            // A jar in the local viewer folder wins and also gets /ozpath viewer/; otherwise the
            // jar path comes from the configured directory, adding the jar name when it is
            // missing, or from the working directory.
            if ((new File("viewer/oz13app.jar")).exists())
            {
                result.append(path);
                result.append("JavaW -cp viewer/oz13app.jar oz.application.OZIEApplication");
                result.append(" /ozpath viewer/");
            }
            else
            {
                if (viewerDir != null && viewerDir.length() > 0)
                {
                    if (viewerDir.toLowerCase().endsWith("oz13app.jar"))
                    {
                        viewerDir = viewerDir;
                    }
                    else
                    {
                        if (!viewerDir.endsWith("/"))
                        {
                            viewerDir = viewerDir + "/oz13app.jar";
                        }
                        else
                        {
                            viewerDir = viewerDir + "oz13app.jar";
                        }
                    }
                }
                else
                {
                    viewerDir = "oz13app.jar";
                }
                result.append(path);
                result.append("JavaW -cp " + viewerDir + " oz.application.OZIEApplication");
            }
            result.append(" /slp false");
        }

        return result.toString();
    }

    /**
     * Produces a tab- and pipe-separated line: mark, used memory, total memory, running count,
     * queue length and path. The byte counts are divided as whole numbers before the float cast,
     * so 157286400 bytes used prints "150.0MB".
     */
    private String formatMonitorLine(String path, String markType, int concurrent, int queueCount)
    {
        Runtime rt = Runtime.getRuntime();
        long totalMem = rt.totalMemory();
        long freeMem = rt.freeMemory();

        StringBuffer buff = new StringBuffer();
        buff.append(markType);
        buff.append("\t | ");
        buff.append((float) ((totalMem - freeMem) / 1024 / 1024));
        buff.append("MB\t | ");
        buff.append((float) (totalMem / 1024 / 1024));
        buff.append("MB\t | ");
        buff.append(concurrent);
        buff.append("\t | ");
        buff.append(queueCount);
        buff.append("\t | ");
        buff.append(path);
        buff.append("\t");
        return buff.toString();
    }

    /**
     * 설정에 따라 param file 삭제처리.<br>
     *
     * @param fileExists
     * @param fileName
     */
    private void removeParamFile(boolean fileExists, String fileName)
    {
        // The removal setting below 2 enables deletion: 1 deletes the param file every time and 0
        // only after success. A value of 2 or more keeps it always, which leaves it for
        // inspection.
        if (PropertiesManager.isRemoveParamFile() < 2 && (fileExists || PropertiesManager.isRemoveParamFile() == 1))
        {
            File paramFile = new File(fileName);
            if (paramFile.exists())
            {
                if (paramFile.delete())
                {
                    log.debug("Remove parameter file :" + paramFile.getAbsolutePath());
                }
                else
                {
                    log.debug("Fail to remove parameter file :" + paramFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * When any key ending in .fetchtype has the value concurrent, every key ending in
     * .clientdmtype whose value is normal is changed to memory. The keys' prefixes are not
     * compared, and the properties object passed in is changed and returned.
     */
    private SortProperties normalizeFetchType(SortProperties requestProps)
    {
        Enumeration enum1 = requestProps.propertyNames().elements();
        String key = null;
        while (enum1.hasMoreElements())
        {
            key = (String) enum1.nextElement();
            if (key.toLowerCase().endsWith(".fetchtype"))
            {
                // A fetch type key with no value counts as batch, so it never triggers the change.
                String fetchType = requestProps.getProperty(key, "batch");
                Enumeration enum2 = requestProps.propertyNames().elements();
                String key2 = null;
                while (enum2.hasMoreElements())
                {
                    key2 = (String) enum2.nextElement();
                    if (key2.toLowerCase().endsWith(".clientdmtype"))
                    {
                        String clientdmType = requestProps.getProperty(key2, "memory");
                        if (fetchType.equalsIgnoreCase("concurrent") && clientdmType.equalsIgnoreCase("normal"))
                        {
                            //CONCURRENT 방식에서는 MEMORY 유형만 가능함.
                            requestProps.setProperty(key2, "memory");
                            log.debug("FETCH_MODE='CONCURRENT' AND CLIENTDMTYPE='NORMAL' does not supported.");
                            log.debug("CLIENTDMTYPE value is converted 'MEMORY'.");
                        }
                    }
                }
            }
        }
        return requestProps;
    }

    public long getExecuteTime()
    {
        return this.executeTime;
    }

    /**
     * Copies the collected names into a new array; returns null when the vector is missing or
     * empty rather than an empty array.
     */
    public String[] getExportedFileName()
    {
        if (this.exportedFiles != null && this.exportedFiles.size() > 0)
        {
            String[] names = new String[this.exportedFiles.size()];
            this.exportedFiles.copyInto(names);
            return names;
        }
        return null;
    }

    public String isSuccessfulString()
    {
        return this.successFlag;
    }

    public String getErrorMsg()
    {
        return this.errorMsg;
    }

    /**
     * This task has no scheduling type of its own, so the empty string is returned.
     */
    public String getSchedulingType()
    {
        return "";
    }

    public String getViewerParamString()
    {
        return this.viewerParamString;
    }

    public String getTaskID()
    {
        return this.taskId;
    }

    /**
     * Always two empty names; this task reports its output through the result arrays and
     * directories instead.
     */
    public String[] getReportFiles()
    {
        return new String[] { "", "" };
    }

    public String getMarkType()
    {
        return markType;
    }

    public long getFreeMemory()
    {
        Runtime rt = Runtime.getRuntime();
        long freeMem = rt.freeMemory();
        return freeMem;
    }

    public long getTotalMemory()
    {
        Runtime rt = Runtime.getRuntime();
        long totalMem = rt.totalMemory();
        return totalMem;
    }

    /**
     * Returns the time of the call itself, not a time stored by the task.
     */
    public long getServiceTime()
    {
        return System.currentTimeMillis();
    }

    public SortProperties getExportMap()
    {
        return exportMap;
    }

    public String getSVGType(){
        return svgType;
    }
}
