package oz.scheduler.run;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ParsedTask;

/**
 * Thread which takes out the works oneself and runs them.
 * 
 */
public class QueueConsumerThread extends Thread {

	/** work queue */
	private TaskQueue taskQueue = null;

	private boolean running = false;

	private OZLog logger = null;

	/**
	 * Thread Construcotr
	 * 
	 * @param taskQueue
	 *            work queue
	 */
	public QueueConsumerThread(TaskQueue taskQueue) {
		this.taskQueue = taskQueue;
		this.logger = OZLogManager.getLogger("QueueThread");
	}

	/**
	 * Replace the queue with a new one and stop the loop.
	 */
	public void resetQueue() {
		// Clearing running ends the loop after the current iteration. Because TaskQueue's list is
		// static, the new queue still holds the same tasks.
		taskQueue = new TaskQueue();
		running = false;
	}

	/**
	 * Work is executed.
	 */
	public void run() {

		ParsedTask ptask = null;
		TaskExecuteThread executer = null;
		running = true;
		while (running) {
			if (taskQueue.getTaskCount() == 0) {
				try {
					// When the queue is empty, it is polled every 200 ms.
					Thread.sleep(200);
				} catch (Exception e) {
				}
			} else {

				// ***********************************************************************
				// Only when the idle time handler is not active
				// ***********************************************************************
				//
				if (!PropertiesManager.getIdleTimeActive()) {
					// While the idle handler is active, queued tasks stay in place. A percentage
					// above zero selects the memory-based wait, otherwise the slot-based wait.
					// Either call comes before a task is taken.
					if (PropertiesManager.getMemoryPercentage() > 0) {
						PeriodicCheckThread.memoryLimiter.waitForMemory(logger,PropertiesManager.getMemoryPercentage());
					} else {
						PeriodicCheckThread.memoryLimiter.waitForSlot();
					}

					// The oldest task is taken first and is removed only after its thread has
					// started.
					ptask = (ParsedTask) this.taskQueue.getTasks().elementAt(0);
					executer = new TaskExecuteThread(ptask);
					// Start a new task execution thread
					executer.start();
					// Delete a task information from wait list
					this.taskQueue.removeTask(ptask);
					// The idle time PeriodicCheckThread measures is counted from the last
					// dispatch.
					PropertiesManager.setIdleTime(System.currentTimeMillis());
				}
			}
		}
	}
}
