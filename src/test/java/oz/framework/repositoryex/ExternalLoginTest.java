/*
 * Checks that a repository configured with an OZ_EXTERNAL_LOGIN class hands both password checks
 * and user creation to that plug-in. The nested Directory accepts a password only when it equals
 * "ok-" plus the user name, and refuses to create the user nobody. The test opens its own
 * repository with that setting and closes it in finally.
 */
package oz.framework.repositoryex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.forcs.log4oz.OZLog;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.io.Environment;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.server.ResourceManager;

public class ExternalLoginTest {
    /** The plug-in the test configures: passwords are "ok-" and the name; "nobody" is unknown to it. */
    public static class Directory implements OZRepositoryExternalLogin {
        /**
         * Returns "" when the password is accepted and a reason otherwise.
         */
        public String login(OZLog log, String user, String password) {
            return ("ok-" + user).equals(password) ? "" : "refused by the directory";
        }

        public String createUser(OZLog log, String user, String password) {
            // Returning null lets creation go ahead; returning text refuses it, and the test
            // expects that text back as the exception message.
            return "nobody".equals(user) ? "not in the directory" : null;
        }
    }

    /**
     * Runs the server's password check on an Environment that carries the name and password, the
     * same way a login would.
     */
    private static boolean login(String user, String password) throws Exception {
        Environment env = new Environment();
        env.setUser(user);
        env.setPasswd(password);
        return ResourceManager.getInstance().getSecurityPolicyManagerEx().checkUserPassword(null, env);
    }

    @Test
    public void thePlugInDecidesLoginsAndUserCreation() throws Exception {
        // The second argument is an extra configuration line that names the plug-in class.
        OZRDBRepositoryAdapter repository = BuiltInRepository.open("outside",
                "OZ_EXTERNAL_LOGIN.Class=" + Directory.class.getName() + "\n");
        try {
            repository.getRepositoryExternalLogin().createAdminUser("admin", "secret");
            assertTrue(login("admin", "ok-admin"));
            assertTrue("the repository's password is not asked", !login("admin", "secret"));
            assertEquals("dan", repository.getRepositoryGroup().insertUser("admin", "dan", "danpass", "/", "", ""));
            // The repository still stores dan's own password, and checkUserPwd accepts it.
            assertTrue(repository.getRepositoryUser().checkUserPwd("admin", "dan", "danpass"));
            try {
                repository.getRepositoryGroup().insertUser("admin", "nobody", "pass", "/", "", "");
                fail("the plug-in refuses");
            } catch (OZRepositoryException e) {
                assertEquals("not in the directory", e.getMessage());
            }
        } finally {
            BuiltInRepository.close();
        }
    }
}
