/*
 * Sets up logging from a SortProperties table. First it clears the appenders of the root logger
 * and the "scheduler_monitor" logger. If UseAdvancedPropertyFile or UseAdvancedXMLFile is set, it
 * hands that file to the matching log4j configurator through reflection and stops. Otherwise it
 * sets priorities and builds one appender for each name found among the keys. Each appender comes
 * from three candidate class names through ReflectionUtil. The static fields rootLogger,
 * monitorLogger, enabled and flags are shared state that configure and configureMonitor write.
 */
package oz.scheduler.main;

import com.forcs.log4oz.ICategory;
import com.forcs.log4oz.IDailyRollingFileAppender;
import com.forcs.log4oz.IRollingFileAppender;
import com.forcs.log4oz.OZAppenderSuper;
import com.forcs.log4oz.OZLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.ReflectionUtil;
import oz.util.file.FilePathUtil;

public class LogConfigurator {
    /**
     * Becomes true only at the end of configureMonitor; nothing in this class sets it back to
     * false.
     */
    public static boolean enabled = false;
    /**
     * Bit mask of monitor points: 1 for REQ, 2 for EXE, 4 for END. It changes only when
     * MONITOR.point or MONITOR.Point is present, and otherwise keeps its previous value, which
     * starts at 0.
     */
    public static int flags = 0;
    /**
     * Kept so the helper methods can read keys while configure runs.
     */
    private SortProperties properties;
    /**
     * Looked up again and overwritten on every configure call.
     */
    protected static ICategory rootLogger;
    protected static OZLog monitorLogger;

    public void configure(SortProperties properties) {
        this.properties = properties;

        // root logger
        rootLogger = (ICategory)OZLogManager.getLogger("root");
        // monitor logger
        monitorLogger = OZLogManager.getLogger("scheduler_monitor");

        // remove all appenders
        if (rootLogger != null)
            rootLogger.removeAllAppenders();
        // Removing the appenders first means a second configure call does not stack duplicate
        // appenders on either logger.
        if (monitorLogger != null)
            monitorLogger.removeAllAppenders();

        // use property file
        String file = getProperty("UseAdvancedPropertyFile");
        // An empty value counts as absent, so the code falls through to the next option.
        if (file != null && !file.equals("")) {
            // The return skips applyPriorities and the appender loop, so the external file alone
            // decides the appenders from here on.
            configureWithPropertyFile(file);
            return;
        }

        // use xml file
        file = getProperty("UseAdvancedXMLFile");
        if (file != null && !file.equals("")) {
            configureWithXmlFile(file);
            return;
        }
        
        // configure log.properties file
        applyPriorities();
        String[] names = getAppenderNames();
        for (String name : names)
            configureAppender(name);
    }

    /**
     * Any failure here is swallowed, for example log4j missing from the classpath or an error
     * thrown by configure. The two loggers then keep no appenders, because configure has already
     * removed them.
     */
    private void configureWithPropertyFile(String file) {
        try {
            Class cls = Class.forName("org.apache.log4j.PropertyConfigurator");
            Method method = cls.getDeclaredMethod("configure", String.class);
            if (method != null)
                method.invoke(cls, new Object[] {file});
        } catch (Throwable t) {}
    }

    private void configureWithXmlFile(String file) {
        try {
            Class cls = Class.forName("org.apache.log4j.xml.DOMConfigurator");
            Method method = cls.getDeclaredMethod("configure", String.class);
            if (method != null)
                method.invoke(cls, new Object[] {file});
        } catch (Throwable t) {}
    }

    /**
     * requireProperty throws IllegalArgumentException when Priority is missing. The monitor logger
     * is always fixed at INFO, whatever Priority says.
     */
    private void applyPriorities() {
        String priority = requireProperty("configuration file", "Priority");
        rootLogger.setPriority(priority);
        monitorLogger.setPriority("INFO");
    }

    /**
     * Derives appender names from the keys by cutting at the last dot. For example,
     * "ROLLING_FILE.Type" gives "ROLLING_FILE". MONITOR and OZ_UDL are added only when their
     * Active value is "true", ignoring case. A name can appear twice, for example MONITOR.Type
     * together with MONITOR.Active=true, and is then configured twice.
     */
    private String[] getAppenderNames() {
        Vector names = properties.propertyNames();
        Vector appenders = new Vector();
        for(int i = 0; i < names.size(); i++) {
            String name = (String)names.elementAt(i);
            if(name.endsWith(".Type"))
                appenders.addElement(name.substring(0, name.lastIndexOf(".")));
            else if(name.trim().equalsIgnoreCase("MONITOR.Active")) {
            	String value = properties.getProperty("MONITOR.Active","false");
            	if (value.equalsIgnoreCase("true"))
                appenders.addElement(name.substring(0,name.lastIndexOf(".")));
            }            	
            else if(name.trim().equalsIgnoreCase("OZ_UDL.Active")) {
            	String value = properties.getProperty("OZ_UDL.Active","false");
            	if (value.equalsIgnoreCase("true"))
            		appenders.addElement(name.substring(0,name.lastIndexOf(".")));
            }            	
                
        }
        // Order follows the Vector returned by propertyNames.
        String a[] = new String[appenders.size()];
        appenders.copyInto(a);
        return a;
    }

    /**
     * Builds, sets up and attaches one appender to the root logger. Every option key has the form
     * appName + "." + option.
     */
    private void configureAppender(String appName) {

    	// These two names are checked case-insensitively before Type is read, so they need no
    	// .Type key.
    	if (appName.equalsIgnoreCase("MONITOR")) {
    		configureMonitor(appName);
    		return;    		
    	}else if(appName.equalsIgnoreCase("OZ_UDL")) {
    		configureUdl(appName );
    		return;
    	}
    	
        // Type is mandatory for every other name; a missing one throws and stops the rest of
        // configure.
        String type = requireProperty(appName, appName + "." + "Type");

        if(appName.equalsIgnoreCase("CONSOLE") && type.equalsIgnoreCase("none"))
            return;

        // createAppender matches the type exactly, case included; an unknown type throws
        // IllegalArgumentException out of configure.
        OZAppenderSuper appender = createAppender(type);

        appender.setName(appName);
        if(appender instanceof IRollingFileAppender ||
        appender instanceof IDailyRollingFileAppender) {
            // With no File key, the appender writes to "OZSchedulerMainLog.log", relative to the
            // working directory.
            if(properties.getProperty(appName + "." + "File") == null) {
                System.out.println("Error! " + appName + ".File item is null! please check the log.properties file");
                System.out.println("redirection log message to " + (new File(".").getAbsolutePath()) + "server.log");
                if(appender instanceof IRollingFileAppender)
                    ((IRollingFileAppender)appender).setFile("OZSchedulerMainLog.log");
                if(appender instanceof IDailyRollingFileAppender)
                    ((IDailyRollingFileAppender)appender).setFile("OZSchedulerMainLog.log");
            } 
            else {
				// The path goes through SCHHOME replacement and normalization, and its parent
				// directories are created first. A bare name like "app.log" has no parent, so
				// nothing is created.
				String file = PropertiesManager.replaceSCHHOME(properties.getProperty(appName + "." + "File"));
				file = FilePathUtil.normalizePath(file);
                File f = new File(file);
                f = f.getParentFile();
                if(f != null && !f.exists())
                    f.mkdirs();                
                if(appender instanceof IRollingFileAppender)
                    ((IRollingFileAppender)appender).setFile(file);
                if(appender instanceof IDailyRollingFileAppender)
                    ((IDailyRollingFileAppender)appender).setFile(file);
               
            }
            // Defaults to "true", so the value is never null. Any value other than "false",
            // ignoring case, means append.
            String sappend = properties.getProperty(appName + "." + "Append", "true");
            if(sappend != null && (appender instanceof IRollingFileAppender)) {
                if(sappend.equalsIgnoreCase("false"))
                    ((IRollingFileAppender)appender).setAppend(false);
                else
                    ((IRollingFileAppender)appender).setAppend(true);
                
            }
            if(appender instanceof IRollingFileAppender) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
                // exception leaves configure.
                if(properties.getProperty(appName + "." + "MaxBackupIndex") != null)
                    ((IRollingFileAppender)appender).setMaxBackupIndex(Integer.parseInt(properties.getProperty(appName + "." + "MaxBackupIndex")));
                if(properties.getProperty(appName + "." + "MaxFileSize") != null)
                    ((IRollingFileAppender)appender).setMaxFileSize(properties.getProperty(appName + "." + "MaxFileSize"));
            }
            // Flushing is on only when the value is "true", ignoring case; any other present value
            // turns it off.
            if(properties.getProperty(appName + "." + "ImmediateFlush") != null){
                if(appender instanceof IRollingFileAppender)
                    ((IRollingFileAppender)appender).setImmediateFlush(properties.getProperty(appName + "." + "ImmediateFlush").equalsIgnoreCase("true"));
               
                if(appender instanceof IDailyRollingFileAppender )
                    ((IDailyRollingFileAppender)appender).setImmediateFlush(properties.getProperty(appName + "." + "ImmediateFlush").equalsIgnoreCase("true"));
                
            }
            if(appender instanceof IDailyRollingFileAppender) {
                // A literal dot is put in front, so "yyyy-MM-dd" becomes "'.'yyyy-MM-dd". A
                // pattern that already starts with '.' is left as it is.
                String datePattern = properties.getProperty(appName + "." + "DatePattern", "yyyy-MM-dd");
                if(!datePattern.startsWith("'.'"))
                    datePattern = "'.'" + datePattern;
                ((IDailyRollingFileAppender)appender).setDatePattern(datePattern);
            }
        }
        
        // The layout is applied only when it is not blank, and before activateOptions, so it takes
        // effect.
        String layout = properties.getProperty(appName + "." + "Layout");
        if((layout != null) && (!layout.trim().equals("")))
            appender.setLayout(layout);
        // Runs after every setter, so the appender opens with the final settings.
        appender.activateOptions();
        
        // Async is read only for Stdout. When it is true, the variable is replaced by a new async
        // appender instance, and that instance is the one added to the root logger.
        if("Stdout".equals(type)) {
            String asynString = properties.getProperty(appName + "." + "Async");
            boolean asyn = false;
            if(asynString == null) {
                asyn = false;
            } else {
                asyn = ("true".equalsIgnoreCase(asynString.trim()));
            }
             
            if(asyn) {
				try {
					appender = (OZAppenderSuper) ReflectionUtil.newInstance( 
							"com.forcs.log4oz.ver2.OZAsyncAppender",
							"com.forcs.log4oz.OZAsyncAppender",
							"com.forcs.logback.OZAsyncAppender"						
					);
				} catch (Throwable e) {
					// If no async class can be created, the method returns and nothing is added
					// for this name.
					return;
				}
            }
        }
        
        // Threshold may be null when the key is missing; it is applied only to NTEvent.
        if ("NTEvent".equals(type)) {
            appender.setThreshold(properties.getProperty(appName + "." + "Threshold"));
        }
       
        
        rootLogger.addAppender(appender);
    }

    /**
     * Creates no appender. It only records in PropertiesManager whether OZ_UDL is active, and the
     * class name, which defaults to "", only when it is active.
     */
    private void configureUdl(String appName){
    	String active = properties.getProperty("OZ_UDL.Active","false");
    	boolean isActive = "true".equalsIgnoreCase(active);
    	PropertiesManager.setUDLActive(isActive);
    	if (isActive)
    		PropertiesManager.setUDLClassInstance(properties.getProperty("OZ_UDL.Class",""));
    }
    
    /**
     * Builds the monitor appender, but takes its type and DatePattern from the ROLLING_FILE keys,
     * not from MONITOR. RollingFile is used unless ROLLING_FILE.Type equals DailyRollingFile,
     * ignoring case.
     */
    private void configureMonitor(String appName) {
    	String type = "RollingFile";  
        String tmp = properties.getProperty("ROLLING_FILE.Type");
        if (tmp != null && tmp.equalsIgnoreCase("DailyRollingFile")) {
        	type = tmp;
        }
             
        OZAppenderSuper appender = createAppender(type);        
        appender.setName(appName);
            // With no MONITOR.File key, the appender writes to "monitor.log", relative to the
            // working directory.
            if(properties.getProperty(appName + "." + "File") == null) {
                System.out.println("Error! " + appName + ".File item is null! please check the log.properties file");
                System.out.println("redirection log message to " + (new File(".").getAbsolutePath()) + "monitor.log");
                if(appender instanceof IRollingFileAppender)
                    ((IRollingFileAppender)appender).setFile("monitor.log");
                if(appender instanceof IDailyRollingFileAppender)
                    ((IDailyRollingFileAppender)appender).setFile("monitor.log");
            } 
            else {
				String file = PropertiesManager.replaceSCHHOME(properties.getProperty(appName + "." + "File"));
				file = FilePathUtil.normalizePath(file);
                File f = new File(file);
                f = f.getParentFile();
                if(f != null && !f.exists())
                    f.mkdirs();                
                if(appender instanceof IRollingFileAppender)
                    ((IRollingFileAppender)appender).setFile(file);
                if(appender instanceof IDailyRollingFileAppender)
                    ((IDailyRollingFileAppender)appender).setFile(file);
            }
            String sappend = properties.getProperty(appName + "." + "Append", "true");
            if(sappend != null && (appender instanceof IRollingFileAppender)) {
                if(sappend.equalsIgnoreCase("false"))
                    ((IRollingFileAppender)appender).setAppend(false);
                else
                    ((IRollingFileAppender)appender).setAppend(true);
                
            }
            if(appender instanceof IRollingFileAppender) {
                if(properties.getProperty(appName + "." + "MaxBackupIndex") != null)
                    ((IRollingFileAppender)appender).setMaxBackupIndex(Integer.parseInt(properties.getProperty(appName + "." + "MaxBackupIndex")));
                if(properties.getProperty(appName + "." + "MaxFileSize") != null)
                    ((IRollingFileAppender)appender).setMaxFileSize(properties.getProperty(appName + "." + "MaxFileSize"));
            }
            if(properties.getProperty(appName + "." + "ImmediateFlush") != null){
                if(appender instanceof IRollingFileAppender)
                    ((IRollingFileAppender)appender).setImmediateFlush(properties.getProperty(appName + "." + "ImmediateFlush").equalsIgnoreCase("true"));
               
                if(appender instanceof IDailyRollingFileAppender )
                    ((IDailyRollingFileAppender)appender).setImmediateFlush(properties.getProperty(appName + "." + "ImmediateFlush").equalsIgnoreCase("true"));
                
            }
            if(appender instanceof IDailyRollingFileAppender) {
                // The literal-dot prefix works as it does in configureAppender, but the pattern
                // key is ROLLING_FILE.DatePattern.
                String datePattern = properties.getProperty("ROLLING_FILE" + "." + "DatePattern", "yyyy-MM-dd");
                if(!datePattern.startsWith("'.'"))
                    datePattern = "'.'" + datePattern;
                ((IDailyRollingFileAppender)appender).setDatePattern(datePattern);
            }
        
        // "point" wins over "Point" when both are set. For example, "req,end" becomes "REQ,END",
        // which gives 1 + 4 = 5. A value with none of the three words gives 1.
        if (properties.getProperty(appName+".point")!=null || properties.getProperty(appName+".Point")!=null){ 
        	try{
                String sPoint = properties.getProperty(appName+".point");
                if (sPoint==null) sPoint = properties.getProperty(appName+".Point"); 
        		flags =  (sPoint.toUpperCase().trim().indexOf("REQ")>=0?1:0) + 
			             (sPoint.toUpperCase().trim().indexOf("EXE")>=0?2:0) +
			             (sPoint.toUpperCase().trim().indexOf("END")>=0?4:0);
        		if (flags == 0)
        			flags = 1;
        		
        	}catch(Exception e){
        		//如果未设置则默认为表示只显示REQ点
        		flags = 1;        			
        	}        	
        }        

		// getPackage().toString() returns text such as "package com.forcs.logback", so the suffix
		// test picks the logback layout, which has no %x. This fixed layout replaces any layout
		// key for MONITOR.
		if (appender.getClass().getPackage().toString().endsWith("logback"))
			appender.setLayout("%d{ISO8601} - %m%n");
		else
			appender.setLayout("%d{ISO8601} %x - %m%n");
		
        // The appender is activated and attached before additivity is turned off.
        appender.activateOptions();
        ((ICategory)monitorLogger).addAppender(appender);               
        String methodName = "setAdditivity";
        try{
        	// Setting additivity to false keeps monitor events out of the root logger's appenders.
        	// If the logger class has no such method, only a warning goes to the root logger, and
        	// enabled is still set.
        	Method method = monitorLogger.getClass().getMethod(methodName, new Class[]{boolean.class});
        	if(method != null) 
        		method.invoke(monitorLogger,new Object[]{Boolean.FALSE});        		        		
        }catch(Throwable t) {
        	rootLogger.warn(t.getMessage());
        }       
        // Set only after the appender is attached, then marked with a start line in the monitor
        // log.
        enabled = true;
        monitorLogger.info("Monitor Log Start--------------------------------");
    }//end configureMonitor
    
    /**
     * The match is exact and case-sensitive; any other string, null included, throws
     * IllegalArgumentException.
     */
    private OZAppenderSuper createAppender(String appenderTypeName) {
        if("Stdout".equals(appenderTypeName))
            return createConsoleAppender();
        if("RollingFile".equals(appenderTypeName))
            return createRollingFileAppender();
        if("File".equals(appenderTypeName))
            return createFileAppender();
        if("DailyRollingFile".equals(appenderTypeName))
            return createDailyRollingFileAppender();
        
        if ("NTEvent".equals(appenderTypeName))
            return createNtEventAppender();
        if ("Syslog".equals(appenderTypeName))
            return createSyslogAppender();
      
        throw new IllegalArgumentException("Illeagal Appender Type : " + appenderTypeName);
    }

    /**
     * Each create method follows the same pattern: three candidate class names go to
     * ReflectionUtil.newInstance, and any Throwable becomes an IllegalArgumentException that
     * carries only the cause's message.
     */
    private OZAppenderSuper createConsoleAppender() {
        try {
			return (OZAppenderSuper) ReflectionUtil.newInstance(
					"com.forcs.log4oz.ver2.OZConsoleAppender",
					"com.forcs.log4oz.OZConsoleAppender",
					"com.forcs.logback.OZConsoleAppender"					
			);
        } catch(Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    private OZAppenderSuper createRollingFileAppender() {
        try {
			return (OZAppenderSuper) ReflectionUtil.newInstance(
					"com.forcs.log4oz.ver2.OZRollingFileAppender",
					"com.forcs.log4oz.OZRollingFileAppender",
					"com.forcs.logback.OZRollingFileAppender"					
			);        	
        } catch(Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    private OZAppenderSuper createFileAppender() {
        try {

			return (OZAppenderSuper) ReflectionUtil.newInstance(
					"com.forcs.log4oz.ver2.OZFileAppender",
					"com.forcs.log4oz.OZFileAppender",
					"com.forcs.logback.OZFileAppender"					
			);        	
        } catch(Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    private OZAppenderSuper createNtEventAppender() {
        try {
			return (OZAppenderSuper) ReflectionUtil.newInstance(
					"com.forcs.log4oz.ver2.OZNTEventLogAppender",
					"com.forcs.log4oz.OZNTEventLogAppender",
					"com.forcs.logback.OZNTEventLogAppender"					
			);        	
        } catch(Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }
    
    private OZAppenderSuper createSyslogAppender() {
        try {
			return (OZAppenderSuper) ReflectionUtil.newInstance(
					"com.forcs.log4oz.ver2.OZSyslogAppender",
					"com.forcs.log4oz.OZSyslogAppender",
					"com.forcs.logback.OZSyslogAppender"					
			);
        } catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }
    
    
    

    private OZAppenderSuper createDailyRollingFileAppender() {
        try {
			return (OZAppenderSuper) ReflectionUtil.newInstance(
					"com.forcs.log4oz.ver2.OZDailyRollingFileAppender",
					"com.forcs.log4oz.OZDailyRollingFileAppender",
					"com.forcs.logback.OZDailyRollingFileAppender"					
			);        	        	
        } catch(Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    /**
     * Returns null when the key is missing.
     */
    private String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * The section text appears only in the error message.
     */
    private String requireProperty(String section, String name) {
        String val = properties.getProperty(name);
        if(val == null)
            throw new IllegalArgumentException("Can't property '" + name + "' in '" + section + "'");
        else
            return val;
    }
}
