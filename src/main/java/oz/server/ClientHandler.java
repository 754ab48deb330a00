/*
 * Serves one accepted TCP connection on its own thread. The constructor builds a per-connection
 * ProtocolHandler, and run hands it data streams over the socket together with the client address.
 * The socket is closed however processing ends.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import oz.Helper;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.log.OZLogManager;
import oz.framework.monitor.HandlerMonitor;
import oz.version.OZSERVERFRAMEWORKVER;

public class ClientHandler implements Runnable {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
	private ResourceManager resources;
	private Socket socket;
	private ProtocolHandler processor;

	public ClientHandler(final Socket socket, final ResourceManager resources) {
		this.socket = socket;
		this.resources = resources;
		processor = new ProtocolHandler(resources);
	}

	public final void run() {
		
		HandlerMonitor hmon = resources.getMonitor();
		String client_ip = null;
		try {
			client_ip = socket.getInetAddress().getHostAddress();
			// The logged count is the monitor's active count plus one, taken before processing
			// starts.
			logger.info("client IP:[ "+client_ip+"] A handler is started. Active handler count is " + (hmon.getActiveCount() + 1));
			
			processor.process(new DataInputStream(socket.getInputStream()), new DataOutputStream(
						socket.getOutputStream()), socket, null, null, null, null, client_ip,false,false, null);
			
		}
		catch (IOException e) {
			String userMsg = "I/O Error. Fail to read or write message via network :" + e.getMessage();
			logger.error(Helper.msg(OZErrorCode.MODUL_GENERAL_NETWORK_IOERROR, userMsg), e);
		}
		catch (Throwable e) {
			// Catching Throwable keeps any error from escaping the handler thread; it is logged
			// and the finally block still closes the socket.
			logger.error(Helper.msg(OZErrorCode.MODUL_GENERAL_UNKNOWN_ERROR, "unknown error occured"), e);
		}
		finally {
			try {
				if (socket != null) {
					socket.close();
				}
			}
			catch (IOException ex) {
				logger.warn("Error in close socket", ex);
			}
		}
	}
}
