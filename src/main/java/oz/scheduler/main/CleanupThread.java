/*
 * Shuts the scheduler down in a fixed order: it stops the periodic check thread, then stops the
 * TCP daemon with true, drops both references, and finally calls the static
 * PeriodicCheckThread.destroyProcesses, which needs neither reference.
 */
package oz.scheduler.main;

import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.run.PeriodicCheckThread;

public class CleanupThread extends Thread {
    private SchedulerTCPDaemon daemon;
    private PeriodicCheckThread runner;

    public CleanupThread(SchedulerTCPDaemon daemon, PeriodicCheckThread runner) {
        this.daemon = daemon;
        this.runner = runner;
    }

    public void run() {
        System.out.println("----------------------------------------------------");
        System.out.println("Start CleanUp....");
        runner.stopThread();
        daemon.stop(true);
        daemon=null;
        runner=null;
        System.out.println("destory viewer processes..");
        PeriodicCheckThread.destroyProcesses();
        System.out.println("----------------------------------------------------");
    }
}
