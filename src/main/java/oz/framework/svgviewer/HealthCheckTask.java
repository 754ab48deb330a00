/*
 * Probes one scheduler's host and port with a TCP connect and reports the result to the shared
 * SchedulerSelector. The constructor builds the socket address and finds the two-argument connect
 * method once. Each run then makes up to retries connect attempts, each on a fresh socket made
 * from the given class, and stops at the first success. A change in reachability goes through
 * setAlive, which rebuilds the alive list that nextScheduler draws from.
 */
package oz.framework.svgviewer;

import java.io.IOException;
import java.net.Socket;

public class HealthCheckTask implements Runnable {
    private SchedulerInfo scheduler = null;
    private int retries = 3;
    private int timeoutMillis = 0;
    private int intervalMillis = 0;
    private SchedulerSelector schedulers = null;
    private Object address = null;
    private java.lang.reflect.Method connectMethod = null;
    private Class socketClass = null;

    public HealthCheckTask(
        Class cls,
        SchedulerSelector schedulers,
        SchedulerInfo scheduler, 
        int retries,
        int timeoutSeconds, 
        int intervalSeconds) {

        this.scheduler = scheduler;
        this.retries = retries;
        // Seconds become milliseconds here, because Socket.connect takes its timeout in
        // milliseconds and treats 0 as no timeout.
        this.timeoutMillis = timeoutSeconds * 1000;
        this.intervalMillis = intervalSeconds * 1000;
        this.schedulers = schedulers;
        socketClass = cls;

        try {
            // resolved reflectively: new InetSocketAddress(host, port) and Socket.connect(address, timeout)
            Class addressClass = Class.forName("java.net.InetSocketAddress");
            @SuppressWarnings("rawtypes")
			java.lang.reflect.Constructor constructor = addressClass.getConstructor(
                new Class[]{String.class, int.class});
            // InetSocketAddress resolves the host name when it is built, so the lookup happens
            // once per task, not once per probe. An unresolved address makes every connect fail.
            address = constructor.newInstance(new Object[]{scheduler.host, new Integer(scheduler.port)});

            java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equalsIgnoreCase("connect")) {
                    // Socket declares connect with one parameter and with two, and the
                    // two-parameter overload is the one that takes a timeout.
                    if (methods[i].getParameterTypes().length == 2) {
                        connectMethod = methods[i];
                        break;
                    }
                }
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    public void run() {
        boolean reachable = false;

        // Probes only once interval milliseconds have passed since lastUpdated, which
        // SchedulerInfo stamps when it is built.
        if (System.currentTimeMillis() - scheduler.lastUpdated >= intervalMillis) {
            for (int i = 0; i < retries && !reachable; i++) {
                Socket sock = null;
                try {
                    try {
                       
                        sock = (Socket) socketClass.newInstance();
                        // Any failure here counts as unreachable for this attempt, including a
                        // null connectMethod left by a failed lookup.
                        connectMethod.invoke(sock, new Object[] {address, new Integer(timeoutMillis)});
                        sock.close();
                        reachable = true;
                    } catch (Exception ex) {
       
                    }
                } finally {
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (IOException e) { }
                        sock = null;
                    }
                }
            }
            
            // setAlive must run before the flag is written, because it returns early when the flag
            // already matches and would then skip the refresh.
            if (scheduler.alive != reachable) {
                    schedulers.setAlive(scheduler, reachable);
                scheduler.alive = reachable;
            }
        }
    }
}
