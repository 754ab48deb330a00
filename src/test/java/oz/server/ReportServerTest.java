/*
 * Runs the report server over raw TCP, inside Jetty, and as a separate -bare process, all on
 * copies of the sample OZ home. Each exchange writes a command number and an Environment, then
 * reads a status number followed by a message string, or by a session id after a successful 176.
 * The TCP test first gets a refusal from the normal resources, then in bare stand-alone mode logs
 * in, is refused a second login, logs out and logs in again. The finally block restores the flag
 * and the resources for other tests.
 */
package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;

public class ReportServerTest {

    /** Sends one request; returns the status and the session id or message. */
    private static Object[] call(int port, int command, String user, int session) throws IOException {
        // The 10 s read timeout makes a silent server fail the test instead of hanging it.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            OZDataOutputStream out = new OZDataOutputStream(socket.getOutputStream());
            out.writeInt(command);
            Environment env = new Environment();
            env.setUser(user);
            env.setPasswd("secret");
            env.setViewerType(65536);
            env.setSessionID(session);
            env.write(out);
            out.flush();
            OZDataInputStream in = new OZDataInputStream(socket.getInputStream());
            // A non-zero status is followed by a message string. On success only command 176 sends
            // an int afterwards, and nothing more is read for other commands.
            int status = in.readInt();
            if (status != 0)
                return new Object[] { status, in.readString() };
            return new Object[] { status, command == 176 ? in.readInt() : null };
        }
    }

    /**
     * Retries only on ConnectException, up to 100 × 50 ms = 5 s, while the serving thread starts
     * up. Other errors pass through.
     */
    private static Object[] callWhenUp(int port, int command, String user) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                return call(port, command, user, 0);
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no server on " + port);
    }

    @Test
    public void theServerAnswersLoginAndLogoutBehindTheSecurityPolicy() throws Exception {
        OZHome.get();
        // This is the free port that OZHome wrote into server.properties.
        int port = PathProperties.getInstance().getPortNo();
        TcpServer server = new TcpServer(ResourceManager.getInstance());
        Thread serving = new Thread(server::start);
        serving.start();
        Object[] refused = callWhenUp(port, 176, "designer");
        assertEquals(10601001, refused[0]);
        assertTrue((String) refused[1], ((String) refused[1]).contains("no repository"));
        // restart() ends the loop running in the thread, which frees the port for the bare server
        // started below.
        server.restart();
        serving.join(10000);
        assertTrue("a restart ends the serving loop", !serving.isAlive());

        // a bare stand-alone server has no accounts: any user logs in, once at a time
        OZServer.isBareStandAlone = true;
        try {
            // Built after the flag is set, so these resources are created in bare mode.
            ResourceManager bare = new ResourceManager();
            server = new TcpServer(bare);
            serving = new Thread(server::start);
            serving.start();
            Object[] login = callWhenUp(port, 176, "designer");
            assertEquals(0, login[0]);
            int session = (Integer) login[1];
            assertTrue(session > OZRepositoryAdapterManager.SERVER_START_TIME);
            // The same user logging in again without logging out is refused. Logout (177) with the
            // session id then makes a new login succeed.
            assertEquals("single login", 10701001, call(port, 176, "designer", 0)[0]);
            assertEquals(0, call(port, 177, "designer", session)[0]);
            assertEquals(0, call(port, 176, "designer", 0)[0]);
            server.restart();
            serving.join(10000);
        } finally {
            OZServer.isBareStandAlone = false;
            // Rebuilds the normal resources with the flag off, so later tests do not see the bare
            // ones.
            new ResourceManager();
        }
    }

    @Test
    public void aServletContainerBuildsTheResourcesFromTheOzHome() throws Exception {
        OZHome.get();
        // The shared resources are released before Jetty starts.
        ResourceManager.getInstance().release();
        org.eclipse.jetty.server.Server jetty = OZHome.servlet();
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + OZHome.port(jetty) + "/oz").openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            // Closing the stream ends the request body. The HTTP status is 200 even though the
            // protocol status read from the body is the refusal.
            try (OZDataOutputStream out = new OZDataOutputStream(http.getOutputStream())) {
                out.writeInt(176);
                Environment env = new Environment();
                env.setUser("designer");
                env.setViewerType(65536);
                env.write(out);
            }
            assertEquals(200, http.getResponseCode());
            assertEquals("no repository", 10601001, new OZDataInputStream(http.getInputStream()).readInt());
        } finally {
            jetty.stop();
        }
    }

    @Test
    public void theSampleRepositoryDatabaseWritesWithoutDelay() throws Exception {
        OZHome.get();
        // Borrows a connection from the repository pool and asks HSQLDB's system properties for
        // its write delay. The connection is handed back in finally.
        oz.framework.db.OZConnection conn = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias("repository").getConnection();
        try (java.sql.ResultSet rs = conn.createStatement().executeQuery(
                "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA.SYSTEM_PROPERTIES WHERE PROPERTY_NAME = 'hsqldb.write_delay'")) {
            assertTrue(rs.next());
            assertEquals("false", rs.getString(1));
        } finally {
            ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias("repository").releaseConnection(conn);
        }
    }

    /**
     * Binds and closes again at once. It is true only if the port could be bound at that moment.
     */
    private static boolean free(int port) {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The read timeout is 5 s. InputStream.transferTo needs Java 9 or later.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setReadTimeout(5000);
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void aBareStartServesBareserverAndViewerFilesOnLoopback() throws Exception {
        File home = Files.createTempDirectory("barehome").toFile();
        // a bare server looks for its TCP port below 10000
        int port = 8100;
        // Steps by two until both port and port + 1 are free, for example 8100/8101 taken leads to
        // 8102/8103.
        while (!free(port) || !free(port + 1))
            port += 2;
        OZHome.copy(new File("sample/ozhome").toPath(), home.toPath(), port);
        // Uses the test JVM's own java executable and classpath. Output and errors go to out.txt
        // in the home, keeping the bare server's state out of this JVM.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Dpath.oz.home=" + home, "oz.server.OZServer", "-bare")
                .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
        try {
            // until the TCP service has moved to its own port, /bareserver answers the configured one
            String tcpPort = null;
            // Gives up after 100 × 100 ms = 10 s. Connection errors during startup are ignored. If
            // no answer ever arrives, parseInt below fails on null.
            for (int i = 0; i < 100 && (tcpPort == null || tcpPort.equals(String.valueOf(port))); i++) {
                try {
                    tcpPort = get("http://127.0.0.1:" + port + "/bareserver").trim();
                } catch (IOException notYet) {
                }
                Thread.sleep(100);
            }
            assertTrue("bareserver answers the TCP port: " + tcpPort, Integer.parseInt(tcpPort) > port);
            assertTrue(get("http://127.0.0.1:" + port + "/index.html").contains("OZ HTML5 viewer"));
            assertEquals(0, callWhenUp(Integer.parseInt(tcpPort), 176, "designer")[0]);
        } finally {
            // destroy() is followed by a wait of up to 10 s for the process to end.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
