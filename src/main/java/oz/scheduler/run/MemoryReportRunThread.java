/*
 * Runs one scheduled report through the report API, which is loaded by reflection, and keeps the
 * in-memory result for the caller to read once the thread ends. The result Hashtable and the
 * success flag stay in fields, and failures go to the shared output buffer and the task logger.
 */
package oz.scheduler.run;

import com.forcs.log4oz.OZLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Task Executor.<br>
 *
 */
public class MemoryReportRunThread extends Thread {

	/**
	 * Resolved on the first run and then shared by every instance, so later runs skip the
	 * reflective lookup.
	 */
	private static Method method = null;

	String fileName;

	OZLog logger;

	boolean success = false;

	public Hashtable result = null;

	StringBuffer output = null;

	/**
	 * 
	 * @param taskLogger
	 * @param output
	 * @param fname
	 */
	public MemoryReportRunThread(OZLog taskLogger, StringBuffer output, String fname) {

		this.fileName = fname;
		this.logger = taskLogger;
		this.output = output;
	}

	/**
	 * Run the APP information of the specified file.
	 */
	public void run() {
		try {

			Class c = Class.forName("oz.api.OZReportAPI");
			Object o = c.newInstance();
			if(method==null) method = o.getClass().getMethod("runToSchedulerByMemory", new Class[]{String.class,String.class,Object.class,String.class});
			
			// The key sent to the API is the hash of the current time in milliseconds joined to
			// the thread name, with colons turned into underscores.
			String threadName =Thread.currentThread().getName().replace(':', '_');
			String key = System.currentTimeMillis()+"_"+threadName;
			
			result = (Hashtable)method.invoke(o, new Object[]{fileName,"^OZSEP^",logger,(key.hashCode() + "")});
			success = true;

		} catch (Throwable th) {

			Throwable t = th;
			if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null)
				t = ((InvocationTargetException) t).getTargetException();
			this.output.append("oz app error " + t.getMessage());
			logger.error("Applet Viewer ClassLoader Exception =" + t.getLocalizedMessage(), t);
			success = false;
		}
	}

}
