package oz.scheduler.cp.client;

import java.io.IOException;
import java.net.Socket;

import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.message.OZSCHDRequestStop;

/**
 * Administration calls to a running scheduler.
 */
public class OutterAPI {
    private final SCHDTCPChannel channel;

    public OutterAPI(String host, int port) {
        channel = new SCHDTCPChannel(new SchedulerInfo(host, port, host));
    }

    /** Asks the scheduler to shut down (shutdown true) or to restart, and waits for its answer. */
    public void stopScheduler(ServerInfo serverInfo, boolean shutdown) throws IOException, SchedulerException {
        Socket socket = channel.connect();
        channel.sendMessage(socket, new OZSCHDRequestStop(serverInfo, shutdown));
        channel.receiveMessage(socket);
    }
}
