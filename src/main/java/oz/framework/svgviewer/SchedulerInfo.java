/*
 * Mutable record of one scheduler's address, alias, load and health; it starts alive and stamps
 * lastUpdated when built.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class SchedulerInfo {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SchedulerInfo");
	public String host;
	public int port;
	public String alias;
	public int currentLoad;
	
	public boolean alive = true;

	/**
	 * This is the divisor in WeightedScheduler.getWeight, and a float division by 0 gives infinity
	 * or NaN rather than an exception.
	 */
	public int weight = 50;
	
	public long lastUpdated = 0;
	
	public SchedulerInfo(String h, int p, String a) {
		host = h;
		port = p;
		alias = a;
		
		lastUpdated = System.currentTimeMillis();
	}

}
