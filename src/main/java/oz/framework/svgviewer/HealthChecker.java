/*
 * Runs one periodic HealthCheckTask per configured scheduler on a scheduled thread pool, and
 * reaches the pool entirely through reflection. The constructor builds the pool, sized to the
 * scheduler count at that moment. scheduleHealthChecks then resolves Socket, TimeUnit.SECONDS and
 * scheduleAtFixedRate, and submits one task per scheduler; shutdown stops the pool. If the
 * constructor fails to build the pool, no schedule method is found and nothing is scheduled.
 */
package oz.framework.svgviewer;

public class HealthChecker {
    SchedulerSelector schedulers = null;
    private int retries = 3;
    private int timeoutSeconds;
    private int intervalSeconds;
    
    Class executorClass = null;
    Object executor = null;

    public HealthChecker(
        SchedulerSelector schedulers,
        int intervalSeconds, 
        int retries, 
        int timeoutSeconds) {

        this.schedulers = schedulers;
        this.retries = retries;
        this.timeoutSeconds = timeoutSeconds;
        this.intervalSeconds = intervalSeconds;

        try {
            Class executorsClass = Class.forName("java.util.concurrent.Executors");
            java.lang.reflect.Method method = executorsClass.getDeclaredMethod("newScheduledThreadPool", new Class[]{java.lang.Integer.TYPE});
            if (method != null) {
                // The pool's core size equals the number of schedulers, so each scheduler's task
                // can have its own thread.
                executor = method.invoke(executorsClass, new Object[]{new Integer(schedulers.getAllSchedulers().length)});
                executorClass = Class.forName("java.util.concurrent.ScheduledExecutorService");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    public void scheduleHealthChecks() {

        Class socketClass = null;
        Class timeUnit = null;
        Object unit = null;
        java.lang.reflect.Method scheduleMethod = null;
        
        // Only schedulers present at this call get a task, so entries added to or replaced in the
        // selector afterwards are not checked.
        Object[] schedulerInfos = this.schedulers.getAllSchedulers();
        WeightedScheduler each = null;
        SchedulerInfo scheduler = null;
        HealthCheckTask task = null;
        
        try {
            socketClass = Class.forName("java.net.Socket");
            
            timeUnit = Class.forName("java.util.concurrent.TimeUnit");
            Class enumClass = Class.forName("java.lang.Enum");
            java.lang.reflect.Method m = enumClass.getDeclaredMethod("valueOf", new Class[] {Class.class, String.class});
            // Enum.valueOf(TimeUnit, "SECONDS") yields TimeUnit.SECONDS, which is used for both
            // the initial delay and the period.
            unit = m.invoke(enumClass, new Object[] {timeUnit, "SECONDS"});
                       
            java.lang.reflect.Method[] methods = executorClass.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // The first method with this name is taken, and ScheduledExecutorService declares
                // only one scheduleAtFixedRate.
                if (methods[i].getName().equalsIgnoreCase("scheduleAtFixedRate")) {
                    scheduleMethod = methods[i];
                    break;
                }
            }
        } catch (Throwable ex) {
        }
        
        for(int i=0;i<schedulerInfos.length;i++){
            each = (WeightedScheduler)schedulerInfos[i];
            scheduler = each.scheduler;
            // If the Socket lookup failed, the task is still built with a null class: its
            // constructor prints the error, and every probe then counts as unreachable.
            task = new HealthCheckTask(socketClass, this.schedulers,scheduler,retries,this.timeoutSeconds,this.intervalSeconds);
            
            try {
                if (scheduleMethod != null) {
                    // Initial delay of 1 second, then every intervalSeconds seconds.
                    // scheduleAtFixedRate rejects a period of 0 or less, and that exception is
                    // swallowed here.
                    scheduleMethod.invoke(executor, new Object[] {task, new Integer(1), new Integer(intervalSeconds), unit});
                }
            } catch (Throwable ex) {
            }
        }
    }

    public void shutdown() {        
        java.lang.reflect.Method method = null;
        try {
            // The method is looked up on the superclass of the executor's runtime class and
            // invoked on the executor. Any failure is ignored, including a null executor.
            method = executor.getClass().getSuperclass().getDeclaredMethod("shutdown", new Class[0]);
            if (method != null) {
                method.invoke(executor);
            }
        } catch (Throwable ex) {
        }
    }
}
