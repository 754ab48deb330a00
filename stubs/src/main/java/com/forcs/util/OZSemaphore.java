/*
 * Stand-in for the outside utility library com.forcs.util, over java.util.concurrent.
 */
package com.forcs.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * One semaphore per name: acquire/release let up to the configured number of readers in at once;
 * lock/unlock take every permit, so the holder is alone.
 */
public class OZSemaphore {
    private static final Map<String, OZSemaphore> semaphores = new HashMap<String, OZSemaphore>();
    private static int maxConcurrentProcess = 1;

    private final int permits;
    private final Semaphore semaphore;

    private OZSemaphore(int permits) {
        this.permits = permits;
        this.semaphore = new Semaphore(permits, true);
    }

    public static synchronized OZSemaphore getInstance(String name) {
        OZSemaphore s = semaphores.get(name);
        if (s == null)
            semaphores.put(name, s = new OZSemaphore(maxConcurrentProcess));
        return s;
    }

    /** Applies to semaphores created after the call. */
    public static synchronized void setMaxConcurrentProcess(int max) {
        maxConcurrentProcess = max;
    }

    public void acquire() {
        semaphore.acquireUninterruptibly();
    }

    public void release() {
        semaphore.release();
    }

    public void lock() {
        semaphore.acquireUninterruptibly(permits);
    }

    public void unlock() {
        semaphore.release(permits);
    }
}
