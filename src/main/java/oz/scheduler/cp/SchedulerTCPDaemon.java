/*
 * run opens a server socket on the configured port and loops accepting clients, starting a thread
 * per connection that reads one request, gets a response from OZHandlerManage and writes it back.
 * stop, restart and stopForNTService only set flags under this object's lock; the accept loop
 * polls them through isStopRequested, so a request to end takes effect within one accept timeout.
 * Client sockets are registered with ClientManager while served, so the shutdown can close those
 * still open.
 */
package oz.scheduler.cp;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.message.OZSCHDMessage;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseResult;
import oz.scheduler.main.PropertiesManager;

/**
 * Accepts clients on the scheduler port and answers each request on its own thread, until stop
 * or restart is requested. The thread then ends; it never exits the JVM.
 */
public class SchedulerTCPDaemon extends Thread {
    private static final OZLog logger = OZLogManager.getLogger("SchedulerTCPDaemon");
    private final OZHandlerManage handlers;
    /**
     * Guarded by this object's monitor; set by stop, restart and stopForNTService and read by the
     * accept loop through isStopRequested.
     */
    private boolean stopRequested;
    private boolean restartRequested;

    public SchedulerTCPDaemon(OZHandlerManage handlers) {
        super("SchedulerTCPDaemon");
        this.handlers = handlers;
    }

    public void run() {
        int port = PropertiesManager.getSchedulerPortNo();
        ServerSocket server;
        try {
            server = new ServerSocket(port);
            // accept gives up every 3 seconds so the stop and restart flags are seen.
            server.setSoTimeout(3000);
        } catch (IOException e) {
            logger.error("Can't start the scheduler daemon. Maybe port " + port + " is used by another application", e);
            return;
        }
        logger.info("Scheduler daemon listens on port " + port + ".");
        try {
            while (!isStopRequested()) {
                try {
                    // Each client is served on its own thread, so a slow request doesn't hold up
                    // accepting; the thread count is not bounded here.
                    final Socket client = server.accept();
                    new Thread("SchedulerClient") {
                        public void run() {
                            serve(client);
                        }
                    }.start();
                } catch (InterruptedIOException timeout) {
                    // look at the flags again
                }
            }
        } catch (IOException e) {
            // Any accept failure other than the timeout ends the loop and with it the daemon.
            logger.error("Scheduler daemon failed to accept a client", e);
        } finally {
            try {
                server.close();
            } catch (IOException e) {
                logger.warn("Fail to close socket.", e);
            }
            // Clients still being served are closed here, so their threads' reads or writes fail
            // and those threads end.
            ClientManager.getInstance().closeAll();
            logger.info("Scheduler daemon ended" + (restartRequested ? " for a restart." : "."));
        }
    }

    private void serve(Socket client) {
        ClientManager.getInstance().add(client);
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            // Peeks one byte: mark, read and reset put it back so the message reader still sees
            // the whole message.
            in.mark(1);
            if (in.read() < 0)
                return; // closed before a message began, as a health check's probe does: a quiet close
            in.reset();
            OZSCHDResponseAbstract response;
            try {
                response = handlers.handle((OZSCHDRequestAbstract) OZSCHDMessage.receive(in));
            } catch (Exception e) {
                logger.error("Fail to handle a request", e);
                // Any handling failure, an unreadable message included, becomes a failed result
                // carrying the exception's message, so the client still gets a reply.
                response = new OZSCHDResponseResult(false, e.getMessage());
            }
            // The reply goes out on the same connection, which the finally block then closes: one
            // request per connection.
            OZSCHDMessage.send(client.getOutputStream(), response);
        } catch (IOException e) {
            logger.warn("Fail to answer client " + client.getInetAddress(), e);
        } finally {
            ClientManager.getInstance().remove(client);
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * A restart ends the loop the same way as a stop; only the final log line differs.
     */
    private synchronized boolean isStopRequested() {
        return stopRequested || restartRequested;
    }

    /**
     * manualStop only decides whether a line is logged; the flag is set either way.
     */
    public synchronized void stop(boolean manualStop) {
        if (manualStop)
            logger.info("Scheduler daemon will be stopped.");
        stopRequested = true;
    }

    public synchronized void restart() {
        restartRequested = true;
    }

    public synchronized void stopForNTService() {
        logger.info("By NT Service Control Manager, the scheduler daemon will be stopped.");
        stopRequested = true;
    }
}
