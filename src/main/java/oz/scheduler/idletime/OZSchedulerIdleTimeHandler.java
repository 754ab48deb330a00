/*
 * Runs the configured idle-time job once on its own thread, with the idle time marked active in
 * PropertiesManager only while the job runs. The logger given to the constructor goes to the job:
 * the Category for an OZSchedulerIdleTime, the OZLog for any other job.
 */
package oz.scheduler.idletime;

import com.forcs.log4oz.OZLog;

import org.apache.log4j.Category;

import oz.scheduler.main.PropertiesManager;

public class OZSchedulerIdleTimeHandler implements Runnable {

    private Category cat = null;

    private OZLog ozlog = null;
    
	public OZSchedulerIdleTimeHandler() {
		
	}

	/**
	 * An OZLog goes to ozlog and any other value is cast to Category, so a null leaves both
	 * loggers null and an object of another type throws ClassCastException.
	 */
	public OZSchedulerIdleTimeHandler(Object catOrOZLog){
		if (catOrOZLog instanceof OZLog) {
			this.ozlog = (OZLog)catOrOZLog;
		}else {
			this.cat = (Category)catOrOZLog;
		}
	}
	
    public void run() {
        try {
            PropertiesManager.setIdleTimeActive(true);
    		if(PropertiesManager.getOZSchedulerIdleTime()instanceof OZSchedulerIdleTime) {		
    			((OZSchedulerIdleTime)PropertiesManager.getOZSchedulerIdleTime()).idleTimeProcess(this.cat);
    		}else {
    			((OZSchedulerIdleTimeOZLog)PropertiesManager.getOZSchedulerIdleTime()).idleTimeProcess(this.ozlog);
    		}
        }
        catch (Exception e) {
        	// only one of the two loggers is set, depending on the constructor used
        	if (cat != null) {
        		cat.error(e.getMessage());
        	} else if (ozlog != null) {
        		ozlog.error(e.getMessage());
        	}
        }
        finally {
            // The flag is cleared in finally, so it is reset even when the job throws.
            PropertiesManager.setIdleTimeActive(false);
        }
    }
}
