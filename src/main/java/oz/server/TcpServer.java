/*
 * Runs the TCP server: start binds a ServerSocket and then blocks in serveLoop, which runs each
 * accepted connection in a ClientHandler thread of the OZ thread group. stop, restart and
 * stopForNTService only set flags under this object's lock. The loop reads these flags after each
 * accept or three-second timeout, then closes the socket, releases resources, and either exits the
 * JVM or prepares a restart.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class TcpServer implements ServerService {

	protected final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".Server");
	private ResourceManager resources;
	private ServerSocket serverSocket;
	private int handlerCount;
	private boolean stopRequested;
	private boolean restartRequested;

	public TcpServer(ResourceManager resources) {
		this.resources = resources;
		this.resources.setService(this);
	}

	public void start() {
		openSocket();
		serveLoop();
	}

	protected void openSocket() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");

		int i = -1;
		try {
			try {
				i = PathProperties.getInstance().getPortNo();
			} catch (NumberFormatException e) {
				throw new Exception("Server port must be specified correctly.");
			}
			if (OZServer.isBareStandAlone) {
				// An empty host name resolves to the loopback address, so in bare standalone mode
				// the socket, with a backlog of 50, accepts only local connections.
				InetAddress address = InetAddress.getByName("");
				serverSocket = new ServerSocket(i,50,address);
			}
			else {
				serverSocket = new ServerSocket(i);
			}
		}
		catch (Exception ex) {
			if (OZServer.isBareStandAlone) {
				// try the following ports until one can be bound
				for (int k = i + 1; k < 10000; k++) {
					try {
						InetAddress address = InetAddress.getByName("");
						serverSocket = new ServerSocket(k,50,address);
						OZServer.BareStandAlone_port = k;
						break;
					}
					catch (Exception ex2) {
					}
				}

				// The field is compared against i to tell whether the scan bound a port; if it
				// still equals i, shutdown ends the JVM.
				if (OZServer.BareStandAlone_port == i) {
					logger.error(
							"Can't Start OZ Server. Maybe " + i + " port has being occupied by another application",
							ex);
					shutdown();
				}
			}
			else {
				logger.error("Can't Start OZ Server. Maybe " + i + " port has being occupied by another application",
						ex);
				OZServer.showStatus("Start Error");
				shutdown();
			}
		}
		try {
			// The timeout makes accept throw SocketTimeoutException, an InterruptedIOException,
			// every three seconds, so serveLoop can check the stop and restart flags even when no
			// client connects.
			serverSocket.setSoTimeout(3000);
		}
		catch (Exception ex1) {
			logger.warn("Can't set socket time-out.");
		}
	}

	/**
	 * Joins only the threads in the group when enumerate runs; the array is sized by activeCount,
	 * an estimate, so threads started afterwards are not waited for.
	 */
	private void joinThreads(ThreadGroup tgrp) throws InterruptedException {
		tgrp.checkAccess();
		Thread[] thrds = new Thread[tgrp.activeCount()];
		int n = tgrp.enumerate(thrds);
		for (int i = 0; i < n; i++) {
			thrds[i].join();
		}
	}

	/**
	 * Holds "Re" only between a restart and the next serveLoop call, so that call shows
	 * "ReStarted" instead of "Started".
	 */
	private static String statePrefix = "";

	protected void serveLoop() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");

		System.out.println("OZ TCP Server is ready up.");
		logger.info("OZ TCP Server is ready up.");
		OZServer.showStatus(statePrefix + "Started");
		statePrefix = "";
		
		try {
			
			ThreadGroup tgrp = new ThreadGroup("OZ");
			for (;;) {
				try {
					Socket socket = serverSocket.accept();
					// A request seen after accept() closes the new connection and waits for every
					// handler, cache and monitor thread to finish before leaving the loop.
					synchronized (this) {
						if (stopRequested || restartRequested) {
							socket.close();
							joinThreads(tgrp);
							joinThreads(resources.tgrpCache);
							joinThreads(resources.tgrpMonitor);
							break;
						}
					}
					ClientHandler handler = new ClientHandler(socket, resources);
					// handlerCount only numbers thread names, giving Handler 1, Handler 2 and so
					// on.
					new Thread(tgrp, handler, "Handler " + (++handlerCount)).start();
				}
				catch (InterruptedIOException ex) {
					synchronized (this) {
						if (stopRequested || restartRequested) {
							break;
						}
					}
				}
			}
		}catch (Exception e) {
			// A failure seen after a stop request is not logged.
			if (!stopRequested) {
				logger.error("To accept connect is failed or a unknown error occured", e);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			logger.info("loopService ended");

			// On restart the socket and resources are released but the JVM keeps running;
			// otherwise shutdown ends it with status 1.
			if (restartRequested) {
				statePrefix = "Re";
				restartServer();
			}
			else {
				shutdown();
			}
		}
		
		
	}

	/**
	 * Shares this object's lock with the flag checks in serveLoop; the stop takes effect at the
	 * next accept or timeout, up to three seconds later.
	 */
	public synchronized void stop(boolean arg_bManualStop) {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
		if (arg_bManualStop) {
			logger.info("WARRING !!. Will FORCE OZ TCP Server STOP.");
			OZServer.showStatus("Stoped");
		}
		stopRequested = true;
	}

	public synchronized void restart() {
		restartRequested = true;
	}

	public synchronized void stopForNTService() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
		logger.info("By NT Service Control Manager, OZ TCP Server wiil be forcibly stopped.");
		stopRequested = true;
	}

	private void shutdown() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
		logger.info("Stopping OZ Server ..... ");
		if (serverSocket != null) {
			try {
				serverSocket.close();
			}
			catch (IOException ex) {
				logger.warn("Fail to close socket.", ex);
			}
			logger.info("Closed socket.");
		}
		if (resources != null) {
			resources.release();
		}

		logger.info("Released all resources");
		logger.info("Fine.");

		logger.release();
		System.exit(1);
	}
	
	private void restartServer(){
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
		logger.info("Restarting OZ Server ..... ");
		if (serverSocket != null) {
			try {
				serverSocket.close();
			}
			catch (IOException ex) {
				logger.warn("Fail to close socket.", ex);
			}
			logger.info("Closed socket.");
		}
		if (resources != null) {
			resources.release();
		}

		logger.info("Released all resources");
		logger.info("Fine.");

		logger.release();
		Runtime.getRuntime().gc();
		System.gc();
	}

}
