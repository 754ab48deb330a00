/*
 * Wraps a new SchedulerInfo and ranks it by (currentLoad + extra) / weight, so load 10, extra 2
 * and weight 50 give 0.24.
 */
package oz.framework.svgviewer;

public class WeightedScheduler {
	public SchedulerInfo scheduler = null;
	
	public WeightedScheduler(String h, int p, String a) {
		scheduler = new SchedulerInfo(h, p, a);
	}
	
	public float getWeight(int temp) {
		return (float) (scheduler.currentLoad + temp) / (float) scheduler.weight;
	}
}
