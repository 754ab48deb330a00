/*
 * Runs one scheduled report through the report API, which is loaded by reflection, then parses the
 * text it returns into print and export statistics that stay in public fields for the caller.
 */
package oz.scheduler.run;

import com.forcs.log4oz.OZLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import oz.util.StringUtil;

/**
 * Task Executor.<br>
 *
 */
public class ReportRunThread extends Thread {

	private static Method method = null;

	String fileName;

	OZLog logger;

	public boolean success = false;

	StringBuffer output = null;

	public int totalPages = 0;

	public String printerName = "";

	public int copies = 0;

	public String printerNames = "";

	public String reportType = "";

	/**
	 * 
	 * @param taskLogger
	 * @param output
	 * @param fname
	 */
	public ReportRunThread(OZLog taskLogger, StringBuffer output, String fname) {

		this.fileName = fname;
		this.logger = taskLogger;
		this.output = output;
	}

	/**
	 * Run the APP information of the specified file.
	 */
	public void run() {
		String rfile = "";
		try {

			Class c = Class.forName("oz.api.OZReportAPI");
			Object o = c.newInstance();
			if (method == null) {
				// Resolved once and shared by all instances through the static field.
				method = o.getClass().getMethod("runToScheduler", new Class[] { String.class, String.class, Object.class, String.class });
			}

			String threadName = Thread.currentThread().getName().replace(':', '_');
			String key = System.currentTimeMillis() + "_" + threadName;

			rfile = (String) method.invoke(o, new Object[] { fileName, "^OZSEP^", logger, (key.hashCode() + "") });

		} catch (Throwable th) {

			Throwable t = th;
			// Unwraps the exception thrown inside the invoked method so that its own message is
			// reported. On failure rfile stays empty, so no lines are parsed and success ends
			// false.
			if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null)
				t = ((InvocationTargetException) t).getTargetException();
			this.output.append("oz app error " + t.getMessage());
			logger.error("Applet Viewer ClassLoader Exception =" + t.getLocalizedMessage(), t);
			success = false;
		}

		boolean isPrint = false;
		boolean isExport = false;
		boolean resultFlag = false;
		int i = 0;
		int j = 0;
		StringTokenizer st = new StringTokenizer(rfile, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			output.append(line);
			// The line containing "oz printer" counts as i 0, and i numbers the lines after it.
			// The block ends at a line containing "/oz printer".
			if (!isPrint && line.indexOf("oz printer") >= 0) {
				i = 0;
				isPrint = true;
			}

			if (isPrint && line.indexOf("/oz printer") >= 0) {
				isPrint = false;
			}

			if (isPrint) {
				// Example: a block of lines "oz printer", x, "0", y, "P1", "2", "10", "P1", z,
				// "pdf" sets resultFlag true, printerName P1, copies 2, totalPages 10,
				// printerNames P1 and reportType pdf.
				switch (i) {
				case 2:
					if ("0".equals(line)) {
						resultFlag = true;
					} else {
						resultFlag = false;
					}
					break;
				case 4:
					printerName = line;
					break;
				case 5:
					copies += StringUtil.toIntOrDefault(line, 0);
					break;
				case 6:
					totalPages += StringUtil.toIntOrDefault(line, 0);

					break;
				case 7:

					// Across several print blocks, copies and pages add up and printer names join
					// with ';'. printerName, resultFlag and reportType keep the values from the
					// last block.
					if ((printerNames != null) && (printerNames.length() > 0)) {
						printerNames += ";" + line;
					} else {
						printerNames = line;
					}
					break;
				case 9:
					reportType = line;
					break;
				}
			}
			i++;

			if (!isExport && line.indexOf("oz export") >= 0) {
				j = 0;
				isExport = true;
			}

			if (isExport && line.indexOf("/oz export") >= 0) {
				isExport = false;
			}

			if (isExport) {
				// Within an export block, the line at j 4 adds its page count to totalPages.
				switch (j) {
				case 4:
					totalPages += StringUtil.toInt(line);
					break;
				}
			}

			j++;
		}
		// Overwrites the value set in the catch, so success is true only if the last print block
		// reported "0".
		success = resultFlag;
	}
}
