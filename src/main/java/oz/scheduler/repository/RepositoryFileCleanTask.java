package oz.scheduler.repository;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import oz.scheduler.main.PropertiesManager;

// repository file delete task
public class RepositoryFileCleanTask implements Runnable {
	/*
	 * save time
	 */
	private int retentionMinutes;

	/**
	 * repository file delete task Constructor
	 * <p>
	 * 
	 * @param retentionMinutes
	 *            :save time
	 */
	public RepositoryFileCleanTask(int retentionMinutes) {
		this.retentionMinutes = retentionMinutes;
	}

	/**
	 * cleanup process run method
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		String parent = PropertiesManager.getRepositoryRootDir();
		// Taken once, so every file in this pass is compared against the same instant.
		long current = System.currentTimeMillis();
	
		// Each direct child of the repository root is walked recursively.
		File parentFile = new File(parent);
		if (parentFile.exists()) {
			String[] classFolders = parentFile.list();
			for (int i = 0; i < classFolders.length; i++) {
				File classFolder = new File(parent + File.separator + classFolders[i]);
				if (classFolder.exists()){
					deleteExpiredFiles(classFolder, current);
				}
			}
		}

	}

	/**
	 * Compute retention time
	 * 
	 * @param date
	 *            : time point
	 * 
	 * @param addMinute
	 *            : addition time
	 * @return: retention time
	 */
	private long computeExpiryTime(long date, int addMinute) {
		// Example: a file modified at 10:00 with a retention of 30 minutes expires at 10:30.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(date));
		calendar.add(Calendar.MINUTE, addMinute);
		return (calendar.getTime()).getTime();
	}

	/**
	 * Delete repository file
	 * 
	 * @param file
	 *            : repository file or directory
	 * @param current : current time
	 */
	private void deleteExpiredFiles(File file, long current) {
		File[] files = file.listFiles();
		// not a directory or not readable
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteExpiredFiles(files[i], current);
			} else {
				// The comparison is strict, so a file exactly at its expiry survives until the
				// next pass. Directories are only walked, never deleted, even when empty.
				if (current >  computeExpiryTime(files[i].lastModified(), retentionMinutes)) {
					files[i].delete();
				}
			}
		}
	}

}
