package oz.scheduler.cp.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import oz.framework.svgviewer.SchedulerInfo;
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

    public Socket connect() throws IOException {
        return new Socket(scheduler.host, scheduler.port);
    }

    /** Gives up connecting after timeout milliseconds; reads wait as long again. */
    public Socket connect(int timeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(scheduler.host, scheduler.port), timeout);
        socket.setSoTimeout(timeout);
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
