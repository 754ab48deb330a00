/*
 * Checks a product's license file and publishes the outcome in static state that the rest of the
 * server reads. checkLicense parses the entries for the product's module names. If any special
 * entries exist, it verifies the checksum of each entry's checker module, loads that module's
 * class and installs it as licenseChecker, which the confirm methods then forward to. Otherwise
 * buildLicenseErrors compares every entry with the running system, and entries with no mismatch
 * are then signature-verified. licenseValid, allowedAddresses and expireDate are filled in as side
 * effects, so isAllowedHost and describeLicense reflect the license only after checkLicense has
 * run.
 */
package oz.system2;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.framework.license.ILicense;
import oz.framework.license.OZSpecialLicenseException;
import oz.scheduler.main.PropertiesManager;
import oz.server.PathProperties;
import oz.util.StringUtil;
import oz.util.FallbackClassFactory;

public class LicenseManager {
    /**
     * Set to true by checkLicense as soon as one entry passes; nothing in this class sets it back
     * to false.
     */
    public static boolean licenseValid = false;
   
    public static int pendingCount = 0;
    
    public static Vector allowedAddresses = null;
    /**
     * EXPIRE-DATE text of the last entry processed by buildLicenseErrors, in yyyy-MM-dd form or
     * "any".
     */
    private static String expireDate ;

    
    /**
     * Dates are compared as yyyy-MM-dd strings, whose lexical order matches date order. Any expiry
     * at least ten years ahead reads as "Unlimited", and so does "any", because letters sort after
     * digits. A null expiry gives "Special License" when a special checker is installed and an
     * empty string otherwise.
     */
    public static String describeLicense(){
    	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.YEAR, 10);
    	String limitToUnlimited = df.format(cal.getTime());

    	if(expireDate == null&&isSpecialLicensed()){
    		return "Special License";
    	}else if(expireDate == null){
    		return "";
    	}else if(expireDate.compareTo(limitToUnlimited)<0){
    		return expireDate;
    	}else{
    		return "Unlimited";
    	}
    }
    
    public static synchronized boolean isAllowedHost(String hostAddress){
        if(allowedAddresses == null){
            return true;
        }
       
        if(allowedAddresses.size() == 1 && "127.0.0.1".equals(allowedAddresses.elementAt(0))){
            String[] addresses = null;
            
            try{
                addresses = getLocalAddresses();
                
                for(int i=0; i<addresses.length; i++){
                    if(!"127.0.0.1".equals(addresses[i])){
                        allowedAddresses.add(addresses[i]);
                    }
                }
            }catch(RuntimeException e){
                
            }
                              
        }
    
        // Matching is exact string equality against the textual address forms collected above.
        Enumeration otherAddresses = allowedAddresses.elements();
        
        while(otherAddresses.hasMoreElements()){
            if(hostAddress.equals(otherAddresses.nextElement())){
                return true;
            }
            
        }
        
        return false;
    }
    
    /**
     * Installed by checkLicense when a special checker class loads and implements ILicense; while
     * non-null it makes isSpecialLicensed true and the confirm methods delegate to it.
     */
    public static ILicense licenseChecker = null;

    public static boolean isSpecialLicensed(){
    	return null!=licenseChecker;
    }
    
    /**
     * Does nothing without a special checker; with one, the checker can refuse by throwing
     * OZSpecialLicenseException, which propagates to the caller.
     */
    public static void confirmService(Map requestInfo) throws OZSpecialLicenseException{
    	if(null!=licenseChecker){
    		//A special license checker is in use
    		licenseChecker.confirmService(requestInfo);
    	}
    }

	public static void confirmConnection(Map requestInfo) throws OZSpecialLicenseException {
		if (null != licenseChecker) {
			// A special license checker is in use
			licenseChecker.confirmConnection(requestInfo);
		}
	}
	
	public static void confirmUDS(Map requestInfo) throws OZSpecialLicenseException {
		if (null != licenseChecker) {
			// A special license checker is in use
			licenseChecker.confirmUDS(requestInfo);
		}
	}
    
    /**
     * Both the DAEMON and DEAMON spellings are passed to the parser as accepted module names.
     */
    private final String[] daemonModuleNames = new String[]{
    		"OZ-SERVER-FRAMEWORK-DAEMON", "OZ-SERVER-FRAMEWORK-DAEMON-REPORT", "OZ-SERVER-FRAMEWORK-DAEMON-APPLICATION",
    		"OZ-SERVER-FRAMEWORK-DEAMON", "OZ-SERVER-FRAMEWORK-DEAMON-REPORT", "OZ-SERVER-FRAMEWORK-DEAMON-APPLICATION"
    };
    private final String[] servletModuleNames = new String[]{
    		"OZ-SERVER-FRAMEWORK-SERVLET", "OZ-SERVER-FRAMEWORK-SERVLET-REPORT", "OZ-SERVER-FRAMEWORK-SERVLET-APPLICATION"
    };
    private final String[] schedulerModuleNames = new String[]{
    		"OZSCHEDULER", "OZHTML5MANAGER"
    };
    private final String specialProductName = "OZ-SERVER-FRAMEWORK-SPECIAL";
    /**
     * filterSpecialEntries tests entry names against these two names and specialProductName.
     */
    private final String[] specialModuleNames = new String[]{
    		"OZSCHEDULER-SPECIAL", "OZHTML5MANAGER-SPECIAL"
    };
    
    /**
     * Returns two rows indexed by entry: row 0 holds an error message or null when the entry
     * passed, and row 1 holds the module name. A null file name raises RuntimeException. The
     * product name selects which module names the parser accepts.
     */
    public String[][] checkLicense(String licenseFileFullName, String productName, String productVersion, Map requestInfo) throws LicenseException {
        if(licenseFileFullName == null){
            throw new RuntimeException("File name is null");
        }
        
        LicenseFileParser parser = new LicenseFileParser();
        
        LicenseEntry[] basicLicenses = null;
        LicenseEntry[] specialLicenses = null;
        boolean isDaemonOrServlet = false;
        
        if("OZ-SERVER-FRAMEWORK-DAEMON".equals(productName)){
        	isDaemonOrServlet = true;
        	basicLicenses = parser.parse(licenseFileFullName, daemonModuleNames, specialProductName);
        }else if("OZ-SERVER-FRAMEWORK-SERVLET".equals(productName)){
        	isDaemonOrServlet = true;
        	basicLicenses = parser.parse(licenseFileFullName, servletModuleNames, specialProductName);
        }else{
        	// Non-framework products pass the special module names array instead of the single
        	// framework special name.
        	basicLicenses = parser.parse(licenseFileFullName, schedulerModuleNames, specialModuleNames);
        }

        // When any special entry is present, the special path below replaces all of the normal
        // environment and signature checks.
        specialLicenses = filterSpecialEntries(basicLicenses);
        
		if (specialLicenses != null && specialLicenses.length != 0) {// A special license is used
			String[][] resultArray = new String[2][specialLicenses.length];// 2-dimention array: 1.error message, 2.module
																			// name
			for (int i = 0; i < specialLicenses.length; i++) {
				try {
					String checkerFullPathName = "";
					if (isDaemonOrServlet) {
						// MODULEPATH is resolved against the OZ home for daemon and servlet
						// products and against the scheduler home otherwise.
						checkerFullPathName = PathProperties.getInstance()
								.replaceOZHOME(specialLicenses[i].getValue("MODULEPATH"));
					} else {
						checkerFullPathName = PropertiesManager.replaceSCHHOME(specialLicenses[i].getValue("MODULEPATH"));
					}

					// The checker file's checksum, computed with the entry's license key, must
					// equal the recorded checksum before any class is loaded from it; a mismatch
					// yields "The license key is invalid".
					if (LicenseVerifier.computeChecksum(checkerFullPathName, specialLicenses[i].licenseKey).equals(specialLicenses[i].checksum)) {
						try {
							// The product's own loader is the parent, so the loaded class resolves
							// ILicense to the same type this code uses, and the instanceof test
							// below can succeed.
							URLClassLoader loader = new URLClassLoader(
									new URL[] { (new File(checkerFullPathName).toURL()) }, getClass().getClassLoader());
							Class checkerClass = loader.loadClass(specialLicenses[i].getValue("MAIN"));
							Object checkerObj = checkerClass.newInstance();
							if (checkerObj instanceof ILicense) {
								licenseChecker = (ILicense) checkerObj;
								// The checker reports success by returning null; any returned
								// string becomes the error message.
								resultArray[0][0] = licenseChecker.check(specialLicenses[i].name, productVersion,
										requestInfo);
								if (isDaemonOrServlet) {
									// The reported name is the framework special product name for
									// daemon or servlet products, and the entry's own name for
									// scheduler modules.
									resultArray[1][0] = specialProductName;
								} else {
									resultArray[1][0] = specialLicenses[i].name;
								}
							} else {
								throw new Exception("License checker must implement ILicense interface");
							}

						} catch (Throwable t) {
							// Any Throwable, including class loading errors, is rethrown as an
							// Exception carrying the full stack trace text; the outer catch stores
							// it through toString, so the message begins with the exception class
							// name.
							StringWriter writer = new StringWriter();
							t.printStackTrace(new PrintWriter(writer));
							throw new Exception(writer.getBuffer().toString());
						}

						// licenseValid is set only when the checker returned no error.
						if (resultArray[0][0] == null) {
							licenseValid = true;
						}
					} else {
						resultArray[0][0] = "The license key is invalid";
					}
				} catch (Exception e) {
					resultArray[0][0] = e.toString();
				}
			}
			return resultArray;
		}

        // Environment mismatches are found first; only entries with a null message reach signature
        // verification.
        String[][] resultArray = buildLicenseErrors(basicLicenses, productName, productVersion);
        
        for(int i=0;i<resultArray[0].length;i++){
            if(resultArray[0][i] == null){
                try{
                    // Verification uses the entry's key, check value and signature together with
                    // the file name. Any Throwable is stored as its message followed by the stack
                    // trace.
                    if(LicenseVerifier.verify(basicLicenses[i].licenseKey, basicLicenses[i].checkValue, basicLicenses[i].signature, licenseFileFullName)){
                        licenseValid = true;
                    }else{
                        resultArray[0][i] = "The license key is invalid";
                    }
                }catch(Throwable e){
                    resultArray[0][i] = e.getLocalizedMessage()+"\n"+StringUtil.stackTraceToString(e);
                }
            }
        }
        
        return resultArray;
    }
    
    /**
     * Names must equal one of the three special names exactly, case included. An empty array,
     * never null, is returned when nothing matches.
     */
    private LicenseEntry[] filterSpecialEntries(LicenseEntry[] licenses){
        List savedElements = new ArrayList();
        
        for(int i=0;i<licenses.length;i++){
            if(specialProductName.equals(licenses[i].name) ||
            	specialModuleNames[0].equals(licenses[i].name) || 
            	specialModuleNames[1].equals(licenses[i].name)){
                savedElements.add(licenses[i]);
            }
        }
        
        return(LicenseEntry[]) savedElements.toArray(new LicenseEntry[savedElements.size()]);
    }
        
    /**
     * Prefers the NetworkInterface listing, which omits loopback forms, and falls back to
     * resolving the local host name, whose results may include loopback. An empty array from the
     * listing is returned as is. On UnknownHostException the listing is tried again, and
     * RuntimeException is thrown if it yields null.
     */
    public static String[] getLocalAddresses(){
        try{
            if(FallbackClassFactory.networkInterfaceAvailable){
                String[] addresses = getNetworkAddresses();
                
                if(addresses!=null){
                    return addresses;
                }
            }
            
            InetAddress[] address = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            int size = address.length;
            String[] result = new String[size];
            
            for(int i=0; i<size; i++){
                result[i] = address[i].getHostAddress();
            }
            
            return result;
        }catch(UnknownHostException e){
            String[] addresses = getNetworkAddresses();
            
            if( addresses==null ){
                throw new RuntimeException("HostName Error - Can't detect IP Address of this machine : "+e.getMessage());
            }else{
                return addresses;
            }
            
        }    
    }
       
    /**
     * Each entry's failed checks are numbered from count. count starts once, before the loop, so
     * numbering continues across entries. Also sets allowedAddresses and expireDate as side
     * effects.
     */
    private String[][] buildLicenseErrors(LicenseEntry[] entries,String productName, String productVersion) {
        LicenseEntry license = LicenseEntry.forCurrentSystem(productName,productVersion);
        
        String[][] results = new String[2][entries.length];
        int count = 1;
        
        for(int i=0;i<entries.length;i++){
            StringBuffer message = new StringBuffer();
            
            //Check product name
            if(!entries[i].name.equalsIgnoreCase(schedulerModuleNames[1])){
                if(!entries[i].name.startsWith(productName)){
                    message.append(count++).append(". "). append(". The current product name is ").append(productName);
                    message.append(". But the licensed one is ").append(entries[i].name);
                    message.append("\r\n");
                }
            }
            
	        //Check product version
	        String version = entries[i].getValue("PRODUCT-VERSION");
	        // When both versions contain a dot after the first character, only the text before the
	        // first dot and the text from two characters after it are compared, so the digit right
	        // after the dot is ignored. For example, licensed 7.1.0 and current 7.2.0 both give
	        // "7" and ".0", so no error is recorded.
	        if(!productVersion.equals(version)){
	        	
	        	int lod1 = version.indexOf(".");
	        	int lod2 = productVersion.indexOf(".");
	        	
	        	if(lod1 > 0 && lod2 > 0){
	        		String vstring1 = version.substring(0,lod1);
	        		String vstring2 = productVersion.substring(0,lod2);
	        		String rstring1 = version.substring(lod1+2);
	        		String rstring2 = productVersion.substring(lod2+2);
	        		if(!vstring1.equals(vstring2)||!rstring1.equals(rstring2)){
	        			message.append(count++); 
		                message.append(". The current product version is ").append(productVersion).append(". But the licensed one is ");
		                message.append(version);
		                message.append("\r\n");
	        		}
	        	}else{
	        		message.append(count++); 
	                message.append(". The current product version is ").append(productVersion).append(". But the licensed one is ");
	                message.append(version);
	                message.append("\r\n");
	        	}
	        }
	        
            //Check os name
            String osNamesFromLicense = entries[i].getValue("OS-NAME");
            // An empty list or the single value "any" accepts every OS. Otherwise a trimmed name
            // must equal the current OS name, or both must start with "windows" ignoring case, so
            // any Windows entry accepts any Windows system.
            String[] osNames = StringUtil.splitToStrings(osNamesFromLicense,";");
            boolean isSameOS = false;
            
            if(osNames == null || osNames.length == 0){
                isSameOS = true;
            }
            if(osNames.length == 1 && osNames[0].equals("any")){
                isSameOS = true;
            }
            
            if(!isSameOS){
                if(osNames != null){
                    for(int j=0; j<osNames.length;j++){
                        if(license.getValue("OS-NAME").equals(osNames[j].trim())){
                            isSameOS = true;
                            break;
                        }else if(license.getValue("OS-NAME").toLowerCase().startsWith("windows") && osNames[j].trim().toLowerCase().startsWith("windows")){
                            isSameOS = true;
                            break;
                        }
                    }
                }
            }
            
            if(!isSameOS){
                message.append(count++);
                message.append(". The current OS name is ").append(license.getValue("OS-NAME"));
                message.append(". But the licensed one is ").append(osNamesFromLicense);
                message.append("\r\n");
            }
            
            //Check host name
            String hostNamesFromLicense = entries[i].getRawValue("HOSTNAME");
            // Host names come from the raw value, are split on semicolons, and must equal the
            // current host name exactly after trimming.
            String[] hostNames = StringUtil.splitToStrings(hostNamesFromLicense,";");
            boolean isSameHost = false;
            
            if(hostNames == null || hostNames.length == 0){
                isSameHost = true;
            }
            if(hostNames.length == 1 && hostNames[0].equals("any")){
                isSameHost = true;
            }
            
            if(!isSameHost){
                if(hostNames != null){
                    for(int j=0; j<hostNames.length;j++){
                        if(license.getValue("HOSTNAME").equals(hostNames[j].trim())){
                            isSameHost = true;
                            break;
                        }
                    }
                }
            }
            
            if(!isSameHost){
                message.append(count++);
                message.append(". The current host name is ").append(license.getValue("HOSTNAME"));
                message.append(". But the licensed one is ").append(hostNamesFromLicense);
                message.append("\r\n");
            }
            
         String ipsFromLicense = entries[i].getValue("IP");

         // A LOCAL entry must have exactly three colon-separated tokens, for example LOCAL:x:y. A
         // valid one resets allowedAddresses to loopback only, restricting clients through
         // isAllowedHost; each such entry replaces any earlier list.
         if(ipsFromLicense.startsWith("LOCAL")){
             StringTokenizer tokenizer = new StringTokenizer(ipsFromLicense,":");
             
             if(tokenizer.countTokens() !=3){
                 message.append(count++).append(". Incorrect Client-License Format : ").append(ipsFromLicense);
                 message.append("\r\n");
             }else{
                 allowedAddresses = new Vector();
                 
                 allowedAddresses.add("127.0.0.1");
             }
         }else if(!ipsFromLicense.equals("any")){
             // The current system IP is tried first. If it does not match, every local address is
             // tried, and on failure the message lists all of them separated by commas.
             boolean isSameContent = entries[i].matchesIp(license.getValue("IP"));
             if(!isSameContent){
                 String[] conditions = getLocalAddresses();
                 
                 boolean matched = false;
                 
                 for(int j=0; j<conditions.length; j++){
                     if(entries[i].matchesIp(conditions[j])){
                         matched = true;
                         
                         break;
                     }
                 }
                 
                 if(!matched){
                     message.append(count++).append(". Any of the licensed IP address [").append(ipsFromLicense);
                     message.append("] is not found in current machine's IP address(es) [");    
                     int j;
                     for(j=0;j<conditions.length-1;j++){
                         message.append(conditions[j] + ",");
                     }
                     message.append(conditions[j] + "]");
                     message.append("\r\n");
                 }
            } 
            
         }
            
         String expireDayFromLicense = entries[i].getValue("EXPIRE-DATE");
         
         // Expiry is a string comparison with the EXPIRE-DATE value supplied for the current
         // system; "any" skips the check.
         if(!expireDayFromLicense.equals("any")){
             if(expireDayFromLicense.compareTo(license.getValue("EXPIRE-DATE")) < 0){
                 message.append(count++).append(". The licensed date is expired");
                 message.append("\r\n");
             }
          }
         
         // Recorded whether or not the entry passed, so describeLicense shows the last entry's
         // date.
         expireDate = expireDayFromLicense;
         
         String cpuCountText = entries[i].getValue("CPU-COUNT");
         
         // Checked only when CPU-COUNT is non-empty. It fails only when the machine count is known
         // (above zero) and exceeds the licensed one: licensed 4 on 8 processors fails, on 2
         // passes. Non-numeric text throws NumberFormatException out of checkLicense.
         if(cpuCountText != null && !"".equals(cpuCountText)){
        	 int currentCPUCount = getCpuCount();
        	 int licensedCpuCount = Integer.parseInt(cpuCountText.trim());
        	 
        	 if(currentCPUCount > 0 && currentCPUCount>licensedCpuCount){
        		 message.append(count++);
        		 message.append(". The licensed cpu count is [").append(licensedCpuCount).append("] but the current machine's cpu count is [").append(currentCPUCount).append("]");
        		 message.append("\r\n");
        	 }
        	 
         }        

         
         if(message.length() > 0){
             // The trailing two-character line break of the last check is cut off before the
             // prefix is added.
             results[0][i] = "License is Fail : " +message.toString().substring(0,message.length()-2);
         }else{
             results[0][i] = null;
         }
         
         results[1][i] = entries[i].name;
        }
        
        return results;
    }
    
    /**
     * Cached processor count; -1 means not yet known.
     */
    private static int cpuCount = -1;
    
    /**
     * Calls availableProcessors reflectively. A failure returns -1 without caching, so the lookup
     * is retried on the next call.
     */
    public static int getCpuCount(){
    	if(cpuCount > -1){
    		return cpuCount;
    	}
    	
    	try {
    		Runtime runtime = Runtime.getRuntime();
    		Integer result = (Integer)runtime.getClass().getMethod("availableProcessors").invoke(runtime);
    		cpuCount = result.intValue();
			return cpuCount;
		} catch (Exception e) {
			return -1;
		}
    }
    
    private static String localHostName = null;
    /**
     * Cached after the first non-null result. Whatever the interface loop finds, the stored name
     * comes from InetAddress.getLocalHost, which runs when any interface has an address. On
     * UnknownHostException the text before the first colon of the exception message is used,
     * trimmed. With no colon the method returns null and nothing is cached.
     */
    public static String getLocalHostName(){
    	if(localHostName!=null){
    		return localHostName;
    	}
    	
        try{
    		if(FallbackClassFactory.networkInterfaceAvailable){
    			try{
    				Class networkInterface = Class.forName("java.net.NetworkInterface");
    				Enumeration nets = (Enumeration)networkInterface.getMethod("getNetworkInterfaces").invoke(networkInterface);
    				while (nets.hasMoreElements()) {
    					Object netinf = nets.nextElement();
						Enumeration addresses = (Enumeration)netinf.getClass().getMethod("getInetAddresses").invoke(netinf);
						if (!addresses.hasMoreElements()) {
							continue;
						}
						InetAddress ip = (InetAddress)addresses.nextElement();
						localHostName = InetAddress.getLocalHost().getHostName();
					}
    			}catch(Exception e){
    				localHostName = InetAddress.getLocalHost().getHostName();
    			}
    		}else{
    			localHostName = InetAddress.getLocalHost().getHostName();
    		}
    		
            return localHostName;
        }catch(UnknownHostException eone){
            String message = eone.getMessage();
            int index = message.indexOf(":");
            
            if(index>-1){
            	localHostName =  message.substring(0,index);
                
                if(localHostName != null){
                    localHostName = localHostName.trim();
                }
            }
            
            return localHostName;
        }
    }

    /**
     * Lists the textual addresses of every interface through reflection, skipping the IPv4 and
     * IPv6 loopback forms. Returns null when NetworkInterface is flagged unavailable or any step
     * throws.
     */
    public static String[] getNetworkAddresses(){
        try{
            if(FallbackClassFactory.networkInterfaceAvailable){
                Vector addresses = new Vector();
                Class clas = Class.forName("java.net.NetworkInterface");
                
                Enumeration interfaceEnum = (Enumeration)clas.getMethod("getNetworkInterfaces").invoke(clas);
                
                while(interfaceEnum.hasMoreElements()){
                	Object networkInterface = interfaceEnum.nextElement();
                	Enumeration addressesEnum = (Enumeration)networkInterface.getClass().getMethod("getInetAddresses").invoke(networkInterface);
                	
                    while(addressesEnum.hasMoreElements()) {
                    	InetAddress address = (InetAddress)addressesEnum.nextElement();
                        String reference = address.getHostAddress();
                        
                        // Loopback addresses are skipped
                        if(!(reference.equals("::1") || reference.equals("0:0:0:0:0:0:0:1") || reference.equalsIgnoreCase("localhost") || reference.equals("127.0.0.1"))){
                        	addresses.add(address.getHostAddress());
                        }
                    }
                }
                
                String[] addressArray = new String[addresses.size()];
                
                addresses.copyInto(addressArray);
                
                return addressArray;
            }else{
                return null;
            }
        }catch(Exception e){
            return null;
        }
    }
    
}
