/*
 * Writes a stop request after the header as the server info and then the shutdown flag, and reads
 * them back in that order. read fills the existing serverInfo object in place.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.ServerInfo;

/**
 * Asks the scheduler to shut down (shutdown true) or to restart.
 */
public class OZSCHDRequestStop extends OZSCHDRequestAbstract {
    /**
     * This default instance is needed because receive builds the message with the no-argument
     * constructor, and read then calls serverInfo.read on this object.
     */
    private ServerInfo serverInfo = new ServerInfo();
    private boolean shutdown;

    public OZSCHDRequestStop() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestStop");
    }

    public OZSCHDRequestStop(ServerInfo serverInfo, boolean shutdown) {
        this();
        this.serverInfo = serverInfo;
        this.shutdown = shutdown;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public void read(OZDataInputStream in, int inSize) throws IOException {
        super.read(in, inSize);
        serverInfo.read(in);
        shutdown = in.readBoolean();
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        serverInfo.write(out);
        out.writeBoolean(shutdown);
    }
}
