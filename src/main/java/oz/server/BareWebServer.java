package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class BareWebServer implements Runnable {

	protected final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".BareWebServer");
	private ResourceManager resources;
	
	/**
	 * Second static-content root; it must be non-null, because new File(null) throws, so every
	 * start attempt would fail.
	 */
	private String tempPath = null;
	/**
	 * Jetty Server of the latest attempt, kept as a plain Object; it is shared by run's cleanup
	 * code and shutdown.
	 */
	private Object jettyServer = null;

	public BareWebServer(String tempPath) {
		this.tempPath = tempPath;
	}
	
	
	public void run() {
		int i = -1;
		try {
			try {
				// TcpServer.openSocket overwrites this static field when it falls back to a higher
				// port.
				i = OZServer.BareStandAlone_port;
			} catch (NumberFormatException e) {
				throw new Exception("Server port must be specified correctly.");
			}
			
			// Probing for the classes first makes a missing Jetty jar fail here with
			// ClassNotFoundException, before any object is built.
			Class.forName("org.eclipse.jetty.server.Server");
			Class.forName("org.eclipse.jetty.server.HttpConnectionFactory");
			Object server = Class.forName("org.eclipse.jetty.server.Server").newInstance();
			Object httpConn = Class.forName("org.eclipse.jetty.server.HttpConnectionFactory").newInstance();
			// The connector takes the Server as its only constructor argument, then gets the port
			// and the loopback host, so only local clients can connect.
			Object connPlain = Class.forName("org.eclipse.jetty.server.ServerConnector").getConstructor(new Class[] {Class.forName("org.eclipse.jetty.server.Server")}).newInstance(new Object[]{server});
			Class.forName("org.eclipse.jetty.server.ServerConnector").getMethod("setPort",new Class[] {int.class}).invoke(connPlain,new Object[]{Integer.valueOf(i)});
			Class.forName("org.eclipse.jetty.server.ServerConnector").getMethod("setHost",new Class[] {String.class}).invoke(connPlain,new Object[]{"127.0.0.1"});
			server.getClass().getMethod("addConnector",new Class[] {Class.forName("org.eclipse.jetty.server.Connector")}).invoke(server,connPlain);
			
			Object handlerCollection = Class.forName("org.eclipse.jetty.server.handler.HandlerList").newInstance();
			Object context1 = Class.forName("org.eclipse.jetty.servlet.ServletContextHandler").newInstance();
			context1.getClass().getMethod("setContextPath",new Class[]{String.class}).invoke(context1,new Object[]{"/"});
			// ResourceCollection searches its directories in the given order, so a file present in
			// both viewer and the temp folder is served from viewer.
			String dir1 = new File(".").getCanonicalFile().getAbsolutePath()+File.separator+"viewer";
			logger.debug("tempPath="+this.tempPath);
			File dir2 = new File(this.tempPath);
			Class class_Resource = Class.forName("org.eclipse.jetty.util.resource.Resource");
			
			Method methodSetBaseResource= context1.getClass().getMethod("setBaseResource",new Class[]{class_Resource});
			Object resourceCollection = Class.forName("org.eclipse.jetty.util.resource.ResourceCollection").getConstructor(new Class[] {String[].class}).newInstance(new Object[]{new String[]{dir1, dir2.getAbsolutePath()}});
			methodSetBaseResource.invoke(context1,new Object[]{resourceCollection});
			
			Class class_ServletHolder = Class.forName("org.eclipse.jetty.servlet.ServletHolder");
			Constructor constructor_ServletHolder = Class.forName("org.eclipse.jetty.servlet.ServletHolder").getConstructor(new Class[]{String.class,Class.forName("javax.servlet.Servlet")});
			Object holder_bare = constructor_ServletHolder.newInstance(new Object[]{"bareserver",new BareServlet()});
			Object holder_default = constructor_ServletHolder.newInstance(new Object[]{"default",Class.forName("org.eclipse.jetty.servlet.DefaultServlet").newInstance()});
			
			Method method_addServlet = context1.getClass().getMethod("addServlet",new Class[]{class_ServletHolder,String.class});
			// The exact path /bareserver goes to BareServlet; every other path falls through to
			// DefaultServlet at /, which serves files from the base resource.
			method_addServlet.invoke(context1,new Object[]{holder_bare,"/bareserver"});
			method_addServlet.invoke(context1,new Object[]{holder_default,"/"});
			// Turns off directory listings, so a request for a folder is refused instead of
			// listing the viewer or temp files.
			context1.getClass().getMethod("setInitParameter",new Class[] {String.class,String.class}).invoke(context1, "org.eclipse.jetty.servlet.Default.dirAllowed","false");
			
			Class class_Handler = Class.forName("org.eclipse.jetty.server.Handler");
			Method method_addHandler = handlerCollection.getClass().getMethod("addHandler",new Class[]{class_Handler});
			method_addHandler.invoke(handlerCollection,new Object[]{context1});
			Method method_setHandler = server.getClass().getMethod("setHandler",new Class[]{class_Handler});
			method_setHandler.invoke(server,new Object[]{handlerCollection});
			
			// Stored before start so the catch block can still stop and destroy a server whose
			// start threw.
			jettyServer = server;
			// A failure inside start, such as a port already in use, arrives wrapped in
			// InvocationTargetException and is handled by the catch below; join then blocks until
			// Jetty stops.
			server.getClass().getMethod("start").invoke(server);
			server.getClass().getMethod("join").invoke(server);
		
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			if(jettyServer != null){
				
				try {
					// Errors from stop or destroy are swallowed so cleanup never prevents the
					// retry loop.
					jettyServer.getClass().getMethod("stop").invoke(jettyServer);
					jettyServer.getClass().getMethod("destroy").invoke(jettyServer);
				}catch (Exception e1) {
				}
				
				
			} 

			if(resources != null){
				resources.release();
			}
			// try the following ports until the server starts
			int k = 0;
			// Scans upward from the first port; with port 8080 the attempts are 8081, 8082 and so
			// on through 9999, and only the first failure is logged.
			for ( k = i + 1; k < 10000; k++) {
				try {
					
					// Each attempt rebuilds the server, connector, context and servlets from
					// scratch instead of reusing the failed server.
					Class.forName("org.eclipse.jetty.server.Server");
					Class.forName("org.eclipse.jetty.server.HttpConnectionFactory");
					Object server = Class.forName("org.eclipse.jetty.server.Server").newInstance();
					Object httpConn = Class.forName("org.eclipse.jetty.server.HttpConnectionFactory").newInstance();
					Object connPlain = Class.forName("org.eclipse.jetty.server.ServerConnector").getConstructor(new Class[] {Class.forName("org.eclipse.jetty.server.Server")}).newInstance(new Object[]{server});
					Class.forName("org.eclipse.jetty.server.ServerConnector").getMethod("setPort",new Class[] {int.class}).invoke(connPlain,new Object[]{Integer.valueOf(k)});
					Class.forName("org.eclipse.jetty.server.ServerConnector").getMethod("setHost",new Class[] {String.class}).invoke(connPlain,new Object[]{"127.0.0.1"});
					server.getClass().getMethod("addConnector",new Class[] {Class.forName("org.eclipse.jetty.server.Connector")}).invoke(server,connPlain);
					
					Object handlerCollection = Class.forName("org.eclipse.jetty.server.handler.HandlerList").newInstance();
					Object context1 = Class.forName("org.eclipse.jetty.servlet.ServletContextHandler").newInstance();
					context1.getClass().getMethod("setContextPath",new Class[]{String.class}).invoke(context1,new Object[]{"/"});
					String dir1 = new File(".").getCanonicalFile().getAbsolutePath()+File.separator+"viewer";
					File dir2 = new File(this.tempPath);
					Class class_Resource = Class.forName("org.eclipse.jetty.util.resource.Resource");
					
					Method methodSetBaseResource= context1.getClass().getMethod("setBaseResource",new Class[]{class_Resource});
					Object resourceCollection = Class.forName("org.eclipse.jetty.util.resource.ResourceCollection").getConstructor(new Class[] {String[].class}).newInstance(new Object[]{new String[]{dir1, dir2.getAbsolutePath()}});
					methodSetBaseResource.invoke(context1,new Object[]{resourceCollection});
					
					Class class_ServletHolder = Class.forName("org.eclipse.jetty.servlet.ServletHolder");
					Constructor constructor_ServletHolder = Class.forName("org.eclipse.jetty.servlet.ServletHolder").getConstructor(new Class[]{String.class,Class.forName("javax.servlet.Servlet")});
					Object holder_bare = constructor_ServletHolder.newInstance(new Object[]{"bareserver",new BareServlet()});
					Object holder_default = constructor_ServletHolder.newInstance(new Object[]{"default",Class.forName("org.eclipse.jetty.servlet.DefaultServlet").newInstance()});
					
					Method method_addServlet = context1.getClass().getMethod("addServlet",new Class[]{class_ServletHolder,String.class});
					method_addServlet.invoke(context1,new Object[]{holder_bare,"/bareserver"});
					method_addServlet.invoke(context1,new Object[]{holder_default,"/"});
					context1.getClass().getMethod("setInitParameter",new Class[] {String.class,String.class}).invoke(context1, "org.eclipse.jetty.servlet.Default.dirAllowed","false");
					
					Class class_Handler = Class.forName("org.eclipse.jetty.server.Handler");
					Method method_addHandler = handlerCollection.getClass().getMethod("addHandler",new Class[]{class_Handler});
					method_addHandler.invoke(handlerCollection,new Object[]{context1});
					Method method_setHandler = server.getClass().getMethod("setHandler",new Class[]{class_Handler});
					method_setHandler.invoke(server,new Object[]{handlerCollection});
					
					jettyServer = server;
					server.getClass().getMethod("start").invoke(server);
					server.getClass().getMethod("join").invoke(server);
					
					// Reached only after join returns, once the server on port k has stopped;
					// without it the loop would start another server on the next port.
					break;
				}
				catch (Exception ex2) {
					if(jettyServer != null){
						try {
							jettyServer.getClass().getMethod("stop").invoke(jettyServer);
							jettyServer.getClass().getMethod("destroy").invoke(jettyServer);
						}catch (Exception e1) {
						}
					} 
					if(resources != null){
						resources.release();
					}
				}
			}
		}
	}


	/**
	 * Can be called from another thread while run is blocked in join; stopping Jetty lets that
	 * join return.
	 */
	public void shutdown() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".BareServer");
		logger.info("Stopping BareServer ..... ");
		
		if(jettyServer != null){
			try {
				jettyServer.getClass().getMethod("stop").invoke(jettyServer);
				jettyServer.getClass().getMethod("destroy").invoke(jettyServer);
			}catch (Exception e1) {
				logger.warn("Fail to close socket.", e1);
			}
			logger.info("Closed socket.");
		} 
		if (resources != null) {
			resources.release();
		}

		logger.info("Released all resources");
		logger.info("Fine.");

		// The logger is released before exit, so nothing may log after this point.
		logger.release();
		System.out.println("BareServer is Stoped");
		// Ends the whole JVM with status 1, so this method never returns to its caller.
		System.exit(1);
	}


}
