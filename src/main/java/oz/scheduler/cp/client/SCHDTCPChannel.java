package oz.scheduler.cp.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.message.OZSCHDMessage;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseResult;

/**
 * A client connection to a scheduler: one request and its reply per socket.
 */
public class SCHDTCPChannel {
    private final SchedulerInfo scheduler;

    public SCHDTCPChannel(SchedulerInfo scheduler) {
        this.scheduler = scheduler;
    }

    /** A scheduler that can't be reached is a SchedulerException, so callers can try another. */
    public Socket connect() throws SchedulerException {
        return connect(0);
    }

    /** Gives up connecting after timeout milliseconds (0: no limit); reads wait as long again. */
    public Socket connect(int timeout) throws SchedulerException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(scheduler.host, scheduler.port), timeout);
            socket.setSoTimeout(timeout);
        } catch (IOException e) {
            throw new SchedulerException(27000001, "Can't connect to scheduler " + scheduler.alias + " (" + scheduler.host + ":"
                    + scheduler.port + "): " + e.getMessage());
        }
        return socket;
    }

    public void sendMessage(Socket socket, OZSCHDRequestAbstract request) throws IOException {
        OZSCHDMessage.send(socket.getOutputStream(), request);
    }

    /** Reads the reply and closes the socket. */
    public OZSCHDResponseAbstract receiveMessage(Socket socket) throws IOException {
        try {
            return receiveMessageNotClose(socket);
        } finally {
            socket.close();
        }
    }

    /**
     * Reads the reply and leaves the socket open, for replies followed by file contents. A
     * refusal from the scheduler is thrown as an IOException.
     */
    public OZSCHDResponseAbstract receiveMessageNotClose(Socket socket) throws IOException {
        OZSCHDResponseAbstract response = (OZSCHDResponseAbstract) OZSCHDMessage.receive(socket.getInputStream());
        if (response instanceof OZSCHDResponseResult && !((OZSCHDResponseResult) response).isOk())
            throw new IOException(((OZSCHDResponseResult) response).getMessage());
        return response;
    }
}
