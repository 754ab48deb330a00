package oz.framework.repositoryex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.sql.Statement;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.server.OZHome;
import oz.server.ResourceManager;

/**
 * Switches the test OZ home to a BuiltIn repository in a database of its own and builds the
 * server's resources on it; close() goes back to the sample's REPOSITORY_TYPE=NONE.
 */
public class BuiltInRepository {
    public static OZRDBRepositoryAdapter open(String name) throws Exception {
        return open(name, "");
    }

    /** As open(name), with more repository.properties lines. */
    public static OZRDBRepositoryAdapter open(String name, String settings) throws Exception {
        File conf = new File(OZHome.get(), "conf");
        Files.write(new File(conf, "db.properties").toPath(), (name + ".driver=org.hsqldb.jdbc.JDBCDriver\n" + name
                + ".url=jdbc:hsqldb:file:%OZ_HOME%/db/" + name + "\n" + name + ".user=SA\n").getBytes(), StandardOpenOption.APPEND);
        Files.write(new File(conf, "repository.properties").toPath(), ("REPOSITORY_TYPE=BuiltIn\nREPOSITORY_DB_ALIAS=" + name
                + "\nREPOSITORY_FILE_PATH=%OZ_HOME%/" + name + "/\nREPOSITORY_HYBRID_FILE_PATH=%OZ_HOME%/" + name + "_hybrid/\n" + settings).getBytes());
        return reopen();
    }

    /** Builds the server's resources again, which opens the repository again. */
    public static OZRDBRepositoryAdapter reopen() throws Exception {
        ResourceManager.getInstance().release();
        new ResourceManager();
        return (OZRDBRepositoryAdapter) ResourceManager.getInstance().getRepositoryAdapter().getOZRepository();
    }

    public static void close() throws Exception {
        Files.copy(new File("sample/ozhome/conf/repository.properties").toPath(),
                new File(OZHome.get(), "conf/repository.properties").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ResourceManager.getInstance().release();
        new ResourceManager();
    }

    /** The first column of the first row of the query, as text. */
    public static String query(OZRDBRepositoryAdapter repository, String sql) throws Exception {
        OZConnection conn = repository.db.getConnection();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            repository.db.releaseConnection(conn);
        }
    }

    public static void update(OZRDBRepositoryAdapter repository, String sql) throws Exception {
        OZConnection conn = repository.db.getConnection();
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        } finally {
            repository.db.releaseConnection(conn);
        }
    }

    /**
     * Opens the repository with the administrator "admin" (password "secret") and a report in a
     * category, and serves the report server protocol on the home's port; stop it with restart().
     */
    public static oz.server.TcpServer serveReport(String name, String category, String report, String content) throws Exception {
        OZRDBRepositoryAdapter repository = open(name);
        repository.getRepositoryExternalLogin().createAdminUser("admin", "secret");
        repository.getRepositoryCategory().createCategory("admin", new String[] { category }, new String[] { "/" }, "", new int[1], new String[1]);
        repository.getRepositoryCategory().createItemInCategory("admin", new String[] { report }, new String[] { "" }, new String[] { "/" + category },
                new java.io.InputStream[] { new java.io.ByteArrayInputStream(content.getBytes()) }, "", new int[1], new String[1]);
        oz.server.TcpServer server = new oz.server.TcpServer(ResourceManager.getInstance());
        new Thread(server::start).start();
        return server;
    }

    /** A repository call. */
    public interface Call {
        Object run() throws Exception;
    }

    /** Fails unless the call is refused with a message that holds the phrase. */
    public static void refused(String phrase, String why, Call call) throws Exception {
        try {
            call.run();
            org.junit.Assert.fail(why);
        } catch (OZRepositoryException e) {
            org.junit.Assert.assertTrue(e.getMessage(), e.getMessage().contains(phrase));
        }
    }
}
