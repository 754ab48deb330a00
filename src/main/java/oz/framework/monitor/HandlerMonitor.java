/*
 * Keeps one process-wide set of the request objects being served: callers register an object when
 * work starts and unregister it when done, and getActiveCount reports how many are in the set.
 */
package oz.framework.monitor;

import java.util.HashSet;
import java.util.Set;

/**
 * The requests the server is serving now.
 */
public class HandlerMonitor {
    private static final HandlerMonitor instance = new HandlerMonitor();
    /**
     * As a set it counts a twice-registered object once, and unregistering an unknown object
     * changes nothing.
     */
    private final Set<Object> active = new HashSet<Object>();

    public static HandlerMonitor getInstance() {
        return instance;
    }

    public synchronized void register(Object service) {
        active.add(service);
    }

    public synchronized void unregister(Object service) {
        active.remove(service);
    }

    public synchronized int getActiveCount() {
        return active.size();
    }
}
