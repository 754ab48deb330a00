/*
 * Picks a scheduler for each request from a list of WeightedScheduler entries, and lets callers
 * add, rename, remove and mark entries alive or dead. Changes that succeed end in refresh, which
 * rebuilds the snapshot arrays of all entries and of alive ones. nextScheduler walks those
 * snapshots round robin; with weighting on, it alternates rounds in list order with rounds whose
 * slots are reordered by load per weight. Add, update, remove, refresh and the round-robin step
 * are all synchronized on the selector.
 */
package oz.framework.svgviewer;

import java.text.SimpleDateFormat;

import oz.framework.errorcode.OZErrorCode;
import oz.util.OZAttributeList;
import oz.util.StringUtil;


public class SchedulerSelector {
	private java.util.List schedulers;
	
	private Object[] allSchedulers;
	/**
	 * nextScheduler indexes aliveSchedulers, selectionSchedulers keeps the alive entries in list
	 * order, and weightedSchedulers is reused for each reordered round.
	 */
	private Object[] aliveSchedulers;
	
	private Object[] selectionSchedulers;
	private Object[] weightedSchedulers;
	
	/**
	 * Starts at -1 so that the first increment selects index 0.
	 */
	private int roundRobinIndex = -1;
	
	private int weightedCounter = 0;
	private int weightedThreshold = 2;
	
	private boolean weightedEnabled = false;

	SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public SchedulerSelector(java.util.List list) {
		schedulers = list;
		refresh();		
	}
	
	public int size() {
		return schedulers.size();
	}
	
	public synchronized Object[] getAllSchedulers() {
		return schedulers.toArray();
	}
	/**
	 * roundRobinIndex is left alone here, and nextScheduler resets it to 0 once it reaches the new
	 * length. weightedSchedulers is resized to the alive count.
	 */
	private synchronized Object[] refresh() {
		Object[] all = allSchedulers = schedulers.toArray();

		java.util.List list = new java.util.ArrayList();
		for (int i = 0; i < all.length; i++) {
			if (((WeightedScheduler) all[i]).scheduler.alive) {
				list.add(all[i]);
			}
		}
		aliveSchedulers = list.toArray();

		weightedSchedulers = new Object[aliveSchedulers.length];
		
		// Both fields share one array until a weighted round replaces aliveSchedulers.
		selectionSchedulers = aliveSchedulers;
		weightedCounter = 0;
		return all;
	}
	
	public void setAlive(SchedulerInfo scheduler, boolean alive) {
		if (scheduler.alive == alive) return;

		scheduler.alive = alive;
		refresh();
	}
	public void setWeighted(boolean weighted) {
		if (weightedEnabled == weighted) return;
		
		weightedEnabled = weighted;
		refresh();
	}
	public SchedulerInfo nextScheduler() throws SchedulerException2 {
		// Read without the lock. A single alive entry is returned directly and does not move the
		// round-robin index.
		Object[] sels = selectionSchedulers;
		
		if (sels == null) {
			refresh();
			sels = selectionSchedulers;
			if (sels == null) throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDULER_NOT_FOUND,"No registered Scheduler.");
		}
		
		if (sels.length < 1) {
			if (getAllSchedulers().length < 1) {
				throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDULER_NOT_FOUND,"No registered Scheduler.");
			} else {
				throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDULER_NOT_FOUND,"Scheduler is not alive.");
			}
		}
		
		else if (sels.length < 2) {
			return ((WeightedScheduler) sels[0]).scheduler;			
		} 

		WeightedScheduler scheduler = null;
		synchronized (this) {
			sels = aliveSchedulers;
			
			if (++roundRobinIndex >= sels.length) {
				roundRobinIndex = 0;
				
				// after each full round: the first round uses the plain order,
				// the weightedThreshold-th rebuilds the order by load per weight
				if (weightedEnabled && sels.length > 1) {
					weightedCounter++;
					
					// With weightedThreshold at 2 the counter goes 1, 2, 1, 2, so rounds alternate
					// between list order and reordered slots.
					if (weightedCounter == 1) {
						aliveSchedulers = selectionSchedulers;
						sels = aliveSchedulers;
					} 
					else if (weightedCounter>=weightedThreshold) {
						weightedCounter = 0;
						
						Object[] temp = new Object[selectionSchedulers.length];
						System.arraycopy(selectionSchedulers, 0, temp, 0, selectionSchedulers.length);
						
						// Bubble sort by load per weight, lowest first.
						for (int i = temp.length; i > 0; i--) {
							for (int j = 0; j < i-1; j++) {
								if (((WeightedScheduler) temp[j]).getWeight(0) > ((WeightedScheduler) temp[j + 1]).getWeight(0)) {
									Object r = temp[j];
									temp[j] = temp[j + 1];
									temp[j + 1] = r;
								}
							}
						}
						
						// When the lowest and highest ratios are equal, reordering would change
						// nothing, so list order is kept.
						if (((WeightedScheduler) temp[0]).getWeight(0) != ((WeightedScheduler) temp[temp.length-1]).getWeight(0)) {
							int currentIndex = 0;
							int offset = 2;
							
							WeightedScheduler current = (WeightedScheduler) temp[currentIndex];
							weightedSchedulers[0] = current;
							
							// A slot goes to current while the next sorted entry's ratio is higher
							// than current's ratio with offset extra load, and offset grows by 2
							// for each extra slot. With weight 50, loads A 0, B 10 and C 10 give
							// ratios 0, 0.2 and 0.2; A's ratios with 2 and 4 extra load are 0.04
							// and 0.08, so the round is A, A, A. currentIndex never passes i, so
							// it stays in range.
							for (int i = 1; i < temp.length; i++) {
								if (((WeightedScheduler) temp[i]).getWeight(0) > current.getWeight(offset)) {
									weightedSchedulers[i] = current;
									offset += 2;
								} 
								else {
									currentIndex++;
									current = (WeightedScheduler) temp[currentIndex];
									weightedSchedulers[i] = current;
									offset = 2;
								}
							}
							sels = weightedSchedulers;
							aliveSchedulers = weightedSchedulers;
						} 
						else {
							aliveSchedulers = selectionSchedulers;
							sels = aliveSchedulers;
						}
					}
				}
			}
			scheduler = (WeightedScheduler) sels[roundRobinIndex];			
		}
		
		return scheduler.scheduler;
	}
	
	public SchedulerInfo getSchedulerByAlias(String alias) throws SchedulerException2 {
		SchedulerInfo scheduler = null;

		// allSchedulers is null after a mutator that failed before reaching refresh, or while a
		// mutator is running, so it is rebuilt here.
		Object[] sels = allSchedulers;
		if (sels == null) {
			refresh();
			sels = allSchedulers;
		}
		
		WeightedScheduler w;
		for (int i = 0; i < sels.length; i++) {
			w = (WeightedScheduler) sels[i];
			scheduler = w.scheduler;
			// The match ignores case, and a known but dead scheduler gets a different message from
			// an unknown alias.
			if (scheduler.alias.equalsIgnoreCase(alias)) break;
			scheduler = null;
		}		
		if (scheduler == null) throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDULER_NOT_FOUND,"No registered Scheduler.");
		else if (!scheduler.alive) throw new SchedulerException2(OZErrorCode.SVGVIEWER_SCHEDULER_NOT_FOUND,"Server is not alive.");
		
		return scheduler;		
	}
	
	/**
	 * Reads the live list, not a snapshot, which is why SchedulerManager locks the selector around
	 * its loops over size.
	 */
	public SchedulerInfo getSchedulerAt(int index) {
		return ((WeightedScheduler) schedulers.get(index)).scheduler;
	}
	
	private int indexOfAlias(String alias) {
		WeightedScheduler weighted = null;
		SchedulerInfo scheduler = null;
		int index = -1;
		
		for(int i=0; i<size(); i++) {
			weighted = (WeightedScheduler) schedulers.get(i);
			scheduler = weighted.scheduler;
			if(scheduler.alias.equalsIgnoreCase(alias)) {
				index = i;
				break;
			}
		}
		
		weighted = null;
		scheduler = null;
		return index;
	}
	
	private SchedulerInfo findScheduler(String alias, boolean aliveOnly) throws SchedulerException2 {
		SchedulerInfo scheduler = null;

		WeightedScheduler w;
		// Returns the first entry whose alias matches ignoring case, alive or not, or null.
		for (int i = 0; i < size(); i++) {
			w = (WeightedScheduler) schedulers.get(i);
			scheduler = w.scheduler;
			if (scheduler.alias.equalsIgnoreCase(alias)) break;
			scheduler = null;
		}
		return scheduler;
	}

	public synchronized void addScheduler(String alias, String ip, int port) {
		allSchedulers = null;

		WeightedScheduler wrapper = new WeightedScheduler(ip, port, alias);
		// Appends without checking for an existing alias, and the new entry starts alive.
		schedulers.add(wrapper);
		
		refresh();
	}

	public synchronized void addSchedulerFromAttributes(String alias, OZAttributeList ozAttrs) throws SchedulerException2 {
		SchedulerInfo scheduler = findScheduler(alias, false);
		if(scheduler!=null) throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_ADD_ERROR,"["+alias+"] alias name is exits.");
		
		allSchedulers = null;

		try{
			String ip = ozAttrs.getValue("scheduler_ip") ;
			String port = ozAttrs.getValue("scheduler_port") ;
			// An empty ip or port adds nothing and raises no error. A non-numeric port is rethrown
			// as ALIAS_ADD_ERROR and skips refresh.
			if(!StringUtil.isEmpty(ip) && !StringUtil.isEmpty(port) ) {
				WeightedScheduler wrapper = new WeightedScheduler(ip, Integer.parseInt(port), alias);
				schedulers.add(wrapper);
			}
		}catch(Exception e){
			throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_ADD_ERROR,e.getMessage());
		}

		refresh();
	}

	public synchronized void updateScheduler(String prevAlias, String alias, OZAttributeList ozAttrs) throws SchedulerException2 {
		SchedulerInfo scheduler = findScheduler(prevAlias, false);
		if(scheduler==null) throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_MODIFY_ERROR,"["+prevAlias+"] alias name is not exits.");

		// The rename check uses equals but the lookup ignores case, so changing only the case of
		// an alias finds the entry itself and is rejected.
		if(!prevAlias.equals(alias)){
			scheduler = findScheduler(alias, false);
			if(scheduler!=null) throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_MODIFY_ERROR,"["+prevAlias+"] alias name is exits.");
		}

		allSchedulers = null;

		try {
			String ip = ozAttrs.getValue("scheduler_ip");
			// The port is parsed before the removal, so a bad port leaves the list unchanged. The
			// replacement is appended at the end with fresh load and alive state.
			int port = Integer.parseInt( ozAttrs.getValue("scheduler_port") );
			
			int index = indexOfAlias(prevAlias);
			schedulers.remove(index);

			WeightedScheduler wrapper = new WeightedScheduler(ip, port, alias);
			schedulers.add(wrapper);
		} catch (Exception e) {
			throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_MODIFY_ERROR,e.getMessage());
		}

		refresh();
	}

	public synchronized void removeScheduler(String alias) throws SchedulerException2 {
		try {
			SchedulerInfo scheduler = findScheduler(alias, false);
			if(scheduler==null) throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_MODIFY_ERROR,"["+alias+"] alias name is not exits.");

			allSchedulers = null;

			int index = indexOfAlias(alias);
			schedulers.remove(index);
		} catch (Exception e) {
			// This also rewraps the not-found exception thrown above, keeping its code and its
			// filtered message.
			throw new SchedulerException2(OZErrorCode.SVGVIEWER_ALIAS_MODIFY_ERROR,e.getMessage());
		}

		refresh();
	}
	
	
	
	
	
}
