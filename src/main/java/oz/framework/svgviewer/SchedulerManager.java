/*
 * Loads the scheduler list and the health-check settings from two properties files and keeps them
 * in static fields shared by every instance. reload builds a fresh SchedulerSelector from the
 * scheduler file, then reads the health file, clamps its numbers and sets the selector's
 * weighting. Add, update and remove first change the selector, then saveProperties rewrites the
 * scheduler file from the selector's current entries.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Vector;

import oz.Helper;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.log.OZLogManager;
import oz.server.PolicyException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class SchedulerManager {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SVGViewerManager");
	private static SchedulerManager instance;

	private String schedulerConfigPath = null;
	private String healthConfigPath = null;
	/**
	 * These settings and the selector are static, so a reload on any instance replaces them for
	 * all instances.
	 */
	private static boolean healthCheckActive = false;
	private static boolean healthWeighted = false;
	private static int healthInterval = 2;
	private static int healthRetry = 3;
	private static int healthTimeout =1;
	private static SchedulerSelector schedulers = null;
	private OZAttributeList attributes;

    
	
	public SchedulerManager(String schedulerPath, String configPath) throws PolicyException {
		this.schedulerConfigPath = schedulerPath;
		this.healthConfigPath = configPath;

		// instance is set only after reload succeeds, so a failed load leaves instance unchanged
		// and the constructor throws.
		reload();
		instance = this;
		
	}

	public void reload() throws PolicyException {
		SortProperties properties = null;
		SortProperties healthProp = null;
		
		// A missing scheduler file is not an error, because empty properties give an empty
		// selector.
		File propertie_file = new File(this.schedulerConfigPath);
		if (propertie_file.exists()) {
			properties = loadProperties(this.schedulerConfigPath);
		} else {
			logger.debug("can't find "+this.schedulerConfigPath);
			properties = loadDefaultProperties();
		}

		attributes = new OZAttributeList();
		// The cast needs propertyNames to return a Vector at run time. Each key and value is
		// copied into a new attribute list, which rebuildSchedulers splits into one list per
		// scheduler.
		Vector<String> keyVector = (Vector<String>) properties.propertyNames();
		String key = null;
		String value = null;
		for(String next:keyVector) {
			key = next;
			value = properties.getProperty(key);
			attributes.put(key, value);
		}
		
		// Runs before the health file is read; the weighting read below is set on the selector then.
		rebuildSchedulers(attributes);
		
		File healthFile = new File(this.healthConfigPath);
		if (healthFile.exists()) {
			healthProp = loadProperties(this.healthConfigPath);
		} else {
			logger.debug("can't find "+this.healthConfigPath);	
			// With no health file the defaults apply: inactive, interval 2, retry 3, timeout 1 and
			// unweighted.
			healthProp = loadFallbackProperties();
		}

		
		properties = null;
		healthCheckActive = StringUtil.toBoolean(healthProp.getProperty("healthcheck.active", "false"));
		healthInterval = StringUtil.toIntOrDefault(healthProp.getProperty("healthcheck.interval", "2"), 2);
		// Out-of-range values fall back to 1 rather than being capped: interval 0 becomes 1, 30
		// stays 30 and 90 becomes 1.
		healthInterval = healthInterval >1 ? healthInterval : 1;
		healthInterval = healthInterval > 60 ? 1 : healthInterval;
		healthRetry = StringUtil.toIntOrDefault(healthProp.getProperty("healthcheck.retry", "3"), 3);
		// Retry is kept in 1..10 the same way, so 0 becomes 1 and 11 becomes 1, and a value from
		// here always allows at least one attempt.
		healthRetry = healthRetry > 1 ? healthRetry : 1;
		healthRetry = healthRetry > 10 ? 1 : healthRetry;
		healthTimeout = StringUtil.toIntOrDefault(healthProp.getProperty("healthcheck.timeout", "1"), 1);
		// Timeout is kept in 1..60 seconds, so this value is never 0, which connect would treat as
		// no timeout.
		healthTimeout = healthTimeout > 1 ? healthTimeout : 1;
		healthTimeout = healthTimeout > 60 ? 1 : healthTimeout;
		healthWeighted =  StringUtil.toBoolean(healthProp.getProperty("healthcheck.weighted", "false"));
		// setWeighted refreshes the selector only when the value changes.
		schedulers.setWeighted(healthWeighted);


	}

	private SortProperties loadProperties(String path) throws PolicyException {
		FileInputStream inputStream = null;
		try {
			SortProperties properties = new SortProperties();
			inputStream = new FileInputStream(path);
			properties.load(inputStream);
			return properties;
		} catch (java.io.IOException ioe) {
			File curDir = new File(".");
			String errMsg = "oz currnet path: " + curDir.getAbsolutePath() + " [File Name : " + path + "] I/O Error. Fail to read this configuration file.";
			logger.error(Helper.msg(OZErrorCode.SVGVIEWER_GENERAL_READ_CONFILE, errMsg), ioe);
			throw new PolicyException(OZErrorCode.SVGVIEWER_GENERAL_READ_CONFILE,"SVGViewerManager",errMsg, ioe);
		} finally {
			try{
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = null;
			}catch(IOException e){
			}
		}
	}

	/**
	 * Loads an empty string, which gives properties with no keys.
	 */
	private SortProperties loadDefaultProperties() throws PolicyException{
		try {
			logger.debug("loading default properties");
			SortProperties properties = new SortProperties();
			properties.load(new BufferedReader(new StringReader("")));
			return properties;
		} catch (java.io.IOException ioe) {
			throw new PolicyException(OZErrorCode.SVGVIEWER_GENERAL_READ_CONFILE,"SVGViewerManager","fail to read properties");
		}
	}
	/**
	 * Does the same as loadDefaultProperties, and is used when the health file is missing.
	 */
	private SortProperties loadFallbackProperties() throws PolicyException{
		try {
			logger.debug("loading default properties");
			SortProperties properties = new SortProperties();
			properties.load(new BufferedReader(new StringReader("")));
			return properties;
		} catch (java.io.IOException ioe) {
			throw new PolicyException(OZErrorCode.SVGVIEWER_GENERAL_READ_CONFILE,"SVGViewerManager","fail to read properties");
		}
	}

	/**
	 * Returns the selector built by the latest reload; a later reload replaces it, so a held
	 * reference keeps the old list.
	 */
	public SchedulerSelector getSchedulers() {
		return this.schedulers;
	}
	public OZAttributeList[] getSchedulerAttributes() {
		OZAttributeList[] res = null;
		// Locking the selector holds off its synchronized add, update and remove, so size and
		// indices stay consistent while copying.
		synchronized (this.schedulers) {
			res = new OZAttributeList[schedulers.size()];
			for (int i = 0; i < schedulers.size(); i++) {
				SchedulerInfo item = schedulers.getSchedulerAt(i);
				OZAttributeList ozAttrs = new OZAttributeList(item.alias);
				
				ozAttrs.put("scheduler_ip", item.host);
				ozAttrs.put("scheduler_port", item.port + "");
				res[i] = ozAttrs;
			}
		}
		return res;
	}
	/**
	 * The selector changes before the save, so if saving fails the change stays in memory and only
	 * the file is stale.
	 */
	public void addScheduler(String alias, OZAttributeList ozAttrs) throws SchedulerException2 {
		this.schedulers.addSchedulerFromAttributes(alias, ozAttrs);
		saveProperties();
	}
	public void updateScheduler(String prevAlias, String changeAlias, OZAttributeList ozAttrs) throws SchedulerException2 {
		this.schedulers.updateScheduler(prevAlias, changeAlias, ozAttrs);
		saveProperties();
	}

	public void removeScheduler(String alias) throws SchedulerException2 {
		this.schedulers.removeScheduler(alias);
		saveProperties();
	}

	public boolean isHealthCheckActive() {
		return this.healthCheckActive;
	}

	public int getHealthInterval() {
		return this.healthInterval;
	}

	public int getHealthTimeout() {
		return this.healthTimeout;
	}

	public int getHealthRetry() {
		return this.healthRetry;
	}

	private void saveProperties() throws SchedulerException2 {
		PrintWriter p = null;
		try{
			logger.info("Start save properties...");
			// Append is off, so the file's contents are replaced. Each entry is written as one
			// alias.scheduler_ip line and one alias.scheduler_port line, in selector order.
			p = new PrintWriter(new OutputStreamWriter(new FileOutputStream(schedulerConfigPath, false)));
			p.println("###");
			p.println("###    Configuraion of Schedule Manager");
			p.println("###    Last Modified : " + new java.util.Date());
			p.println("###");

			SchedulerInfo each = null;
			synchronized(this.schedulers){
				for(int i=0;i<schedulers.size();i++){
					each = this.schedulers.getSchedulerAt(i);
					p.println(each.alias + "." + "scheduler_ip" + "=" + each.host);
					p.println(each.alias + "." + "scheduler_port" + "=" + each.port);
					p.println("");
				}
			}
			p.println("###    End.");
			// PrintWriter reports write errors through checkError rather than by throwing, so the
			// catch below sees failures such as opening the file.
			p.flush();
			logger.info("End save properties.");
		}catch (Exception e) {
			throw new SchedulerException2(OZErrorCode.SVGVIEWER_GENERAL_NO_CONFILE,"Fail to find schedulerforhtml5svgviewer configuration file. "+e.getMessage());
		} finally {
			if(p!=null){
				p.close();
				p = null;
			}
		}
	}

	private void rebuildSchedulers(OZAttributeList ozAttrs) {		
		OZAttributeList[] schedulerAttributeLists = ozAttrs.split();
		// No scheduler entries gives an empty selector instead of null, so later calls on
		// schedulers need no null check.
		if (null==schedulerAttributeLists || 0==schedulerAttributeLists.length) {
			// An empty selector built here gets its weighting once the health file is read.
			schedulers = new SchedulerSelector(new java.util.ArrayList());
			return;
		} 
		
		String alias = null ; 
		String ip = "";  
		String port = "";
		java.util.List list =  new java.util.ArrayList();
		for (int i=0,length=schedulerAttributeLists.length; i<length; i++) {
			alias = schedulerAttributeLists[i].getNamespace(); 
			ip = schedulerAttributeLists[i].getValue("scheduler_ip") ;
			port = schedulerAttributeLists[i].getValue("scheduler_port") ;

			// Entries missing an ip or a port are skipped. A non-numeric port such as "abc"
			// becomes 9521.
			if(!StringUtil.isEmpty(ip) && !StringUtil.isEmpty(port) )
				list.add(new WeightedScheduler(ip,StringUtil.toIntOrDefault(port, 9521),alias));
		}
		schedulers = new SchedulerSelector(list);
		schedulers.setWeighted(healthWeighted);
	}
}
