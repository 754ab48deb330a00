/*
 * Tests SecurityPolicy both as a standalone object and as the server-wide policy. file and policy
 * write property lines to a temp file in ISO-8859-1 and build a policy from it. rebuild instead
 * rewrites the OZ home's security.properties from the sample plus extra lines and rebuilds the
 * ResourceManager; the tests that call it restore the sample in a finally block. Three small
 * classes implement the parameter and data field plug-in interfaces. guestRequest sends a guest's
 * command through ProtocolHandler and returns the status int the server answers.
 */
package oz.framework.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.server.OZHome;
import oz.server.ProtocolHandler;
import oz.server.ResourceManager;
import oz.util.SortProperties;

public class SecurityPolicyTest {

    private static File file(String... lines) throws Exception {
        File file = File.createTempFile("security", ".properties");
        // Lines are joined with "\n", and the file ends without a trailing newline.
        Files.write(file.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
        return file;
    }

    private static SecurityPolicy policy(String... lines) throws Exception {
        return new SecurityPolicy(file(lines).getPath());
    }

    private static Environment env(String user, int viewerType) {
        Environment env = new Environment();
        env.setUser(user);
        env.setViewerType(viewerType);
        return env;
    }

    /** A parameter security plug-in that upper-cases values. */
    public static class UpperParameters implements IUserSecurityParameter31 {
        public void init(OZLog log, String initParam) {
        }

        /**
         * A new array is returned, leaving the input untouched; "north" becomes "NORTH".
         */
        public Parameter[] convertParam(OZLog log, HttpServletRequest request, Parameter[] parameters) {
            Parameter[] converted = new Parameter[parameters.length];
            for (int i = 0; i < parameters.length; i++)
                converted[i] = new Parameter(parameters[i].name, parameters[i].value.toUpperCase());
            return converted;
        }

        public void release() {
        }
    }

    /** A parameter security plug-in that reads the database of the alias "repository". */
    public static class DatabaseParameters implements IUserSecurityParameter {
        public String getOZDBAlias() {
            return "repository";
        }

        public void init(OZLog log, OZConnection connection, String initParam) {
        }

        public Parameter[] convertParam(OZLog log, HttpServletRequest request, OZConnection connection, Parameter[] parameters)
                throws Exception {
            // CURRENT_USER is the database user of the connection handed in, which
            // aDatabasePlugInGetsAConnectionOfItsAliasFromThePools expects to be "SA".
            try (java.sql.ResultSet rs = connection.createStatement().executeQuery("VALUES (CURRENT_USER)")) {
                rs.next();
                return new Parameter[] { new Parameter(parameters[0].name, rs.getString(1)) };
            }
        }

        public void release() {
        }
    }

    /** A data field security plug-in that keeps the connection it is started with. */
    public static class DataFields implements IUserSecurityDataField {
        /**
         * The field is static so the test can see the connection that was given to whichever
         * instance the policy created.
         */
        static OZConnection started;

        public String getOZDBAlias() {
            return "repository";
        }

        public void init(OZLog log, OZConnection connection, String initParam) {
            started = connection;
        }

        public Object convert(OZLog log, HttpServletRequest request, OZConnection connection, Object value, String fieldName, int fieldType) {
            return value;
        }
    }

    /** Builds the server's resources again on the sample security policy with the lines added. */
    private static void rebuild(String... lines) throws Exception {
        // The sample file is the base for every rebuild, so calling rebuild() with no lines
        // restores the sample policy.
        Files.write(new File(OZHome.get(), "conf/security.properties").toPath(),
                (new String(Files.readAllBytes(new File("sample/ozhome/conf/security.properties").toPath()), "ISO-8859-1") + "\n"
                        + String.join("\n", lines)).getBytes("ISO-8859-1"));
        // The old resources are released first; the tests then reach the new manager through
        // getInstance.
        ResourceManager.getInstance().release();
        new ResourceManager();
    }

    /** A guest's request of the command from the address, as ClientHandler hands it on; the status answered. */
    private static int guestRequest(int command, String clientIP) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        OZDataOutputStream out = new OZDataOutputStream(request);
        // The request is the command int followed by a guest environment (empty user, viewer type
        // 1).
        out.writeInt(command);
        env("", 1).write(out);
        out.flush();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        new ProtocolHandler(ResourceManager.getInstance()).process(new DataInputStream(new ByteArrayInputStream(request.toByteArray())),
                new DataOutputStream(reply), null, null, null, null, null, clientIP, false, false, null);
        // Only the first int of the reply, the status, is read.
        return new DataInputStream(new ByteArrayInputStream(reply.toByteArray())).readInt();
    }

    @Test
    public void aGuestOutsideTheGuestAddressesIsRefused() throws Exception {
        // The * matches any last octet.
        rebuild("guest_account_session_allow_ip=10.1.2.*");
        try {
            assertEquals(10701007, guestRequest(900, "127.0.0.2"));
            assertEquals("let in, the command is unknown", 10900002, guestRequest(900, "10.1.2.3"));
        } finally {
            rebuild();
        }
        assertEquals("no addresses set: every guest is let in", 10900002, guestRequest(900, "127.0.0.2"));
    }

    @Test
    public void aDataFieldPlugInGetsAConnectionOfItsAliasAtTheStart() throws Exception {
        // The plug-in's init runs while the ResourceManager is being built, and it records the
        // connection it receives.
        rebuild("datafield_usersecurity.Class=" + DataFields.class.getName());
        try {
            assertNotNull(DataFields.started);
        } finally {
            rebuild();
        }
    }

    @Test
    public void aDatabasePlugInGetsAConnectionOfItsAliasFromThePools() throws Exception {
        // The plug-in's connection comes from the server's pool for its alias, so the home is set
        // up before the policy is built.
        OZHome.get();
        SecurityPolicy policy = policy("odiparam_usersecurity.Class=" + DatabaseParameters.class.getName());
        Parameter[] converted = policy.convertParameters(OZLogManager.getLogger("test"), null,
                new Parameter[] { new Parameter("[FORM].user", "x") });
        assertEquals("SA", converted[0].value);
    }

    @Test
    public void aSavedPolicyIsLoadedAndAppliedAgain() throws Exception {
        File file = file("user.multilogin=true");
        SecurityPolicy policy = new SecurityPolicy(file.getPath());
        // The field reads opposite to the property: user.multilogin=true gives multiLogin false,
        // and saving false below makes it true.
        assertFalse(policy.multiLogin);
        SortProperties changed = policy.withDefaults();
        changed.setProperty("user.multilogin", "false");
        changed.setProperty("client_message_secure_level", "high");
        changed.setProperty("exportbind_sessionkey", "user_id,dept");
        changed.setProperty("datafield_usersecurity.Class", DataFields.class.getName());
        changed.setProperty("datafield_usersecurity.InitParam", "masked");
        try {
            // saveConfig applies the changes at once as well as writing the file: a high level
            // sets the static SecureLevel.clientLevel to 3 and replaces client messages with a
            // generic text.
            policy.saveConfig(changed);
            assertTrue(policy.multiLogin);
            assertEquals(3, SecureLevel.clientLevel);
            assertEquals("An error has occurred on the server.", SecureLevel.filterMessage("secret detail"));

            // A new policy read from the same file shows that every saved key, including the
            // plug-in class and its InitParam, was written.
            SecurityPolicy reloaded = new SecurityPolicy(file.getPath());
            assertTrue(reloaded.multiLogin);
            // The comma-separated value is split into an array in its original order.
            assertArrayEquals(new String[] { "user_id", "dept" }, reloaded.exportBindSessionKeys);
            assertTrue(reloaded.dataFieldSecurity instanceof DataFields);
            assertEquals("masked", reloaded.withDefaults().getProperty("datafield_usersecurity.InitParam"));
        } finally {
            // Building a policy with the low level resets the static SecureLevel for later tests.
            policy("client_message_secure_level=low");
        }
    }

    @Test
    public void clientsAreLetInByViewerType() throws Exception {
        // Report viewers are switched off and type 16 is allowed.
        SecurityPolicy policy = policy("allow_service_rv=false", "allow_service_av=true");
        try {
            // Viewer type 1 is refused with 10701007, while type 16 passes. A guest with type
            // 65536 is refused on account grounds, yet a guest with command 900 and type 1 passes.
            policy.checkClientAccess(null, "oz.framework.cp.message", 1, env("kim", 1));
            fail("report viewers are not allowed");
        } catch (OZCPException expected) {
            assertEquals(10701007, expected.getErrorCode());
        }
        policy.checkClientAccess(null, "oz.framework.cp.message", 1, env("kim", 16));
        try {
            policy.checkClientAccess(null, "oz.framework.cp.message", 1, env("", 65536));
            fail("a guest designer is refused");
        } catch (OZCPException expected) {
            assertTrue(expected.getMessage().contains("guest account"));
        }
        policy.checkClientAccess(null, "oz.framework.cp.message", 900, env("", 1));
    }

    @Test
    public void singleLoginRefusesASecondSessionUntilTheFirstTimesOut() throws Exception {
        // The 1100 ms sleep below outlasts user.sessionTimeout=1, after which the same user may
        // register again.
        SecurityPolicy policy = policy("user.multilogin=false", "user.sessionTimeout=1");
        policy.registerSession(100, env("kim", 1));
        try {
            policy.registerSession(101, env("kim", 1));
            fail("same user twice");
        } catch (OZRepositoryException expected) {
            // While the first session for "kim" is live, a second registration fails with
            // 10701001.
            assertEquals(10701001, expected.getErrorCode());
        }
        Thread.sleep(1100);
        policy.registerSession(102, env("kim", 1));
    }

    @Test
    public void guestIpRangesAndParameterPlugIns() throws Exception {
        // Guest address patterns are separated by semicolons. Each pattern is either an exact
        // address or one with a * for the last octet.
        SecurityPolicy policy = policy("guest_account_session_allow_ip=192.168.1.*;10.0.0.5",
                "odiparam_usersecurity.Class=" + UpperParameters.class.getName());
        assertTrue(policy.isAllowedGuestIp("192.168.1.77"));
        assertTrue(policy.isAllowedGuestIp("10.0.0.5"));
        assertFalse(policy.isAllowedGuestIp("10.0.0.6"));
        assertTrue(policy.isAllowedGuestIp("127.0.0.1"));
        Parameter[] converted = policy.convertParameters(OZLogManager.getLogger("test"), null,
                new Parameter[] { new Parameter("[FORM].region", "north") });
        // The configured UpperParameters plug-in converts each parameter value.
        assertEquals("NORTH", converted[0].value);
    }
}
