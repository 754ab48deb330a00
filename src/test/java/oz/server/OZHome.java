/*
 * Prepares a single shared OZ home for the test JVM: copies sample/ozhome to a temporary
 * directory, writes a free port into conf/server.properties, points the path.oz.home system
 * property at the copy, and creates a ResourceManager whenever none exists. It also starts Jetty
 * on loopback with OZServlet and a session page, and gives the port helpers used by the server
 * tests.
 */
package oz.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * One copy of the sample OZ home per test JVM (PathProperties keeps the first home it is given),
 * with the server's resources built on it.
 */
public class OZHome {
    /**
     * Set only on the first call to get(). Later calls reuse the same copy.
     */
    private static File dir;

    /**
     * Synchronized so that two threads never copy the home twice. The ResourceManager check runs
     * on every call, so a test that dropped the instance gets a new one built on the same home.
     * Returns the home as PathProperties reports it.
     */
    public static synchronized File get() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("ozhome").toFile();
            copy(new File("sample/ozhome").toPath(), dir.toPath(), freePort());
            // Set only after the copy is complete, so the home is whole when it is read.
            System.setProperty("path.oz.home", dir.getPath());
        }
        if (ResourceManager.getInstance() == null)
            new ResourceManager();
        return new File(PathProperties.getInstance().getFullPathOfHome());
    }

    /** Jetty on a free loopback port with OZServlet at /oz and a page that opens an HTTP session at /session, started. */
    public static org.eclipse.jetty.server.Server servlet() throws Exception {
        org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server();
        org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        // The SESSIONS option lets getSession(true) work on the /session page.
        org.eclipse.jetty.servlet.ServletContextHandler context = new org.eclipse.jetty.servlet.ServletContextHandler(
                org.eclipse.jetty.servlet.ServletContextHandler.SESSIONS);
        context.addServlet(OZServlet.class, "/oz");
        context.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new javax.servlet.http.HttpServlet() {
            protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
                request.getSession(true);
            }
        }), "/session");
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    public static int port(org.eclipse.jetty.server.Server jetty) {
        // Index 0 is the only connector added in servlet(). getLocalPort() gives the port actually
        // bound, which is known only after start().
        return ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket before returning the
     * number.
     */
    public static int freePort() throws IOException {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Copies an OZ home, with the given port in its conf/server.properties. */
    public static void copy(Path from, Path to, int port) throws IOException {
        // Files.walk lists each directory before its contents, so a directory is created before
        // any file is copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path server = to.resolve("conf/server.properties");
        // Only the first "port=" followed by digits is replaced, for example "port=8080" becomes
        // "port=54321". ISO-8859-1 keeps every byte unchanged on the round trip.
        Files.write(server, new String(Files.readAllBytes(server), "ISO-8859-1").replaceFirst("port=\\d+", "port=" + port)
                .getBytes("ISO-8859-1"));
    }
}
