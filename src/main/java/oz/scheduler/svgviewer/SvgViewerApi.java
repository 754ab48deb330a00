/*
 * Handles viewer requests against per-report directories under the SVG viewer repository root.
 * Page requests (SVG, MHT, PDF) run an SvgExportTask inside the call and return its three-part
 * result. Export, print and new-frame requests call start() on a task and return a token right
 * away. Check methods then read the marker files left on disk (error.mark with error.json,
 * export_end.mark, doc and frame marks with their JSON), and getter methods return finished files
 * by absolute path, zipped or gzipped where needed. Request methods and checkStatus write a memory
 * line to the monitor log when LogConfigurator.flags is 1, 3, 5 or 7.
 */
package oz.scheduler.svgviewer;

import com.forcs.log4oz.OZLog;
import com.forcs.zip.ZipEntry;
import com.forcs.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oz.framework.cp.TokenEncoder;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.LogConfigurator;
import oz.scheduler.run.PeriodicCheckThread;
import oz.scheduler.udl.impl.TraceStatus;
import oz.scheduler.udl.impl.TraceRequest;
import oz.util.SortProperties;
import oz.util.StringUtil;

/**
* SVGViewer의 기본 API 호출을 담당하는 class
* */
public class SvgViewerApi {

	// Logger reference
	private static final OZLog log = OZLogManager.getLogger("SVGOutterProcAPI");
	/**
	 * Separate logger for the tab-and-pipe lines built by formatLog. Every write to it in this
	 * class sits behind the same LogConfigurator.flags test.
	 */
	private static final OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

	// Response JSON file definition
	private static String docInitJsonFile = "doc_init.json";
	/**
	 * Each of these JSON files holds a payload that is read only after its matching .mark file
	 * exists. For example, checkStatus tests doc_init.mark before reading doc_init.json, and
	 * frame_end.mark before reading frame_end.json.
	 */
	private static String docEndJsonFile = "doc_end.json";
	private static String frameEndJsonFile = "frame_end.json";
	private static String frameInitJsonFile = "frame_init.json";

	// Response mark file definition
	private static String exportEndMarkFile = "export_end.mark";
	/**
	 * Mark files are existence-only flags. Code here only calls exists() on them and never reads
	 * their content.
	 */
	private static String frameEndMarkFile = "frame_end.mark";
	private static String docInitMarkFile = "doc_init.mark";
	private static String docEndMarkFile = "doc_end.mark";
	private static String frameInitMarkFile = "frame_init.mark";

	// Response error file definition
	private static String errorJsonFile = "error.json";
	/**
	 * In every status check below, error.mark is tested before any end mark, so an error wins even
	 * when an end mark is also present. The message itself comes from error.json, not from the
	 * mark.
	 */
	private static String errorMarkFile = "error.mark";

	/**
	 * Builds one monitor line: request type, used memory, total memory, the two limiter counts and
	 * the udl. Memory is integer-divided to whole MB before the float cast, so fractions are
	 * dropped. For example, total 268435456 and free 100000000 bytes give used 168435456/1048576 =
	 * 160, printed as "160.0MB", and total "256.0MB".
	 */
	private String formatLog(String udlKey , String logType , int roadCount , int workCount){
		
		  Runtime rt = Runtime.getRuntime();   //Java의 메모리 사용정보를 얻을 수 있는 
		   long totMemory = rt.totalMemory();   //전체 메모리 확인   
		   long freeMemory = rt.freeMemory();   //사용 가능한 메모리 확인 
		 
		   //REQTYPE | 메모리사용량 | 메모리전체 | ROADCOUNT | WORKCOUNT | UDL
		   
		   String rtLog = logType + "\t | "
		   + (float)((totMemory-freeMemory)/1024/1024) + "MB\t | "
		   + (float)(totMemory/1024/1024) + "MB\t | "
		   + roadCount + "\t | "
		   + workCount + "\t | "
		   + udlKey + "\t";
		   
		   return rtLog;
		 }

	/**
	 * Send data to generate SVG page.
	 */
  public Hashtable requestSvgPage( String formatReportUrl, String propertyString, String separator) throws SchedulerException{

  	Hashtable retHash = new Hashtable();

   	// Only tokenArray[1] is used below, as a udl path segment. tokenize runs before the directory
   	// check, so it is called even for an expired report.
   	String[] tokenArray = RequestToken.tokenize( 4 ,  formatReportUrl);


		// The report directory is <repository root>/<formatReportUrl>. When it is missing, the
		// method returns result "false" with a JSON errMsg carrying 20705011, and no trace, log or
		// task happens.
		String explainPath = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + formatReportUrl;
		File explain = new File(explainPath);
		if (!explain.exists()) {
			JSONObject response = new JSONObject();
			response.put("errcode", new Integer(20705011));
			response.put("errmsg", formatReportUrl + " is expired.");
			retHash.put("result","false");
			retHash.put("errMsg",response.toString());
			retHash.put("file","");
			return retHash;
		}

		// internal token(udl) generate
    String udl = formatReportUrl+"/svgs/"+  tokenArray[1]  + ";GetPage";

    // decipher propertyString
    SortProperties mapperMap = PropertyStringParser.parseProperties( propertyString, separator);


		// The trace request is published before the page is rendered, so it is recorded even when
		// rendering later fails.
		TraceRequest traceRequest = new TraceRequest();
		traceRequest.udl = udl;
		traceRequest.command = "GetPage";
		traceRequest.properties = mapperMap;
		
		PropertiesManager.setTraceUDL( traceRequest );
		// Stamps the shared idle time without first waiting on getIdleTimeActive, unlike the
		// export, print and new-frame requests.
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		// These four values are the odd numbers from 1 to 7, that is, every value in that range
		// with the lowest bit set.
		if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
			monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
		}


    // report(page) make work start here
		SvgExportTask svgExportTask = new SvgExportTask();
		// The task gets the udl as its taskId and the separator string as its processorId, the
		// same values the trace carries.
		svgExportTask.taskId = udl;
		svgExportTask.processorId = separator;
		svgExportTask.exportMap = mapperMap;
		svgExportTask.svgType = "GetPage";

		// getSvgPage runs inside this call, and its array is read by position: [0] result, [1]
		// error message, [2] file path. It must therefore return at least three elements.
		String[] resultReturnString = svgExportTask.getSvgPage( formatReportUrl , tokenArray ,  propertyString);

		retHash.put("result",resultReturnString[0]);
		retHash.put("errMsg",resultReturnString[1]);
		retHash.put("file",resultReturnString[2]);
		
		return  retHash;

	}


  /**
   * Renders one MHT page. propertyString is parsed into a map, the page is named
   * "<docindex>-<pagenum>", and getMhtPage is run inside the call. idx is passed through to the
   * task unchanged.
   */
  public Hashtable requestMhtPage( String formatReportUrl, String propertyString, String idx, String separator) throws SchedulerException{

		Hashtable retHash = new Hashtable();

    String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
  	repository_path += (File.separator + formatReportUrl);
		File repositoryDir = new File( repository_path );
		if (!repositoryDir.exists()) {
			JSONObject response = new JSONObject();
			response.put("errcode", new Integer(20705011));
			response.put("errmsg", formatReportUrl + " is expired.");
			retHash.put("result","false");
			retHash.put("errMsg",response.toString());
			retHash.put("file","");
			return retHash;
		}

    String tempFileName = "";
    HashMap pageInfo = null;
    try {
    	// A ParseException returns result "false" with code 20705012 before any trace or task. The
    	// declared SchedulerException still propagates.
    	pageInfo = PropertyStringParser.parseMap( propertyString);

    	// Missing keys default to "0", so an empty map names the page "0-0". With docindex 2 and
    	// pagenum 5, the name is "2-5" and the udl becomes "<url>/html/2-5;GetMHTPage".
    	String temp = pageInfo.get("docindex")==null ? "0": pageInfo.get("docindex").toString();
    	tempFileName = temp+"-";
    	temp = pageInfo.get("pagenum")==null ? "0": pageInfo.get("pagenum").toString();
    	tempFileName += temp;

    } catch (  ParseException e) {
    	String errorMessage = "Fail to create export file."+e.getMessage();
			JSONObject response = new JSONObject();
			response.put("errcode", new Integer(20705012));
			response.put("errmsg", errorMessage);
			retHash.put("result","false");
			retHash.put("errMsg",response.toString());
			retHash.put("file","");
			return retHash;

    }

		String repository = formatReportUrl+ "/html/"+ tempFileName+";GetMHTPage";

   // internal token(udl) generate
   String udl = repository;

		TraceRequest traceRequest = new TraceRequest();
		
		// Trace properties are built from the map already parsed above through mapToProperties.
		// The SVG and PDF paths instead parse propertyString again with the separator.
		SortProperties mapperMap = PropertyStringParser.mapToProperties( pageInfo , separator);
		traceRequest.udl = udl;
		traceRequest.command = "GetMHTPage";
		traceRequest.properties = mapperMap;
		
		PropertiesManager.setTraceUDL( traceRequest );
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
			monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
		}


   // report(mht page) make work start here
	SvgExportTask svgExportTask = new SvgExportTask();
	svgExportTask.taskId = udl;
	svgExportTask.processorId = separator;
	svgExportTask.exportMap = mapperMap;
	svgExportTask.svgType = "GetMHTPage";

	// Unlike getSvgPage, this call receives the parsed map and the "<docindex>-<pagenum>" name
	// rather than the raw tokens. The same three-slot result layout is read back.
	String[] resultReturnString = svgExportTask.getMhtPage( formatReportUrl , pageInfo ,  tempFileName, idx);

	retHash.put("result",resultReturnString[0]);
	retHash.put("errMsg",resultReturnString[1]);
	retHash.put("file",resultReturnString[2]);

	return retHash;

  }

	// PDFViewer 관련 page 요청
  public Hashtable requestPdfPage( String formatReportUrl, String propertyString, String separator)
  	 throws SchedulerException{
 
  	// Same flow as requestSvgPage, using tokenize(8), a "/pdfs/" udl segment and getPdfPage. The
  	// difference is that the udl here is built before the directory check.
  	Hashtable retHash = new Hashtable();
  	String udl = null;
		String[] tokenArray = RequestToken.tokenize(8 ,  formatReportUrl);
    udl = formatReportUrl+"/pdfs/"+  tokenArray[1] + ";GetPDFPage";
		
    String explainPath = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + formatReportUrl;
		File explain = new File(explainPath);
		if (!explain.exists()) {
			JSONObject response = new JSONObject();
			response.put("errcode", new Integer(20705011));
			response.put("errmsg", formatReportUrl + " is expired.");
			retHash.put("result","false");
			retHash.put("errMsg",response.toString());
			retHash.put("file","");
			return retHash;
		}

		TraceRequest traceRequest = new TraceRequest();
		SortProperties mapperMap = PropertyStringParser.parseProperties( propertyString, separator);
		traceRequest.udl = udl;
		traceRequest.command = "GetPDFPage";
		traceRequest.properties = mapperMap;
		
		PropertiesManager.setTraceUDL( traceRequest );
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
			monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
		}
		
		
		// report(page) make work start here
		SvgExportTask svgExportTask = new SvgExportTask();
		svgExportTask.taskId = udl;
		svgExportTask.processorId = separator;
		svgExportTask.exportMap = mapperMap;
		svgExportTask.svgType = "GetPDFPage";

		String[] resultReturnString = svgExportTask.getPdfPage( formatReportUrl , tokenArray ,  propertyString);

    retHash.put("result",resultReturnString[0]);
    retHash.put("errMsg",resultReturnString[1]);
    retHash.put("file",resultReturnString[2]);
		
		return retHash;
	
	}

  /**
   * Writes every still-existing file in fileBy as a deflated, top-level entry into zipFileName,
   * replacing any earlier archive. A non-empty charset goes to the charset-taking ZipOutputStream
   * constructor; otherwise the default constructor is used.
   */
  public void zipFiles(File[] fileBy , String zipFileName , String charset)throws CompressException {

    File f = null;
    InputStream in = null;
    File zipFile = new File(zipFileName);
    ZipOutputStream out = null;

    // The earlier archive is deleted first and the delete result is not checked. Opening a
    // FileOutputStream on the path truncates the file in any case.
    if(zipFile.exists()){
    	zipFile.delete();
    }

    try{

      if( !StringUtil.isEmpty(charset))
      	out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.getAbsolutePath())), charset);
      else
      	out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.getAbsolutePath())));

      for(int i=0;i<fileBy.length;i++) {
    	  // Files that no longer exist are skipped silently. If every file is gone, the result is
    	  // an empty archive rather than an exception.
    	  if( !fileBy[i].exists()) continue;

        in = new BufferedInputStream(new FileInputStream(fileBy[i]));
        // Only the last path element becomes the entry name, so any directory structure is
        // flattened into the archive root.
        String zip_path = fileBy[i].getName();
        ZipEntry zip_entry = new ZipEntry(zip_path);


        zip_entry.setMethod(ZipEntry.DEFLATED);
        out.putNextEntry(zip_entry);
        int length;
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1. read returns 0 only for a zero-length
        // buffer, so the >= 0 test ends the loop at the same point.
        while ((length = in.read(buf)) >= 0){
          out.write(buf,0,length);
        }
        out.closeEntry();
        // Each input is closed inside the loop. Only a stream opened on the failing iteration can
        // still be open when the finally block runs.
        if(out !=null)
        	out.flush();
        if(in !=null)
        	in.close();
      }
    }catch(FileNotFoundException fe){
      // Both I/O failures become a CompressException whose message carries the original text.
      // getExportFile and getExportFiles write that text into errorfile.json.
      throw new CompressException("Error occured during compressing file : "+fe.getMessage() );
    }catch(IOException ie){
    	throw new CompressException("Error occured during compressing file : "+ie.getMessage());
    }finally{
      // Close errors are ignored here, so a failing close cannot replace the exception already
      // thrown from the try block.
      try{
        if(out != null) {
        	out.flush();
        	out.close();
        }
        if(in!=null) in.close();
      }catch(IOException ie){
      }
    }
  }


	/**
	 * Returns the finished export of a given type from <root>/<path>/exports/<type>/ as result,
	 * fileName and an absolute file path. Files are only returned once export_end.mark exists.
	 */
	public Hashtable getExportFile(String path , String type , String charset) {

		String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		String repository = repository_path + File.separator + path + File.separator +"exports"+File.separator+type+ File.separator;

		Hashtable retHash = new Hashtable();
		boolean isError = false , isEnd = false;

		// A path that resolves outside the repository root returns result "false" with empty
		// fields, and nothing is written.
		if( !isInsideRepository(repository) ){
			retHash.put("result","false");
			retHash.put("fileName","");
			retHash.put("file","");
			return retHash;
		}

	  File errorFlag = new File(repository + errorMarkFile);
	  File endFlag = new File(repository +exportEndMarkFile) ;

	  // When error.mark is present, file is the absolute path of the mark itself, not of
	  // error.json.
	  if(errorFlag.exists()){
	  	isError =true;

	  }else if(endFlag.exists() || errorFlag.exists()){
	  	isEnd = true;

	  }

  	if(isError){
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		retHash.put("file",errorFlag.getAbsolutePath());
  	}else if(isEnd){

  		// The listing goes through ExportFileFilter, so only files it accepts count toward the
  		// choice between a single file and a zip.
  		File[] files = new File(repository).listFiles( new ExportFileFilter() );

  		retHash.put("result","true");

  		File returnFile;
	  	try{

	  		// An end mark with no matching file is treated like a compression failure. The catch
	  		// below writes the message into errorfile.json and returns result "false".
	  		if( files.length ==0 )
	  			throw new CompressException("File Not Fount.");

	  		// Two or more files are zipped into noname.zip inside the same export directory, and
	  		// fileName is "noname.zip". For example, a.pdf and b.pdf both end up in that archive.
	  		// A single file is returned as it is, under its own name.
	  		if( files.length > 1 ){
		  		zipFiles(files, repository + "noname" +".zip", charset);
		  		returnFile = new File(repository+"noname"+".zip");
		  		retHash.put("fileName","noname"+".zip");
		  		retHash.put("file",returnFile.getAbsolutePath());
	  		}else{
	  			retHash.put("fileName",files[0].getName());
	  			returnFile = files[0];
	  			retHash.put("file",files[0].getAbsolutePath());
	  		}
	  	}catch(CompressException ce){
	  		retHash.put("result","false");
	  		retHash.put("fileName","");
	  		this.writeTextFile(repository+"errorfile.json", ce.getMessage());
	  		retHash.put("file",repository+"errorfile.json");
	  	}

  	}else{
  		// With neither mark present, errorfile.json is written in the export directory and its
  		// path is returned. "Still running" and "not found" therefore both come back as result
  		// "false" with this file.
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		this.writeTextFile(repository+"errorfile.json","File Not Fount.");
  		retHash.put("file",repository+"errorfile.json");
  	}

		return retHash;
	}


	/**
	 * Overwrites target with target_str encoded as UTF-8. Any exception, such as a missing parent
	 * directory, is swallowed and nothing is reported to the caller, so callers return the path
	 * whether or not the write happened.
	 */
	public void writeTextFile(String target , String target_str){
  	BufferedOutputStream bfs = null;

  	try{
  		bfs = new BufferedOutputStream(new FileOutputStream( target));
  		bfs.write( target_str.getBytes("UTF-8"));
  	}catch(Exception e){

  	}finally{
  		if(bfs != null ){
  			try{
  				bfs.flush();
  				bfs.close();
  			}catch(Exception te){}
  		}
  	}
	}

	/**
	 * Like getExportFile, but it neither waits for export_end.mark nor zips. If any filtered file
	 * is present, the first one listed is returned.
	 */
	public Hashtable getExportFileInfo(String path , String type ) {

		String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		String repository = repository_path + File.separator + path + File.separator +"exports"+File.separator+type+ File.separator;

		Hashtable retHash = new Hashtable();

		if( !isInsideRepository(repository) ){
			retHash.put("result","false");
			retHash.put("fileName","");
			retHash.put("file","");
			return retHash;
		}
		boolean isError = false;

		// File.listFiles guarantees no order, so with several files, which one comes first depends
		// on the file system. A missing directory yields null, which falls through to the
		// not-found branch.
		File[] files = new File(repository).listFiles( new ExportFileFilter() );
		File errorFlag = new File(repository + File.separator + errorMarkFile);

	  if(errorFlag.exists()){
	  	isError =true;

	  }


  	if(isError){
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		retHash.put("file",errorFlag.getAbsolutePath());
  	}else if(files!=null && files.length > 0 && files[0].exists()){
  		try{
  			retHash.put("result","true");
  			retHash.put("fileName",files[0].getName());
  			retHash.put("file",files[0].getAbsolutePath());

  		}catch(Exception e){
  			retHash.put("result","false");
  			retHash.put("fileName","");
  			this.writeTextFile(repository+"errorfile.json", e.getMessage());
    		retHash.put("file",repository+"errorfile.json");

  		}
  	}else{
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		this.writeTextFile(repository+"errorfile.json","File Not Fount.");
  		retHash.put("file",repository+"errorfile.json");
  	}


		return retHash;
	}

	/**
	 * Gzips one image and returns the compressed copy. The source is
	 * <root>/<path>/<type>/<index>-<pagenum>/images/<fileName> and the copy is written beside it
	 * as "<fileName>.gzip". For example, index 0, pagenum 3 and img1.png give
	 * ".../0-3/images/img1.png.gzip". The error mark is looked up in <root>/<path>/<type>/.
	 */
	public Hashtable getImageFile(String path , String type , String index , String pagenum , String fileName ) {

		String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		String repository = repository_path + File.separator + path + File.separator + type+ File.separator;

		Hashtable retHash = new Hashtable();

		String endfile = repository + index+"-"+ pagenum + File.separator + "images" + File.separator + fileName ;
		// Both the type directory and the full image path are checked, since index, pagenum and
		// fileName are only joined in after the first path.
		if( !isInsideRepository(repository) || !isInsideRepository(endfile) ){
			retHash.put("result","false");
			retHash.put("fileName","");
			retHash.put("file","");
			return retHash;
		}
		String zipFile = endfile + ".gzip";
	  File errorFlag = new File(repository + errorMarkFile);
	  File imgFile = new File(endfile);

  	if(errorFlag.exists()){
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		retHash.put("file",errorFlag.getAbsolutePath());
  	}else if( imgFile.exists() ){
  		FileInputStream in = null;
  		try{

  			in = new FileInputStream(endfile);

  	    // The .gzip copy is rewritten on every call. file points to the compressed copy, while
  	    // fileName stays the original image name.
  	    GzipUtil.gzip(in, new FileOutputStream(zipFile));

  	    retHash.put("result","true");
  	    retHash.put("fileName",fileName);
  	    retHash.put("file",zipFile);

  		}catch( Exception e){
  			retHash.put("result","false");
  			retHash.put("fileName","");
  			this.writeTextFile(repository+"errorfile.json", e.getMessage());
    		retHash.put("file",repository+"errorfile.json");
  		}finally{
  			if(in != null){
  				try{
  					in.close();
  				}catch(IOException ioe){

  				}
  			}
  			if(in != null){
  				try{
  					in.close();
  				}catch(IOException ioe){

  				}
  			}
  		}
  	}else{
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		this.writeTextFile(repository+"errorfile.json","File Not Fount.");
  		retHash.put("file",repository+"errorfile.json");
  	}


		return retHash;
	}

  /**
   * Starts a print task (type 6) from already parsed contents and mapper properties, then builds
   * the token response right after start() without reading any task result.
   */
  public JSONObject requestSchedulerPrint( SortProperties contentsData , SortProperties mapperData,  String formatReportUrl,  String separator, int seedNum) throws SchedulerException{
  	String[] tokenArray = RequestToken.tokenize( 5 ,  formatReportUrl);

    // check receive busy status
    while (PropertiesManager.getIdleTimeActive()) {
      try {
        // Waits in 100 ms sleeps while PropertiesManager reports the idle-time flag as active.
        // There is no timeout, and interruptions are swallowed, so the loop keeps waiting.
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }

    // Stamped only after the wait ends, before the udl, trace and task are built.
    PropertiesManager.setIdleTime(System.currentTimeMillis());

    // internal token(udl) generate
		String udl = formatReportUrl+"/pdf/"+  tokenArray[1] +";RequestSchedulerPrint";

		TraceRequest traceRequest = new TraceRequest();
		
		traceRequest.udl = udl;
		traceRequest.properties = mapperData;
		traceRequest.command = "RequestSchedulerPrint";

		PropertiesManager.setTraceUDL( traceRequest );
		if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
			monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
		}

    //print task make work start here (task type 6)
		SvgExportTask svgExportTask = new SvgExportTask(contentsData ,mapperData,  formatReportUrl, 6
				);
		svgExportTask.taskId = udl;
		svgExportTask.start();


		String token;
		// A non-zero seedNum encodes the token with TokenEncoder; zero returns it in plain form.
		// For example, url "r1" with separator "p2" gives "r1@SEP@p2".
		if (seedNum != 0) {
			token = TokenEncoder.encode(formatReportUrl+"@SEP@"+separator, seedNum);
		}else {
			token = formatReportUrl+"@SEP@"+separator;
		}
		JSONObject response = new JSONObject();
		response.put("token", token);
		response.put(errCodeKey, new Integer(0));
		response.put(errMsgKey, "");

		return response;
	}

  /**
   * Reports a scheduler print job's progress from marker files in <root>/<target>/exports/pdf/.
   * Every outcome, including an exception, publishes a TraceStatus whose result is "true" only
   * when export_end.mark was found.
   */
  public JSONObject checkSchedulerPrint( String target ,  String separator){
		JSONObject result = new JSONObject();
		String errorMsg = "";
	  boolean complete = false;


		try{
	    String feature = "pdf";
	    String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
			String repository = repository_path + File.separator + target + File.separator +"exports"+File.separator+feature+ File.separator;
			File repositoryFile = new File(repository);
			File errorFile = new File(repository + errorMarkFile);
			File endFlag = new File(repository + exportEndMarkFile);

			// Checks run in a fixed order: missing directory, then error.mark, then
			// export_end.mark. An error mark therefore wins even after the end mark appears.
			if( !repositoryFile.exists() ){

				result.put(errCodeKey, new Integer(20705011));
				result.put(errMsgKey, "Report has expired.");
				result.put(this.completeKey, new Boolean(false));
		    errorMsg ="Report has expired.";

	    }else if( errorFile.exists() ){
	    	// errmsg is the raw text of error.json. If that file cannot be read, readTextFile
	    	// returns a "<path> read error : ..." string instead, and that string is sent.
	    	String jsonStr = this.readTextFile(repository + errorJsonFile);
	    	errorMsg = jsonStr;
				result.put(errCodeKey, new Integer(20705009));
				result.put(errMsgKey, jsonStr);
				result.put(this.completeKey, new Boolean(false));

	    }else if( endFlag.exists() ){
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, "");
				result.put(this.completeKey, new Boolean(true));
				complete = true;

	    }else{
				// Still running: errcode 0 with errmsg set to null, whereas a finished job carries
				// an empty-string errmsg.
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, null);
				result.put(this.completeKey, new Boolean(false));
	    }

		}catch(Exception e){
			log.error(e.getMessage(), e);
			errorMsg =e.getMessage();
			result.put(errCodeKey, new Integer(20705007));
			result.put(errMsgKey, e.getMessage());
			result.put(this.completeKey, new Boolean(false));
		}


		TraceStatus traceStatus = new TraceStatus();
		traceStatus.udl = target+";CheckSchedulerPrint";
		traceStatus.command = "CheckSchedulerPrint";
		traceStatus.result = complete+"";
		SortProperties proc = new SortProperties();
		proc.setProperty("global.processorid", separator);
		traceStatus.properties = proc;
		traceStatus.message = errorMsg;

		PropertiesManager.setTraceUDL( traceStatus );

		return result;

	}


  /**
   * Same lookup as getExportFileInfo with type fixed to "pdf". It returns the first filtered file,
   * without requiring export_end.mark and without zipping.
   */
  public Hashtable getPdfFile(String path ) {

		String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		String repository = repository_path + File.separator + path + File.separator +"exports"+File.separator+"pdf"+ File.separator;

		Hashtable retHash = new Hashtable();

		if( !isInsideRepository(repository) ){
			retHash.put("result","false");
			retHash.put("fileName","");
			retHash.put("file","");
			return retHash;
		}
		boolean isError = false;

		File[] files = new File(repository).listFiles( new ExportFileFilter() );
		File errorFlag = new File(repository + File.separator + errorMarkFile);

	  if(errorFlag.exists()){
	  	isError =true;

	  }


  	if(isError){
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		retHash.put("file",errorFlag.getAbsolutePath());
  	}else if(files!=null && files.length > 0 && files[0].exists()){
  		try{
  			retHash.put("result","true");
  			retHash.put("fileName",files[0].getName());
  			retHash.put("file",files[0].getAbsolutePath());

  		}catch(Exception e){
  			retHash.put("result","false");
  			retHash.put("fileName","");
  			this.writeTextFile(repository+"errorfile.json", e.getMessage());
    		retHash.put("file",repository+"errorfile.json");

  		}
  	}else{
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		this.writeTextFile(repository+"errorfile.json","File Not Fount.");
  		retHash.put("file",repository+"errorfile.json");
  	}


		return retHash;
	}

  
  /**
   * Export counterpart of requestSchedulerPrint. It uses the same idle wait and token scheme, with
   * task type 7, tokenize(6) and an "/export/" udl segment.
   */
  public JSONObject requestSchedulerExport( SortProperties contentsData , SortProperties mapperData,  String formatReportUrl,  String separator, int seedNum) throws SchedulerException{
  	String[] tokenArray = RequestToken.tokenize( 6 ,  formatReportUrl);
  	
      // check receive busy status
      while (PropertiesManager.getIdleTimeActive()) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }
      }
      
      PropertiesManager.setIdleTime(System.currentTimeMillis());
  	
  	
      // internal token(udl) generate
  		String udl = formatReportUrl+"/export/"+  tokenArray[1] +";RequestSchedulerExport";
  		
		TraceRequest traceRequest = new TraceRequest();
		traceRequest.udl = udl;
		traceRequest.properties = mapperData;
		traceRequest.command = "RequestSchedulerExport";

		PropertiesManager.setTraceUDL( traceRequest );
		if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
			monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
		}
		
      //export task make work start here (task type 7)
  		SvgExportTask svgExportTask = new SvgExportTask(contentsData ,mapperData,  formatReportUrl, 7);
  		svgExportTask.taskId = udl;
  		svgExportTask.start();


  		String token;
  		if (seedNum != 0) {
  			token = TokenEncoder.encode(formatReportUrl+"@SEP@"+separator, seedNum);
  		}else {
  			token = formatReportUrl+"@SEP@"+separator;
  		}
  		JSONObject response = new JSONObject();
  		response.put("token", token);
  		response.put(errCodeKey, new Integer(0));
  		response.put(errMsgKey, "");

  		return response;
  	}

  /**
   * Same check order and trace as checkSchedulerPrint, but over exports/export/. Both the
   * error.mark case and an unexpected exception report code 20705005.
   */
  public JSONObject checkSchedulerExport( String target ,  String separator){
		JSONObject result = new JSONObject();
		String errorMsg = "";
	  boolean complete = false;


		try{
	    String feature = "export";
	    String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
			String repository = repository_path + File.separator + target + File.separator +"exports"+File.separator+feature+ File.separator;
			File repositoryFile = new File(repository);
			File errorFile = new File(repository + errorMarkFile);
			File endFlag = new File(repository + exportEndMarkFile);

			if( !repositoryFile.exists() ){

				result.put(errCodeKey, new Integer(20705011));
				result.put(errMsgKey, "Report has expired.");
				result.put(this.completeKey, new Boolean(false));
		    errorMsg ="Report has expired.";

	    }else if( errorFile.exists() ){
	    	String jsonStr = this.readTextFile(repository + errorJsonFile);
	    	errorMsg = jsonStr;
				result.put(errCodeKey, new Integer(20705005));
				result.put(errMsgKey, jsonStr);
				result.put(this.completeKey, new Boolean(false));

	    }else if( endFlag.exists() ){
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, "");
				result.put(this.completeKey, new Boolean(true));
				errorMsg = "";
				complete = true;

	    }else{
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, null);
				result.put(this.completeKey, new Boolean(false));
	    }

		}catch(Exception e){
			log.error(e.getMessage(), e);
			errorMsg =e.getMessage();
			result.put(errCodeKey, new Integer(20705005));
			result.put(errMsgKey, e.getMessage());
			result.put(this.completeKey, new Boolean(false));
		}


		TraceStatus traceStatus = new TraceStatus();
		traceStatus.udl = target+";CheckSchedulerExport";
		traceStatus.command = "CheckSchedulerExport";
		traceStatus.result = complete+"";
		SortProperties proc = new SortProperties();
		proc.setProperty("global.processorid", separator);
		traceStatus.properties = proc;
		traceStatus.message = errorMsg;

		PropertiesManager.setTraceUDL( traceStatus );

		return result;

	}


  /**
   * Returns the result in <root>/<path>/exports/export/. A single filtered file is returned as it
   * is; several are zipped into noname.zip. Unlike getExportFile, export_end.mark is not required.
   */
  public Hashtable getExportFiles(String path  , String separator) {

		String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		String repository = repository_path + File.separator + path + File.separator +"exports"+File.separator+"export"+ File.separator;

		Hashtable retHash = new Hashtable();

		if( !isInsideRepository(repository) ){
			retHash.put("result","false");
			retHash.put("fileName","");
			retHash.put("file","");
			return retHash;
		}
		boolean isError = false;

		File[] files = new File(repository).listFiles( new ExportFileFilter() );
		File errorFlag = new File(repository + File.separator + errorMarkFile);

	  if(errorFlag.exists()){
	  	isError =true;

	  }


  	if(isError){
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		retHash.put("file",errorFlag.getAbsolutePath());
  	}else if(files!=null && files.length > 0 && files[0].exists()){


  		if( files.length > 1 ){
  			try{
  				Object obj = null;
	  		// An empty charset string is passed, so zipFiles picks its constructor according to
	  		// StringUtil.isEmpty on that string.
	  		zipFiles(files, repository + "noname" +".zip", "");
	  		File	returnFile = new File(repository+"noname"+".zip");
	  		retHash.put("result","true");
	  		retHash.put("fileName", returnFile.getName());
	  		retHash.put("file",returnFile.getAbsolutePath());
  			}catch(CompressException ce){
  	  		retHash.put("result","false");
  	  		retHash.put("fileName","");
  	  		this.writeTextFile(repository+"errorfile.json", ce.getMessage());
  	  		retHash.put("file",repository+"errorfile.json");
  	  	}

  		}else{

	  		retHash.put("result","true");
  			retHash.put("fileName",files[0].getName());
  			retHash.put("file",files[0].getAbsolutePath());
  		}

  	}else{
  		retHash.put("result","false");
  		retHash.put("fileName","");
  		this.writeTextFile(repository+"errorfile.json","File Not Fount.");
  		retHash.put("file",repository+"errorfile.json");
  	}


		return retHash;
	}
  
  

  /**
   * JSON key names shared by the JSONObject responses in this class. The check methods and
   * checkStatus also read completeKey from request entries.
   */
  static String errCodeKey = "errcode";
  static String errMsgKey = "errmsg";
	static String completeKey = "complete";
	static String infoKey = "info";

	public SvgViewerApi() {}

	/**
	 * Resolves both the repository root and target with getCanonicalPath, which removes "..", then
	 * requires the target to lie under the root. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideRepository(String target) {
		try {
			String base = new File(PropertiesManager.getSVGViewerRepositoryPath() + File.separator).getCanonicalPath();
			String resolved = new File(target).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			// The appended separator stops a sibling such as /data/repo2 from matching root
			// /data/repo. The equality branch accepts the root itself, because canonical paths
			// drop a trailing separator: "/data/repo" + "/" equals base. "/data/repo/a/../../etc"
			// resolves to "/data/etc" and fails.
			return resolved.startsWith(base) || (resolved + File.separator).equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	// token으로 지정된 export 작업의 진행 상태 확인
  public JSONObject checkExport( String path , String propertyString ){
		JSONObject result = new JSONObject();
		try{
			// If the entry is missing, concatenation yields the directory name "null", which is
			// normally absent and so reads as expired. A non-String value throws
			// ClassCastException, which is caught below as 20705007.
			String token = (String) PropertyStringParser.parseMap( propertyString ).get("token");
			String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
			String repository = repository_path + File.separator + path + File.separator +"exports"+File.separator+token+ File.separator;
			File repositoryFile = new File(repository);
			File errorFile = new File(repository + errorMarkFile);
			File endFlag = new File(repository + exportEndMarkFile);

			if( !repositoryFile.exists() ){
				result.put(errCodeKey, new Integer(20705011));
				result.put(errMsgKey, "Report has expired.");
				result.put(completeKey, new Boolean(false));
	    }else if( errorFile.exists() ){
				result.put(errCodeKey, new Integer(20705005));
				result.put(errMsgKey, this.readTextFile(repository + errorJsonFile));
				result.put(completeKey, new Boolean(false));
	    }else if( endFlag.exists() ){
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, "");
				result.put(completeKey, new Boolean(true));
	    }else{
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, null);
				result.put(completeKey, new Boolean(false));
	    }
		}catch(Exception e){
			log.error(e.getMessage(), e);
			result.put(errCodeKey, new Integer(20705007));
			result.put(errMsgKey, e.getMessage());
			result.put(completeKey, new Boolean(false));
		}
		return result;
	}

	// token으로 지정된 print 작업의 진행 상태 확인
  public JSONObject checkPrint( String path , String propertyString ){
		JSONObject result = new JSONObject();
		try{
			String token = (String) PropertyStringParser.parseMap( propertyString ).get("token");
			String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
			String repository = repository_path + File.separator + path + File.separator +"exports"+File.separator+token+ File.separator;
			File repositoryFile = new File(repository);
			File errorFile = new File(repository + errorMarkFile);
			File endFlag = new File(repository + exportEndMarkFile);

			if( !repositoryFile.exists() ){
				result.put(errCodeKey, new Integer(20705011));
				result.put(errMsgKey, "Report has expired.");
				result.put(completeKey, new Boolean(false));
	    }else if( errorFile.exists() ){
				result.put(errCodeKey, new Integer(20705009));
				result.put(errMsgKey, this.readTextFile(repository + errorJsonFile));
				result.put(completeKey, new Boolean(false));
	    }else if( endFlag.exists() ){
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, "");
				result.put(completeKey, new Boolean(true));
	    }else{
				result.put(errCodeKey, new Integer(0));
				result.put(errMsgKey, null);
				result.put(completeKey, new Boolean(false));
	    }
		}catch(Exception e){
			log.error(e.getMessage(), e);
			result.put(errCodeKey, new Integer(20705007));
			result.put(errMsgKey, e.getMessage());
			result.put(completeKey, new Boolean(false));
		}
		return result;
	}

	/**
	 * Parses the digits before the first dot: "12.data" gives 12, and "abc.json" gives 0 through
	 * the NumberFormatException branch. A name with no dot makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException, which is not caught here.
	 */
	public static int parseLeadingInt(String inputStr)
	{
	    try
	    {
	        return Integer.parseInt(inputStr.substring(0, inputStr.indexOf(".")));
	    } catch (NumberFormatException nfe)
	    {
	        return 0;
	    }
	}


  /**
   * Picks the paper info that applies to the newest page data file and parses it as a JSON array.
   * Null is returned when either list is null or empty; an empty array is returned when no
   * paperinfo file qualifies.
   */
  public JSONArray findPaperInfo(String repPath , String[] ingRuntimeFileInfo ,
  		String[] paperinfoInfo , boolean flag){
		 String paperInfoStr = "[]";
		
		if( ingRuntimeFileInfo==null || ingRuntimeFileInfo.length==0 )
			return null;
		
		if( paperinfoInfo==null || paperinfoInfo.length ==0 )
			return null;
		
		JSONArray paperInfoArr = new JSONArray();
		
		// checkStatus sorts both arrays highest number first. [0] is therefore the newest .data
		// file, and the loop stops at the first, that is highest, paperinfo number that qualifies.
		int DdStart = parseLeadingInt( ingRuntimeFileInfo[0]);
		for(int i = 0 ; i<paperinfoInfo.length ; i++ ){
			
			int PiStart = parseLeadingInt( paperinfoInfo[i] );
			String filePath = repPath+"paperinfo"+ File.separator + paperinfoInfo[i];
			File file = new File( filePath );
			
			// With flag true a paperinfo number may equal the page number; with flag false it must
			// be strictly lower. For example, with page 7 and paperinfo files 9, 7 and 3, flag
			// true picks 7.json and flag false picks 3.json.
			if(flag && DdStart >= PiStart && file.exists() ){
				paperInfoStr = this.readTextFile( filePath );
				break;
			}else if( !flag && DdStart > PiStart && file.exists() ){
				paperInfoStr = this.readTextFile( filePath );
				break;
			}else{
				continue;
			}
		
		}
		
		
		// A parse failure, or JSON that is not an array (cast error), leaves the array holding one
		// object under "parser error". A read error also lands here, because readTextFile's
		// message text is not valid JSON.
		try{
			JSONParser jsonParser = new JSONParser();
			paperInfoArr = (JSONArray) jsonParser.parse( paperInfoStr );
		}catch(Exception e){
			e.printStackTrace();
			log.error(e.getMessage(), e);
			JSONObject notThing = new JSONObject();
			notThing.put("parser error" , e.getMessage());
			paperInfoArr.add( notThing );
		}
		
		return paperInfoArr;
  	
  }
  
  /**
   * Merges on-disk progress into the client's docinfo list. Each entry not yet marked init or
   * complete is updated from doc_init and doc_end marks, page data counts and paper info.
   * frame_end.mark at the report root sets total_complete. Error results echo the parsed request
   * with errcode and errmsg added; the normal result is a fresh object holding only errcode,
   * errmsg, docinfo, total_complete and frame_end.
   */
  public JSONObject checkStatus(String path, String paperInfoMap, String separator ) {
		  		
	if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
		monitorLog.info(formatLog( path + ";CheckStatus" , "CHK",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
	}
  	
	JSONObject returnPaperInfo =  new JSONObject();
	JSONArray returnDocInfo =  new JSONArray();
		  	
	try{
		String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		String repository = repository_path + File.separator + path + File.separator;
		JSONParser jsonParser = new JSONParser();
		// paperInfoMap must be a JSON object with a "docinfo" array. Anything else throws, and the
		// outer catch then reports 20705002 with the exception message.
		JSONObject paperInfo = (JSONObject) jsonParser.parse(paperInfoMap);
	
		JSONArray docInfo = (JSONArray)paperInfo.get("docinfo");
	
		String errFlag = null;
		// Missing directory and error.mark both return the request object itself with 20705002
		// added, and publish a "false" trace. processorid defaults to the separator when the
		// request does not set it.
		if( !(new File(repository).exists())){
			returnPaperInfo =  paperInfo;
			returnPaperInfo.put(errCodeKey, new Integer(20705002));
			returnPaperInfo.put(errMsgKey, "Directory not found");
		   
			TraceStatus traceStatus = new TraceStatus();
			traceStatus.udl = path+";CheckStatus";
			traceStatus.command = "CheckStatus";
			traceStatus.result = "false";
			SortProperties proc = PropertyStringParser.parseProperties(paperInfoMap, separator); 
			if( proc.get("global.processorid")==null)
				proc.setProperty("global.processorid", separator);
			traceStatus.properties = proc;
			traceStatus.message = "Directory not found";
			
			PropertiesManager.setTraceUDL( traceStatus );

			return returnPaperInfo;
		}else if( new File(repository+errorMarkFile).exists()){
			errFlag = this.readTextFile(repository + errorJsonFile);
			returnPaperInfo =  paperInfo;
			returnPaperInfo.put(errCodeKey, new Integer(20705002));
			returnPaperInfo.put(errMsgKey, errFlag);
			
			TraceStatus traceStatus = new TraceStatus();
			traceStatus.udl = path+";CheckStatus";
			traceStatus.command = "CheckStatus";
			traceStatus.result = "false";
			SortProperties proc = PropertyStringParser.parseProperties(paperInfoMap, separator); 
			if( proc.get("global.processorid")==null)
				proc.setProperty("global.processorid", separator);
			traceStatus.properties = proc;
			traceStatus.message = errFlag;
			
			PropertiesManager.setTraceUDL( traceStatus );
			return returnPaperInfo;
		}
		
		returnPaperInfo.put(errCodeKey, new Integer(0));
		returnPaperInfo.put(errMsgKey, "");
		
		JSONObject docInitInfo;
		
		// Each entry needs "index" plus Boolean "init" and "complete" values. A missing or
		// non-Boolean value throws inside the loop and ends the whole call in the catch branch.
		for( int i=0 ; i< docInfo.size() ; i++){
			docInitInfo = (JSONObject)docInfo.get(i);
			String docIndex = docInitInfo.get("index").toString();
			boolean isDocInit =( (Boolean)docInitInfo.get("init") ).booleanValue();
			boolean isDocEnd =( (Boolean)docInitInfo.get(completeKey) ).booleanValue();
			String editFile = repository+"docs" +  File.separator + docIndex + File.separator;
			
			
			//idx의 doc init이 완료하였는지 여부를 구하기 위해
			if(!isDocInit){
				// Without doc_init.mark, the entry is left with init false and doc_init null, so a
				// later poll checks it again.
				if( new File(editFile+docInitMarkFile).exists()){
					docInitInfo.put( "doc_init" , this.readJsonFile(editFile + docInitJsonFile));
					docInitInfo.put("init", new Boolean(true));
				}else{
					docInitInfo.put( "doc_init", null);
					docInitInfo.put("init", new Boolean(false));
				}
			}
			
			//idx의 doc init이 완료하였는지 여부를 구하기 위해 end
			
			//idx의 doc end가 완료하였는지 여부를 구하기 위해
			if(!isDocEnd){
				
				// The end mark is read before the listings are taken. A page file written between
				// the two steps is still counted in this poll.
				boolean isDocEndComplete =  new File(editFile+docEndMarkFile).exists();
				
				// Lists the page data files of this document. null, for a missing folder, leaves
				// the count at 0, and findPaperInfo then returns null.
				String[] ingRuntimeFileInfo = new File(editFile+"ingpageinfo").list( 
						new FilenameFilter(){
					    	private String suffix = ".data";
					        
			    			public boolean accept(File pathname, String name) {
			    				// pathname is the listed folder and name the entry inside it, so
			    				// the exists() test is on the folder, not on each file.
			    				return ((pathname.exists()) && name.endsWith(suffix));
			    			}

					    });
				
				
				int ingRuntimeFileCnt = 0;
				
				if( ingRuntimeFileInfo !=null){
					
					ingRuntimeFileCnt = ingRuntimeFileInfo.length;
					
					// 번호 내림차순 정렬
					Arrays.sort(ingRuntimeFileInfo, new Comparator(){
						public int compare(Object o1, Object o2) {
							// Orders names by parseLeadingInt, highest first, so "10.data"
							// precedes "9.data" even though it would sort earlier as a string.
							return parseLeadingInt(o1.toString()) > parseLeadingInt(o2.toString()) ? -1 : 1;
						}
					});
				}
				
				String[] paperinfoInfo = new File(editFile+"paperinfo").list( 
						new FilenameFilter(){
					    	private String suffix = ".json";
					        
			    			public boolean accept(File pathname, String name) {
			    				return ((pathname.exists()) && name.endsWith(suffix));
			    			}

					    });
					if( paperinfoInfo!=null){
						Arrays.sort(paperinfoInfo, new Comparator(){
							public int compare(Object o1, Object o2) {
								return parseLeadingInt(o1.toString()) > parseLeadingInt(o2.toString()) ? -1 : 1;
							}
						});
					}
				
				
				// Once doc_end.mark exists, pagecnt is the full number of data files and paper
				// info may match the newest page itself. Later polls that send complete true skip
				// this entry entirely.
				if( isDocEndComplete ){
					docInitInfo.put(completeKey, new Boolean(true));
					docInitInfo.put( "doc_end" , this.readJsonFile(editFile + docEndJsonFile));
					docInitInfo.put( "paperinfo", 
							this.findPaperInfo(editFile, ingRuntimeFileInfo, paperinfoInfo, true));
					docInitInfo.put("pagecnt", new Integer(ingRuntimeFileCnt));
					
				}else{
					docInitInfo.put(completeKey, new Boolean(false));
					docInitInfo.put( "doc_end", null);
					docInitInfo.put( "paperinfo", 
							this.findPaperInfo(editFile, ingRuntimeFileInfo, paperinfoInfo, false));
					// While the document is still running, the newest data file is not counted.
					// Four files give pagecnt 3, and zero files give -1, which is clamped to 0.
					if(--ingRuntimeFileCnt<0)
						ingRuntimeFileCnt = 0;
					docInitInfo.put("pagecnt", new Integer(ingRuntimeFileCnt));
				}
				
			}
			//idx의 doc end가 완료하였는지 여부를 구하기 위해 end					
			
			returnDocInfo.add(docInfo.get(i));
		}
		// Entries are modified in place, so unchanged fields sent by the client come back as they
		// were sent, including for entries that skipped both blocks.
		returnPaperInfo.put("docinfo", returnDocInfo);
		
		
		// Only a completed frame publishes a success trace; an in-progress poll publishes no trace
		// at all.
		if( (new File(repository+frameEndMarkFile)).exists()){
			returnPaperInfo.put("total_complete", new Boolean(true));
			returnPaperInfo.put( "frame_end", this.readJsonFile(repository + frameEndJsonFile));
			
		
			TraceStatus traceStatus = new TraceStatus();
			traceStatus.udl = path+";CheckStatus";
			traceStatus.command = "CheckStatus";
			traceStatus.result = "true";
			SortProperties proc = PropertyStringParser.parseProperties(paperInfoMap, separator); 
			if( proc.get("global.processorid")==null)
				proc.setProperty("global.processorid", separator);
			traceStatus.properties = proc;
			traceStatus.message = "";
			
			PropertiesManager.setTraceUDL( traceStatus );	
		
		}else{
			returnPaperInfo.put("total_complete", new Boolean(false));
			returnPaperInfo.put( "frame_end", null);
		}
	
		
		return returnPaperInfo;
	}catch(Exception e){
		
		// The catch returns returnPaperInfo as far as it was filled, which may already hold
		// errcode 0 before being overwritten with 20705002.
		TraceStatus traceStatus = new TraceStatus();
		traceStatus.udl = path+";CheckStatus";
		traceStatus.command = "CheckStatus";
		traceStatus.result = "false";
		SortProperties proc = PropertyStringParser.parseProperties(paperInfoMap, separator); 
		if( proc.get("global.processorid")==null)
			proc.setProperty("global.processorid", separator);
		traceStatus.properties = proc;
		traceStatus.message = e.getMessage();
		
	    PropertiesManager.setTraceUDL( traceStatus );
		log.error(e.getMessage(), e);
		returnPaperInfo.put(errCodeKey, new Integer(20705002));
		returnPaperInfo.put(errMsgKey, e.getMessage());
		return returnPaperInfo;
	}
}

  /**
   * Starts an export task (type 2) on an existing report and returns tokenArray[1] as the token.
   * The udl's "exports/<token>" segment has the same shape as the directory checkExport polls. The
   * task is started and not awaited.
   */
  public JSONObject requestExport( String formatReportUrl, String propertyString, String separator) throws SchedulerException{
  	  	
			String[] tokenArray = RequestToken.tokenize( 3 ,  formatReportUrl);

		    String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
		    String repository = repository_path + File.separator + formatReportUrl;
		    File repositoryDir = new File( repository );
		    // An expired report returns code 27000008 before the idle wait, so such requests never
		    // queue behind the busy flag.
		    if( !repositoryDir.exists()){
		    	JSONObject response = new JSONObject();
		    	response.put("token", tokenArray[1]);
		    	response.put(errCodeKey, new Integer(27000008));
		    	response.put(errMsgKey, "Report has expired.");
		    	return response;
		    }


		    // check receive busy status
		    while (PropertiesManager.getIdleTimeActive()) {
		      try {
		        Thread.sleep(100);
		      } catch (Exception e) {
		      }
		    }

		    PropertiesManager.setIdleTime(System.currentTimeMillis());

		    // internal token(udl) generate
		    String udl = formatReportUrl+"/exports/"+  tokenArray[1] +";RequestExport";

			// Parsed mapper properties go both into the trace and onto the task's exportMap. The
			// task also receives the raw propertyString in its constructor.
			SortProperties mapperMap = PropertyStringParser.parseProperties( propertyString, separator);
			TraceRequest traceRequest = new TraceRequest();
			traceRequest.udl = udl;
			traceRequest.command = "RequestExport";
			traceRequest.properties = mapperMap;
			
			PropertiesManager.setTraceUDL( traceRequest );
			
			if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
				monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
			}

		    // export task make work start here (task type 2)
			SvgExportTask svgExportTask = new SvgExportTask(formatReportUrl ,  tokenArray ,  propertyString,2);
			svgExportTask.taskId = udl;
			svgExportTask.processorId = separator;
			svgExportTask.exportMap = mapperMap;
			svgExportTask.start();

			JSONObject response = new JSONObject();
	    	// The token is the bare tokenArray[1], not the "@SEP@"-joined, optionally encoded form
	    	// the scheduler requests return.
	    	response.put("token", tokenArray[1]);
	    	response.put(errCodeKey, new Integer(0));
	    	response.put(errMsgKey, "");

	    	return response;
	  
	}
  
/**
 * Same flow as requestExport, with task type 5 and ";RequestPrint" in the udl. The token it
 * returns is what checkPrint reads from its "token" entry.
 */
public JSONObject requestPrint( String formatReportUrl, String propertyString, String separator) throws SchedulerException{
	  	  	
				String[] tokenArray = RequestToken.tokenize( 3 ,  formatReportUrl);

			    String repository_path = PropertiesManager.getSVGViewerRepositoryPath();
			    String repository = repository_path + File.separator + formatReportUrl;
			    File repositoryDir = new File( repository );
			    if( !repositoryDir.exists()){
			    	JSONObject response = new JSONObject();
			    	response.put("token", tokenArray[1]);
			    	response.put(errCodeKey, new Integer(27000008));
			    	response.put(errMsgKey, "Report has expired.");
			    	return response;
			    }


			    // check receive busy status
			    while (PropertiesManager.getIdleTimeActive()) {
			      try {
			        Thread.sleep(100);
			      } catch (Exception e) {
			      }
			    }

			    PropertiesManager.setIdleTime(System.currentTimeMillis());

			    // internal token(udl) generate
			    String udl = formatReportUrl+"/exports/"+  tokenArray[1] +";RequestPrint";

				TraceRequest traceRequest = new TraceRequest();
				SortProperties mapperMap = PropertyStringParser.parseProperties( propertyString, separator);
				traceRequest.udl = udl;
				traceRequest.command = "RequestPrint";
				traceRequest.properties = mapperMap;
				
				PropertiesManager.setTraceUDL( traceRequest );
				if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
					monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
				}

			    // print task make work start here (task type 5)
				SvgExportTask svgExportTask = new SvgExportTask(formatReportUrl ,  tokenArray ,  propertyString,5);
				svgExportTask.taskId = udl;
				svgExportTask.processorId = separator;
				svgExportTask.exportMap = mapperMap;
				svgExportTask.start();

				JSONObject response = new JSONObject();
		    	response.put("token", tokenArray[1]);
		    	response.put(errCodeKey, new Integer(0));
		    	response.put(errMsgKey, "");

		    	return response;
		  
		}

  /**
   * 새 Frame 생성 작업을 시작하고 token을 반환
   */
  public   JSONObject newFrame(SortProperties contentsData , SortProperties mapperData, String formatReportUrl, String separator , int seedNum)
      throws SchedulerException {

  	// Starts a new-frame task (type 1) and returns the scheduler-style token plus an "info" entry
  	// holding the text "{}".
  	JSONObject response = null;
  	String token = null;
  	
    String repository_path = PropertiesManager.getSVGViewerRepositoryPath();

    // check receive busy status
    while (PropertiesManager.getIdleTimeActive()) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }
    
    
    // The udl is the report path with ";NewFrame" appended; there is no token segment, since
    // tokenize is not called here.
    String udl = formatReportUrl+";NewFrame";
    TraceRequest traceRequest = new TraceRequest();
	traceRequest.udl = udl;
	traceRequest.command = "NewFrame";
	traceRequest.properties = mapperData;

	PropertiesManager.setTraceUDL( traceRequest );
	if( LogConfigurator.flags==1||LogConfigurator.flags==3||LogConfigurator.flags==5||LogConfigurator.flags==7){
    	monitorLog.info(formatLog( udl , "REQ",  PeriodicCheckThread.memoryLimiter.getConcurrentCount() ,  PeriodicCheckThread.memoryLimiter.getWaitQueueCount()  ));
	}

    // Unlike the other waiting requests, here the idle time is stamped after the trace and monitor
    // log, just before the task starts.
    PropertiesManager.setIdleTime(System.currentTimeMillis());

    // new frame task (task type 1)
    SvgExportTask svgExportTask = new SvgExportTask(contentsData ,mapperData,  formatReportUrl, 1);
	svgExportTask.taskId = udl;
	// The report directory is created after start(). mkdirs is skipped when it already exists, so
	// whether the task or this line makes it first, the directory exists once the method returns.
	svgExportTask.start();

      String repository = repository_path + File.separator + formatReportUrl + File.separator;

      File file = new File(repository);
      if(!file.exists() ) file.mkdirs();

    Object obj = null;
      if (seedNum != 0) {
				token = TokenEncoder.encode(formatReportUrl+"@SEP@"+separator, seedNum);
			}else {
				token = formatReportUrl+"@SEP@"+separator;
			}
			response = new JSONObject();
			response.put("token", token);
			response.put(errCodeKey, new Integer(0));
			response.put(errMsgKey, "");
			// info is a JSON string "{}", not a nested object.
			response.put(infoKey, "{}");

		return response;
	}

  /**
   * Reads the whole file as UTF-8. On an IOException it logs the error and returns "<fn> read
   * error : <message>" instead of throwing, so callers pass that text on as a normal message.
   */
  private String readTextFile(String fn) {
		BufferedInputStream rfs = null;
		ByteArrayOutputStream baos = null;

		String s = "";
		try {
			rfs = new BufferedInputStream(new FileInputStream(fn));
			baos = new ByteArrayOutputStream();
			byte[] bfs = new byte[2048];
			int line;
			while ((line = rfs.read(bfs)) != -1) {
				baos.write(bfs, 0, line);
			}
			s = new String(baos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			s = fn + " read error : " + e.getMessage();
			log.error(s, e);
		}finally {
			try {
				if (rfs != null)
					rfs.close();
			} catch (IOException e) {
			}
      try {
        if (baos != null)
        	baos.close();
      } catch (IOException e) {
      }
		}

		return s;
	}

	/*---------------------------------------------------------------
	 * method : readJsonFile(String fn)
	 * content : read json file
	 ---------------------------------------------------------------*/
	private JSONObject readJsonFile(String fn) {
		// Reads and parses a JSON object. Any failure, including a missing file or JSON that is
		// not an object, returns an object holding only a "parser error" entry, so checkStatus
		// always has a non-null value to store.
		BufferedInputStream rfs = null;
		ByteArrayOutputStream baos = null;
		JSONObject returnInfo = new JSONObject();
		String s = "{}";
		try {
			rfs = new BufferedInputStream(new FileInputStream(fn));
			baos = new ByteArrayOutputStream();
			byte[] bfs = new byte[2048];
			int line;
			while ((line = rfs.read(bfs)) != -1) {
				baos.write(bfs, 0, line);
			}
			s = new String(baos.toByteArray(), "UTF-8");

			// convert String to hash-map
			JSONParser jsonParser = new JSONParser();
			// The cast throws ClassCastException for a top-level array, which is handled by the
			// same catch as a parse error.
			returnInfo = (JSONObject) jsonParser.parse(s);

		} catch (Exception e) {
			String errorMsg = fn + " read error : " + e.getMessage();
			returnInfo.put("parser error", errorMsg);
			log.error(errorMsg, e);
		} finally {
			try {
				if (rfs != null)
					rfs.close();
			} catch (IOException e) {
			}
			try {
				if (baos != null)
					baos.close();
			} catch (IOException e) {
			}
		}

		return returnInfo;
	}
  
  
  
	/**
	 * Returns PropertiesManager's html5 viewer settings and logs at info level that they were
	 * handed out.
	 */
	public SortProperties getHtml5SVGViewerProperties() throws SchedulerException {
	    SortProperties props = PropertiesManager.getHtml5SVGViewerProperties();
	    log.info("html5svgviewer configuration is returned.");
	    return props;
	}
	  
	/**
	 * Passes the settings straight to PropertiesManager; any SchedulerException from it propagates
	 * to the caller.
	 */
	public void setHtml5SVGViewerProperties(SortProperties props) throws SchedulerException {
		PropertiesManager.setHtml5SVGViewerProperties( props );
	}
  
}
