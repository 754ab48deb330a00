/*
 * Tests how ParsedTask picks its next run and its due status: each case writes property lines to a
 * new temporary task file, loads it with ParsedTask.load, and compares nextRun() as text or checks
 * the number returned by checkStatus(). Going by the assertions, checkStatus() gives 1 for due, 0
 * for not yet due or passed over, and -1 for no run left. The holiday case also loads a holiday
 * XML file and sets a global flag in PropertiesManager, which it clears again in finally. The last
 * test checks the counters of a MemoryLimiter while a second thread waits on it.
 */
package oz.scheduler.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import oz.scheduler.MemoryLimiter;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.scheduler.main.PropertiesManager;

public class ParsedTaskTest {

    /**
     * Joins the lines with newlines and writes them in ISO-8859-1. Each call uses a fresh
     * temporary file, so tasks never share a status.
     */
    private static ParsedTask task(String... lines) throws Exception {
        File file = File.createTempFile("task", ".task");
        Files.write(file.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
        return ParsedTask.load(file);
    }

    /**
     * Formats with the task's own DATE_FORMAT, so the expected strings below have to use exactly
     * that layout.
     */
    private static String at(Date date) {
        return new SimpleDateFormat(ParsedTask.DATE_FORMAT).format(date);
    }

    @Test
    public void schedulesFindTheirNextRun() throws Exception {
        ParsedTask interval = task("schedule.type=interval", "schedule.start=2020-01-01 00:00", "schedule.interval=60",
                "status.lastrun=2020-01-01 01:00");
        // Started at 00:00 and last run at 01:00, an interval of 60 leads to 02:00. So one
        // interval here is one hour.
        assertEquals("2020-01-01 02:00", at(interval.nextRun()));
        ParsedTask weekly = task("schedule.type=weekly", "schedule.start=2020-01-01 09:00", "schedule.days=MON,FRI");
        // 2020-01-01 is a Wednesday, so the first MON or FRI on or after the start is Friday
        // 2020-01-03.
        assertEquals("2020-01-03 09:00", at(weekly.nextRun()));
        ParsedTask monthly = task("schedule.type=monthly", "schedule.start=2020-01-01 09:00", "schedule.day=15",
                "status.lastrun=2020-01-15 09:00");
        // Day 15 has already run in January, so the next run is the 15th of the following month.
        assertEquals("2020-02-15 09:00", at(monthly.nextRun()));
        // After the run on 01-04 the next daily run would be 2020-01-05 09:00, which is later than
        // the end of 00:00 that day, so no run is left.
        assertEquals(-1, task("schedule.type=daily", "schedule.start=2020-01-01 09:00", "schedule.end=2020-01-05 00:00",
                "status.lastrun=2020-01-04 09:00").checkStatus());
        assertEquals(0, task("schedule.type=once", "schedule.start=2999-01-01 09:00").checkStatus());
    }

    @Test
    public void missedRunsCollapseIntoOne() throws Exception {
        // The start lies years in the past, yet the first check reports just one due run. After
        // finishRun() the next run lies in the future, so the missed days are not replayed.
        ParsedTask daily = task("schedule.type=daily", "schedule.start=2020-01-01 09:00");
        assertEquals(1, daily.checkStatus());
        daily.finishRun();
        assertTrue(daily.nextRun().after(new Date()));
        assertEquals(0, daily.checkStatus());
    }

    @Test
    public void aRunOnAHolidayIsPassedOver() throws Exception {
        // Using today's date makes the once task due right now and puts it on the holiday.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File holidays = File.createTempFile("holiday", ".xml");
        Files.write(holidays.toPath(), ("<TaskHoliday><HolidayGroup name=\"Shop\"><Holiday name=\"Today\" date=\""
                + today + "\"/></HolidayGroup></TaskHoliday>").getBytes("UTF-8"));
        // The Shop group is registered from the file, but the holiday rule takes effect only once
        // the flag below is set. The finally block clears the flag so that later tests are not
        // affected.
        new TaskHolidayLoader(holidays.getPath()).load();
        PropertiesManager.setTaskHoliday("true");
        try {
            ParsedTask other = task("schedule.start=" + today + " 00:00", "schedule.holiday=true", "schedule.holidaygroup=Other");
            assertEquals("another group's holiday does not count", 1, other.checkStatus());
            ParsedTask task = task("schedule.start=" + today + " 00:00", "schedule.holiday=true", "schedule.holidaygroup=Shop");
            // The run falls on a Shop holiday, so nothing is due. The next assertion shows that
            // the skip is still saved to the file as status.lastrun.
            assertEquals(0, task.checkStatus());
            assertTrue(new String(Files.readAllBytes(new File(task.fileName).toPath())).contains("status.lastrun"));
            assertEquals("the once task has no run left", -1, task.checkStatus());
        } finally {
            PropertiesManager.setTaskHoliday("false");
        }
    }

    @Test
    public void theLimiterBoundsConcurrentRuns() throws Exception {
        // Limit of 1. The main thread takes the only slot, so the second thread's acquire() has to
        // wait.
        final MemoryLimiter limiter = new MemoryLimiter(1);
        limiter.acquire();
        Thread second = new Thread() {
            public void run() {
                limiter.acquire();
            }
        };
        second.start();
        // Polls for at most 50 × 20 ms = 1 s until the second thread shows up in the wait queue.
        for (int i = 0; i < 50 && limiter.getWaitQueueCount() == 0; i++)
            Thread.sleep(20);
        assertEquals(1, limiter.getWaitQueueCount());
        // The running count is 2 although only one thread holds a slot, so waiting threads count
        // toward it.
        assertEquals(2, limiter.getRunningCount());
        // Releasing hands the slot to the waiter. The join then allows up to 2 s before
        // concurrency and queue are checked.
        limiter.release();
        second.join(2000);
        assertEquals(1, limiter.getConcurrentCount());
        assertEquals(0, limiter.getWaitQueueCount());
    }
}
