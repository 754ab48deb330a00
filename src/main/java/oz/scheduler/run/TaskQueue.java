package oz.scheduler.run;

import java.util.Vector;

import oz.scheduler.task.ParsedTask;

/**
 * ParsedTask Queue<br>
 *
 */
public class TaskQueue {

	/** Work wait list **/
	private static Vector tasks = new Vector();

	/**
	 * Query wait list.
	 * 
	 * @return Vector : wait list.
	 */
	public Vector getTasks() {
		// tasks is static, so every TaskQueue shares one list, and this returns that live Vector.
		return tasks;
	}

	/**
	 * wait list count.
	 * 
	 * @return integer : The size of the wait list.
	 */
	public int getTaskCount() {
		return tasks.size();
	}

	/**
	 * Classification work added.
	 * 
	 * @param ptask
	 *            ParsedTask : Classification work.
	 */
	public void addTask(ParsedTask ptask) {
		tasks.add(ptask);
	}

	/**
	 * Delete Classification work.
	 * 
	 * @param ptask
	 *            ParsedTask : Classification work.
	 */
	public void removeTask(ParsedTask ptask) {
		// Removes only the first element equal to ptask.
		tasks.remove(ptask);
	}
}
