/*
 * Scheduler error that carries a numeric code, 0 when none is given. Its message passes through
 * SecureLevel.filterMessage every time it is read or printed.
 */
package oz.framework.svgviewer;

import oz.framework.policy.SecureLevel;

@SuppressWarnings("serial")
public class SchedulerException2 extends Exception {

	private String message = "";
	public int code = 0;

	public SchedulerException2(String msg) {
		this.message = msg;
	}

	public SchedulerException2(int code, String message) {
		this.message = message;
		this.code = code;
	}

	public String toString() {
		return SecureLevel.filterMessage(this.message);
	}

	public String getMessage() {
		return SecureLevel.filterMessage(this.message);
	}
}
