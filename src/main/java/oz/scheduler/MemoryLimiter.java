package oz.scheduler;

import com.forcs.log4oz.OZLog;

/**
 * Bounds how many viewer runs go at once (ViewerConcurrentCount). With a memory percentage
 * (LimitedViewerCount_MemoryPercentage) a run also waits while the heap is fuller than that share
 * of its maximum, unless nothing runs.
 */
public class MemoryLimiter {
    private final int maxConcurrent;
    private int concurrent;
    private int waiting;

    public MemoryLimiter(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public synchronized void acquire() {
        waiting++;
        try {
            while (concurrent >= maxConcurrent)
                pause();
        } finally {
            waiting--;
        }
        concurrent++;
    }

    public synchronized void acquire(OZLog log, int memoryPercentage) {
        waiting++;
        try {
            while (concurrent >= maxConcurrent || (concurrent > 0 && memoryInUse() > memoryPercentage)) {
                log.debug("Waiting for memory: " + memoryInUse() + "% in use, " + concurrent + " running.");
                pause();
            }
        } finally {
            waiting--;
        }
        concurrent++;
    }

    public synchronized void release() {
        concurrent--;
        notifyAll();
    }

    /** Waits until a run could start, without taking its place. */
    public synchronized void waitForSlot() {
        while (concurrent >= maxConcurrent)
            pause();
    }

    /** Waits until the heap has room for one more run, without taking its place. */
    public synchronized void waitForMemory(OZLog log, int memoryPercentage) {
        while (concurrent > 0 && memoryInUse() > memoryPercentage) {
            log.debug("Waiting for memory: " + memoryInUse() + "% in use, " + concurrent + " running.");
            pause();
        }
    }

    /** Runs going now. */
    public synchronized int getConcurrentCount() {
        return concurrent;
    }

    /** Runs waiting for their turn. */
    public synchronized int getWaitQueueCount() {
        return waiting;
    }

    /** Runs going or waiting. */
    public synchronized int getRunningCount() {
        return concurrent + waiting;
    }

    private static int memoryInUse() {
        Runtime runtime = Runtime.getRuntime();
        return (int) ((runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory());
    }

    /** Waits for a release; memory is looked at again at least every second. */
    private void pause() {
        try {
            wait(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a viewer slot", e);
        }
    }
}
