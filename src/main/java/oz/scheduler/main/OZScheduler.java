/*
 * Starts, restarts and stops the scheduler server process. main either sends a stop request to a
 * running instance or calls startServer in a loop until terminated is set. Each run loads
 * properties, checks the viewer type and loads task info. It then starts a TCP daemon, a periodic
 * checker and a dispatcher that share one TaskQueue, and blocks until all three threads end. stop,
 * restart and stopForNTService end the current run's threads from other threads. Only stop and
 * stopForNTService set terminated, so after restart the loop begins a fresh run.
 */
package oz.scheduler.main;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.lang.reflect.Method;
import java.util.Hashtable;

import oz.framework.cp.io.Environment;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.run.TaskQueue;
import oz.scheduler.run.PeriodicCheckThread;
import oz.scheduler.run.QueueConsumerThread;
import oz.system2.LicenseManager;
import oz.system2.LicenseException;
import oz.util.FallbackClassFactory;
import oz.version.OZSCHEDULERVER;

public class OZScheduler {
	
	private static OZLog schedulerLog = null;

	private static final String version = OZSCHEDULERVER.getVersion();
	private static PeriodicCheckThread checker;
	private static SchedulerTCPDaemon tcpDaemon;
	private static QueueConsumerThread dispatcher;

	/**
	 * Given to both the checker and the dispatcher of a run, and replaced with a new queue at the
	 * start of each run.
	 */
	public static TaskQueue queue;
	/**
	 * Read by the loop in main; once it is true, no further run is started after the current run's
	 * threads end.
	 */
	private static boolean terminated = false;
	/**
	 * Used by killScheduler. main may override it from its second argument, and each startServer
	 * run replaces it with the port from the properties.
	 */
	private static int port = 9521;
	private static OZHandlerManage handlerManage = null;
	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");
	
	// Shutdown 훅
	private static CleanupThread shutdownHook = null;  
	
	/**
	 * TaskInfoStore(TaskInfo들을 관리하는 객체) 객체는 하나만 생성되도록 싱글톤으로 구현함 
	 */
	private static TaskInfoStore taskInfoStore = null;

	public static final void main(String[] args) throws Exception {
        Environment.s_viewer_type = 256;//서버로서 기동되었음.
	    try {
            // log4j's BasicConfigurator is looked up by reflection, so a missing class or any
            // other failure is ignored and startup continues.
            Class configCls = Class.forName("org.apache.log4j.BasicConfigurator");
           	Method logConfigMethod = configCls.getDeclaredMethod("configure", null);
        	if(logConfigMethod!=null){
        	    logConfigMethod.invoke(configCls);	
        	}	    
        }
        catch (Throwable ex) {
        }
		boolean shutdown = false;
		// Only a first argument of -k, in any case, stops a running instance. A second argument,
		// such as 9600 in "-k 9600", sets the port the stop request goes to.
		if(args.length > 0 && args[0].equalsIgnoreCase("-k")){
			shutdown = true;
		}
		if(args.length>1){
			port = Integer.parseInt(args[1]);
		}
		if(shutdown){
			killScheduler();
		}else{
			// startServer returns only after its three threads have ended, so each pass is one
			// run; restart ends a run without setting terminated.
			while (!terminated) {
				startServer();
			}
		}
	}
	
	/**
	 * Viewer Type이 OZHTML5Manager일때 SVG를 지원하지 않을 경우 런칭이 되지 않도록 한다.
	 * @throws SchedulerException
	 */
	public static void checkViewerType() throws SchedulerException {
		// With the SVG license, only applet and ActiveX pass the first check. After that, applet
		// needs JRE 1.5 or later and a loadable oz.api.OZReportAPI, and ActiveX needs an os.name
		// starting with Windows. Any other type passes when svgService is false.
		String viewerType = PropertiesManager.getViewerType();
        if (isSVGSERVICE()) {
        	if ( !viewerType.equalsIgnoreCase("applet") && !viewerType.equalsIgnoreCase("ActiveX")) {
        		throw new SchedulerException("ViewerType=NONE does not support OZHTML5MANAGER.");
        	}
        }
        if (viewerType.equalsIgnoreCase("applet")) {
        	//java 1.5 이상 여부를 판단한다.
			if (FallbackClassFactory.belowJre15) {
				throw new SchedulerException(
						"Applet Viewer is available in more than JRE 1.5. your JRE version is "	+ FallbackClassFactory.javaVersion + ".");
			}
			try {
				// Creating an instance checks that the viewer class can be loaded and built; any
				// Throwable, a missing class included, becomes a SchedulerException.
				Class.forName("oz.api.OZReportAPI").newInstance();
			} catch (Throwable he) {
				throw new SchedulerException("Applet Viewer ClassLoader Exception : " + he.getMessage());
			}
        	
        }else if (viewerType.equalsIgnoreCase("ActiveX")) {
        	String osName = System.getProperty("os.name");
        	if (!osName.startsWith("Windows")) {
        		throw new SchedulerException("ActiveX Viewer is available in Windows. your OS name is "+osName);
        	}
        }
	}
	
	private static void startServer() throws Exception {

		try {
			// Failures from property loading or the viewer-type check are logged and end the
			// process with status 1, while other exceptions leave main.
			schedulerLog = OZLogManager.getLogger("OZScheduler");
			PropertiesManager.startLoader("ozscheduler.properties", false);
			if (svgService) { //라이선스에서 눈으로 보는 SVG 객체가 포함되었으면
				schedulerLog = OZLogManager.getLogger("OZHTML5Manager");
			}
			port = PropertiesManager.getSchedulerPortNo();
			checkViewerType();
		} catch (SchedulerException err) {
			schedulerLog.fatal(err.getMessage());
			schedulerLog.fatal("!!!!! OZScheduler is terminated by force !!!!!");
			schedulerLog.release();
			System.exit(1);
		}

		schedulerLog.info("*****************************************************");
		if (svgService) { //라이선스에서 눈으로 보는 SVG 객체가 포함되었으면
			schedulerLog.info("* OZHTML5Manager [Ver. : " + version + "] is started. *");
		}
		else {
			schedulerLog.info("* Scheduler Server[Ver. : " + version + "] is started. *");
		}
		schedulerLog.info("* Java Version          : " + System.getProperty("java.version") + ". *");
		schedulerLog.info("***** All Right Reserved  [Sample Vendor Inc.] **");
		schedulerLog.info("* License expiration date : " +  LicenseManager.describeLicense());
		schedulerLog.info("*****************************************************");

		ClientManager.getInstance();

		taskInfoStore = TaskInfoStore.getInstance();

		// Entries from an earlier run are cleared before the task info directory is read again, so
		// this run's checker sees only what loadFrom reads.
		if (TaskInfoStore.getEntries() != null)
			TaskInfoStore.getEntries().clear();

		tcpDaemon = null;
		checker = null;
		dispatcher = null;
		// A new queue for each run, so tasks left in the previous run's queue are not handed to
		// the new dispatcher.
		queue = new TaskQueue();

		taskInfoStore.loadFrom(PropertiesManager.getTaskInfoDir());

		handlerManage = OZHandlerManage.getInstance();

		tcpDaemon = new SchedulerTCPDaemon(handlerManage);
		tcpDaemon.start();
		
		// The checker gets the loaded entries, the queue and the viewer concurrency count from the
		// properties; the dispatcher below takes from the same queue.
		checker = new PeriodicCheckThread(TaskInfoStore.getEntries(), queue,PropertiesManager.getViewerConcurrentcount());
		checker.start();

		dispatcher = new QueueConsumerThread(queue);
		dispatcher.start();

		try {
			// On a restart the hook of the previous run is taken out, so the hook cleans up the
			// threads of this run.
			if (shutdownHook != null) {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			// 종료 시 cleanup 작업을 위한 Thread를 shutdown hook 객체로 등록한다...
			shutdownHook = new CleanupThread(tcpDaemon, checker); 
			// Registration errors, such as adding a hook while the JVM is already shutting down,
			// are ignored, and the run goes on.
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		} catch (Throwable ex) {
			// ignore silently!
		}
		
		// Blocks the main thread until all three threads end, then startServer returns to the loop
		// in main.
		checker.join();
		tcpDaemon.join();
		dispatcher.join();

		schedulerLog.info("Main Thread is ended");

	}
	public static PeriodicCheckThread getChecker( ) {
		return checker;
	}
	//when called by NT Service Control Manager
	public static void stopForNTService() {

		// Sets terminated so the loop in main starts no further run. It then polls once a second
		// until the checker and daemon are dead, releases the log and returns without exiting the
		// process.
		schedulerLog.info("** Scheduler server is forcibly terminated by NT Service Control Manager. **");
		monitorLog.info("** Scheduler server is forcibly terminated by NT Service Control Manager. **");
		terminated = true;
		PropertiesManager.releaseUDL();		
		checker.stopThread();
		tcpDaemon.stopForNTService();
		handlerManage.release();
		handlerManage = null;
		
		while (true) {
			if (!checker.isAlive() && !tcpDaemon.isAlive()) {
				schedulerLog.release();
				break;
			}
	
			try {Thread.sleep(1000);} catch (InterruptedException ex) {}
		}
	}
	public static void killScheduler() {
		// Sends a stop request to a scheduler on localhost at port, which is 9521 unless main set
		// it from its second argument.
		OutterAPI api = new OutterAPI("localhost", port);
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.setIsDaemon(true);
		serverInfo.setURL("http://url");
		serverInfo.setIP("1");
		serverInfo.setPortNo(8003);
		serverInfo.setID("");
		serverInfo.setPWD("");
		try {
			api.stopScheduler(serverInfo, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	//when called by act of stop(admin)
	public static void stop() {

		schedulerLog.info("** Scheduler server is forcibly terminated. **");
		monitorLog.info("** Scheduler server is forcibly terminated. **");
		// terminated is set first, so the main loop will not restart when the threads end. The
		// process exits with status 1 once all three threads are dead.
		terminated = true;
		dispatcher.resetQueue();
		checker.stopThread();
		PropertiesManager.releaseUDL();		
		tcpDaemon.stop(true);
		handlerManage.release();
		handlerManage = null;
		PropertiesManager.releaseIdleTime();
		PropertiesManager.releaseDeletionTime();
		
		while (true) {
			
			// The null checks let the wait pass for a thread that was never created; the loop
			// sleeps one second between checks.
			if ((checker != null && checker.isAlive()) || 
					(tcpDaemon != null && tcpDaemon.isAlive()) ||
					(dispatcher != null && dispatcher.isAlive()) ) {
				try {Thread.sleep(1000);} catch (InterruptedException ex) {}
			} else {
				schedulerLog.release();
				System.exit(1);
			}
			
		}
	
	}

	//when called by act of restart
	public static void restart() {
		schedulerLog.info("** Scheduler server is forcibly restarted. **");
		monitorLog.info("** Scheduler server is forcibly restarted. **");

		// The threads of this run: once they end, the main loop may start the next run's threads
		// before the wait below sees it.
		PeriodicCheckThread oldChecker = checker;
		SchedulerTCPDaemon oldDaemon = tcpDaemon;
		QueueConsumerThread oldDispatcher = dispatcher;
		PropertiesManager.releaseUDL();		
		// Unlike stop, terminated stays false, so when these threads end the loop in main calls
		// startServer again.
		oldDaemon.restart();
		oldChecker.stopThread();
		handlerManage.release();
		oldDispatcher.resetQueue();
		
		// Polls once a second and leaves only when all three old threads are dead.
		while ((oldChecker != null && oldChecker.isAlive()) || 
				(oldDaemon != null && oldDaemon.isAlive()) ||
				(oldDispatcher != null && oldDispatcher.isAlive())) {
			
			try {Thread.sleep(1000);} catch (InterruptedException ex) {}
		}
		
		// A field is cleared only if it still holds the old thread, so threads of a new run
		// started meanwhile stay referenced.
		if (checker == oldChecker) checker = null;
		if (tcpDaemon == oldDaemon) tcpDaemon = null;
		if (dispatcher == oldDispatcher) dispatcher = null;
		
		System.gc();
	}
	
	//라이선스에서 눈으로 보는 SVG 객체가 포함되었다.
	private static boolean svgService=false;
	/**
	 * Set only by lalala; startServer reads it to pick the OZHTML5Manager logger, and
	 * checkViewerType reads it to limit the viewer types.
	 */
	public static boolean isSVGSERVICE(){
		return svgService;
	}
	
public static void lalala(String licFile) {
	// Stays 0 unless the license entries pass, and a final value of 0 ends the process with status
	// 0.
	int licOK = 0;
	LicenseManager fl = null;
	try{
		fl = new LicenseManager();
		System.out.println("Check license");

		/*
		 * A oz.system2.LicenseException might occur while checkLicense method is executed.
		 */
		Hashtable<String, Object> buildInfo = new Hashtable<String, Object>();
		buildInfo.put("MAJOR_VERSION", OZSCHEDULERVER.MAJOR_VERSION);
		buildInfo.put("MINOR_VERSION", OZSCHEDULERVER.MINOR_VERSION);
		buildInfo.put("VERSION", OZSCHEDULERVER.VER);
		// schedulerLog must already be set, and be an OZCategory, before this method is called.
		buildInfo.put("OZLOG", ((OZCategory)schedulerLog).getCategory());
		buildInfo.put("OZSCLOG", schedulerLog);
		buildInfo.put("SCHEDULER_VIEWERTYPE", PropertiesManager.getViewerType());
		String[][] failInfo = null;		
		// Row 0 of the result holds an error message for each entry, or null when that entry is
		// valid, and row 1 holds the entry's name.
		failInfo = fl.checkLicense(licFile, "OZSCHEDULER", OZSCHEDULERVER.MAJOR_VERSION, buildInfo);
		
		// Each entry overwrites licOK, so only the last one decides. For entries null and an
		// error, licOK ends as 0 and the process exits; an empty result also leaves it at 0.
		for (int i = 0; i < failInfo[0].length; i++) {
			if (failInfo[0][i] == null) { //항목이 유효하면 0 번 항목이 null 이다
				String mng = failInfo[1][i];
				if (mng.equals("OZHTML5MANAGER") || mng.equals("OZHTML5MANAGER-SPECIAL") )
				{
					svgService = true; //라이선스에서 눈으로 보는 SVG 객체가 포함되었다.
				}
				System.out.println("License OK.");
				licOK = 1;
			}
			else { //유효하지 않은 정보가 있으면
				schedulerLog.error(failInfo[0][i]);
				System.out.println("License FAIL. " + failInfo[0][i]);
				licOK = 0;
			}
		} //for
	}					
	catch (LicenseException e){
		schedulerLog.error(e.getMessage());
		System.out.println("Error in handle license file. " + e.getMessage());
		licOK = 0;
	}

	if (licOK == 0) {
		System.exit(0);
	}
}


}
