/*
 * Polls the task groups about every 40 seconds. Each pass queues tasks that are due, drops tasks
 * with no more run times, starts the idle-time handler when nothing is busy, and starts a status
 * mailer thread. The whole loop runs while holding the taskGroups monitor, which is released only
 * during the timed wait, so other code that synchronizes on that Vector runs between passes.
 * stopThread clears the running flag and notifies that monitor to end the wait early. A static
 * list of registered child processes lets shutdown destroy them all.
 */
package oz.scheduler.run;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.MemoryLimiter;
import oz.scheduler.idletime.OZSchedulerIdleTime;
import oz.scheduler.idletime.OZSchedulerIdleTimeHandler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.svgviewer.StatusMailer;
import oz.scheduler.task.ParsedTask;

/**
 * Thread which is executed repetitively by a time interval.<br>
 *
 * Check the works occasionally, and run them if they are should be executed.
 * 
 */
public class PeriodicCheckThread extends Thread {

	/**
	 * Logger
	 */
	private static OZLog logger = null;

	/**
	 * monitorLogger
	 */
	private static OZLog monitorLogger = OZLogManager.getLogger("scheduler_monitor");

	/** Running processes Vector */
	private static Vector runningProcesses = new Vector();

	/**
	 * registerProcess
	 * 
	 * @param p
	 */
	public static void registerProcess(Process p) {
		runningProcesses.add(p);
	}

	/**
	 * Remove a process from the running processes Vector
	 * 
	 * @param p
	 * @return
	 */
	public static boolean unregisterProcess(Process p) {
		return runningProcesses.remove(p);
	}

	/**
	 * destroyProcesses
	 */
	public static void destroyProcesses() {
		Process process = null;

		// Empties the list from the front and destroys each process; an empty list only logs the
		// close message.
		while (runningProcesses.size() > 0) {
			process = (Process) runningProcesses.remove(0);
			System.out.println("Destory process :" + process);
			process.destroy();
		}
		monitorLogger.info("Scheduler server is close.");
	}

	/** running */
	public boolean running = true;

	/**
	 * stop
	 */
	public void stopThread() {
		running = false;
		// The notify must be made while holding taskGroups. It wakes run from its 40-second wait,
		// so the loop sees running false and exits without waiting out the interval.
		synchronized (taskGroups) {
			taskGroups.notify();
		}
		destroyProcesses();
	}

	/** All works */
	private Vector taskGroups;

	/** work queue */
	private TaskQueue taskQueue;

	/** memory Monitoring Task */
	public static MemoryLimiter memoryLimiter = null;

	/**
	 * Periodic Checking Thread Construcotr
	 * 
	 * @param taskGroups
	 *            ParsedTask Group List
	 * @param taskQueue
	 *            ParsedTask Queue
	 * @param maxMergeSize
	 *            limit passed to the memory limiter
	 */
	public PeriodicCheckThread(Vector taskGroups, TaskQueue taskQueue, int maxMergeSize) {

		this.taskGroups = taskGroups;
		this.taskQueue = taskQueue;
		// logger is static, so each new instance replaces the logger that all instances use.
		logger = OZLogManager.getLogger("PeriodicallyCheck");
		// QueueConsumerThread reads this static limiter before it starts tasks, so an instance
		// must be constructed before the consumer takes its first task.
		memoryLimiter = new MemoryLimiter(maxMergeSize);
	}

	/**
	 * Periodic Checking Thread.
	 */
	public void run() {
		ParsedTask ptask = null;
		Vector taskGroup;
		int status = 0;
		StatusMailer statusMailer;
		boolean shouldRun = true;
		// The task execution threads get the same group list that this loop walks.
		TaskExecuteThread.setTaskGroups(this.taskGroups);

		synchronized (taskGroups) {
			while (running) {

				// ***********************************************************************
				// reload task status if required
				// ***********************************************************************
				//
				if (ParsedTask.isStatusReloadRequired()) {
					for (int i = 0; i < taskGroups.size(); i++) {
						taskGroup = (Vector) taskGroups.elementAt(i);
						// Element 0 of each group is skipped, so the tasks start at index 1.
						for (int j = 1; j < taskGroup.size(); j++) {
							ptask = (ParsedTask) taskGroup.elementAt(j);
							ptask.reloadStatus();
						}
					}
				}

				// ***********************************************************************
				// In each task groups
				// ***********************************************************************
				//
				for (int i = 0; i < taskGroups.size(); i++) {

					taskGroup = (Vector) taskGroups.elementAt(i);

					for (int j = 1; j < taskGroup.size(); j++) {
						ptask = (ParsedTask) taskGroup.elementAt(j);
						status = ptask.checkStatus();

						// ***********************************************************************
						// please execute
						// ***********************************************************************
						//
						if (status == 1) {

							logger.debug("TaskExcute[" + ptask.taskId + "] is started.");

							// The task is marked as running and queued. Clearing shouldRun keeps
							// the idle-time handler from starting on the same pass.
							ptask.setState('R');
							this.taskQueue.addTask(ptask);
							shouldRun = false;
						} else if (status < 0) {
							if (!ptask.deleteTaskInfoFile()) {
								logger.error("[fileName : " + ptask.fileName + "] Can't delete a task-info file.");
							}
							taskGroup.removeElementAt(j);
							// Stepping j back makes the loop check the element that moved into
							// slot j after the removal, instead of skipping it.
							j--;

							logger.info("%% Because Task [" + ptask.taskId + "] has no more scheduled running time, task is deleted. %%");
						}
					}
				}

				// ***********************************************************************
				// Idle time handler Start
				// ***********************************************************************
				//
				if (shouldRun && memoryLimiter.getRunningCount() == 0 && PropertiesManager.getOZSchedulerIdleTime() != null
						&& (PropertiesManager.getIdleTime() > 0)) {
					long now = System.currentTimeMillis();
					long idleTime = PropertiesManager.getIdleTime();

					// Fires only when the handler is not already active and more than the
					// overtime, in seconds, has passed since the stored idle time. For example, an
					// overtime of 300 needs an idle time more than 300,000 ms old. Resetting the
					// idle time first makes the next start wait another full overtime.
					if (!PropertiesManager.getIdleTimeActive() && (idleTime + PropertiesManager.getIdleTimeOvertime() * 1000) < now) {
						PropertiesManager.setIdleTime(System.currentTimeMillis());
						Object aot = PropertiesManager.getOZSchedulerIdleTime();
						OZSchedulerIdleTimeHandler ot = null;
						// When the idle-time object is an OZSchedulerIdleTime, the handler gets
						// the category taken from the logger, which requires the logger to be an
						// OZCategory. Otherwise it gets the logger itself.
						if (aot instanceof OZSchedulerIdleTime) {
							ot = new OZSchedulerIdleTimeHandler(((OZCategory) logger).getCategory());
						} else {
							ot = new OZSchedulerIdleTimeHandler(logger);
						}
						Thread t = new Thread(ot);
						t.start();
					}
				}

				// ***********************************************************************
				// Email send
				// ***********************************************************************
				//
				statusMailer = new StatusMailer(logger);
				// A new mailer thread is started on every pass, whether or not any task ran.
				new Thread(statusMailer).start();
				shouldRun = true;

				try {
					// Waits up to 40,000 ms and releases the taskGroups monitor in the meantime.
					// An interrupt is logged and the loop goes on.
					taskGroups.wait(40000l);
				} catch (InterruptedException ie) {
					logger.error(ie);
				}
			}
		}
	}
}
