/*
 * Tests user and group administration in the relational repository: creating, renaming, moving and
 * removing groups and users, granting the administrator and group-administrator roles, and the
 * history those actions record. Logins travel through ProtocolHandler as the bytes a client would
 * send; call builds the request and reads back the status and session. Other steps call
 * RDBGroupUserRepository and RdbUserRepository directly. All tests share one repository that
 * starts with only the administrator, and each test uses its own user and group names.
 */
package oz.framework.repositoryex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oz.framework.repositoryex.BuiltInRepository.refused;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RDBGroupUserRepository;
import oz.framework.repositoryex.adapter.rdb.RdbUserRepository;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.server.ProtocolHandler;
import oz.server.ResourceManager;

public class UsersAndGroupsTest {
    private static OZRDBRepositoryAdapter repository;
    private static RDBGroupUserRepository groups;
    private static RdbUserRepository users;

    @BeforeClass
    public static void open() throws Exception {
        repository = BuiltInRepository.open("people");
        repository.getRepositoryExternalLogin().createAdminUser("admin", "secret");
        groups = repository.getRepositoryGroup();
        users = (RdbUserRepository) repository.getRepositoryUser();
    }

    @AfterClass
    public static void close() throws Exception {
        BuiltInRepository.close();
    }

    /** A request as a TCP client sends it: { the status the server answers, the session of a login }. */
    private static int[] call(int command, String user, String password, int session) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        OZDataOutputStream out = new OZDataOutputStream(request);
        // A request is the command code followed by the serialized Environment.
        out.writeInt(command);
        Environment env = new Environment();
        env.setUser(user);
        env.setPasswd(password);
        env.setViewerType(65536);
        env.setSessionID(session);
        env.write(out);
        out.flush();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        new ProtocolHandler(ResourceManager.getInstance()).process(new DataInputStream(new ByteArrayInputStream(request.toByteArray())),
                new DataOutputStream(reply), null, null, null, null, null, "127.0.0.1", false, true, null);
        OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(reply.toByteArray()));
        int status = in.readInt();
        // Only a successful 176 carries a session id after the status; for any other command, or
        // on failure, the second slot is 0.
        return new int[] { status, status == 0 && command == 176 ? in.readInt() : 0 };
    }

    private static int login(String user, String password) throws Exception {
        return call(176, user, password, 0)[0];
    }

    @Test
    public void theAdministratorManagesGroupsAndUsersThatLogIn() throws Exception {
        // Status 0 means the login passed. In this test a wrong password, an outdated name and a
        // removed user all get 10705001.
        assertEquals(0, login("admin", "secret"));
        assertEquals("/sales", groups.insertGroup("admin", "sales", "/", "Sales", ""));
        assertEquals("/sales/east", groups.insertGroup("admin", "east", "/sales", "", ""));
        assertEquals("ann", groups.insertUser("admin", "ann", "annpass", "/sales/east", "Ann", ""));
        int session = call(176, "ann", "annpass", 0)[1];
        assertEquals("the login is recorded", "127.0.0.1", BuiltInRepository.query(repository, "SELECT login_ip FROM oz_user WHERE is_logged_in = 1"));
        // A 177 sent with session + 1, which ann does not hold, must leave her logged in; only her
        // real session clears the flag.
        call(177, "ann", "", session + 1);
        assertEquals("a session ann does not hold logs nobody out", "1", BuiltInRepository.query(repository, "SELECT is_logged_in FROM oz_user WHERE name = 'ann'"));
        assertEquals(0, call(177, "ann", "", session)[0]);
        assertEquals("0", BuiltInRepository.query(repository, "SELECT is_logged_in FROM oz_user WHERE name = 'ann'"));
        assertEquals(10705001, login("ann", "wrong"));

        // After the rename the old name no longer logs in.
        assertEquals("anna", users.renameUser("admin", "ann", "anna", "10.0.0.1"));
        assertEquals(10705001, login("ann", "annpass"));
        // Passing null as the old password lets the administrator set a new one.
        assertTrue(users.changePassword("admin", "anna", null, "newpass", "10.0.0.1"));
        assertEquals(0, login("anna", "newpass"));

        // Renaming or moving a group carries its users along, and the user's full_path follows,
        // becoming /support/west/anna after the move.
        assertEquals("/sales/west", groups.renameGroup("admin", "/sales/east", "west", ""));
        assertEquals("/sales/west", groups.getGroupIdOfUser("admin", "anna"));
        groups.insertGroup("admin", "support", "/", "", "");
        assertTrue(groups.moveGroup("admin", "/sales/west", "/support", ""));
        assertEquals("/support/west", groups.getGroupIdOfUser("admin", "anna"));
        assertEquals("/support/west/anna", BuiltInRepository.query(repository, "SELECT full_path FROM oz_user WHERE name = 'anna'"));
        assertTrue(groups.moveUser("admin", "anna", "/sales", ""));
        assertEquals("/sales", groups.getGroupIdOfUser("admin", "anna"));

        // The count of 2 is admin plus anna.
        assertTrue(users.grantAdmin("admin", "anna", "10.0.0.1"));
        assertTrue(users.isCheckAdmin("anna", "anna"));
        assertEquals(2, users.countAdmins("admin"));
        assertTrue(users.revokeAdmin("admin", "anna", "10.0.0.1"));
        assertFalse(users.isCheckAdmin("anna", "anna"));

        // Being group admin of /support is enough for anna to create users there.
        assertTrue(groups.grantGroupAdmin("admin", "anna", "/support", ""));
        assertTrue(groups.isUserGroupAdmin("admin", "anna", "/support"));
        assertEquals("a group admin creates users", "bob", groups.insertUser("anna", "bob", "bobpass", "/support", "", ""));
        assertTrue(groups.revokeGroupAdmin("admin", "anna", "/support", ""));
        assertFalse(groups.isUserGroupAdmin("admin", "anna", "/support"));

        // Removing anna ends her logins, and removing /support takes its user bob with it.
        assertTrue(users.removeUser("admin", "anna", "10.0.0.1"));
        assertEquals(10705001, login("anna", "newpass"));
        assertTrue(groups.removeGroup("admin", "/support", ""));
        assertFalse("the group's users go with it", users.checkUserPwd("admin", "bob", "bobpass"));

        // Null filters ask for the whole history; the task categories are collected as strings.
        IOZUserHistoryInfoList history = users.getUserHistory("admin", null, null, null, null, null);
        Set<String> tasks = new HashSet<String>();
        for (int i = 0; i < history.getSize(); i++)
            tasks.add(history.getUserHistoryInfo(i).getTaskCategory());
        // 1 administrator logged in, 5 group created, 9 user created, 11 renamed, 13 password, 7 group renamed, 8 group moved, 12 user moved,
        // 27/28 admin granted/revoked, 3/4 group admin granted/revoked, 10 user deleted, 6 group deleted
        for (String task : "1 5 9 11 13 7 8 12 27 28 3 4 10 6".split(" "))
            assertTrue(task + " in " + tasks, tasks.contains(task));
        assertEquals(1, users.getUserHistory("admin", null, null, null, "11", "10.0.0.1").getSize());
    }

    @Test
    public void onlyAdministratorsAndGroupAdminsChangeUsers() throws Exception {
        // Carl is a plain user with no admin role, so the calls below are refused.
        groups.insertUser("admin", "carl", "carlpass", "/", "", "");
        try {
            groups.insertGroup("carl", "mine", "/", "", "");
            fail("carl is no admin");
        } catch (OZRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("GROUPADMIN or ADMIN"));
        }
        try {
            users.grantAdmin("carl", "carl", "");
            fail("only an administrator grants the role");
        } catch (OZRepositoryException e) {
            assertEquals(10605040, e.getErrorCode());
        }
        try {
            groups.insertUser("admin", "carl", "other", "/", "", "");
            fail("names are unique");
        } catch (OZRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
        try {
            users.renameUser("guest", "carl", "karl", "");
            fail("the guest changes nothing");
        } catch (OZRepositoryException e) {
            assertEquals(10605010, e.getErrorCode());
        }
        // Logging in as guest is refused with 10701007.
        assertEquals("the guest is no designer", 10701007, login("guest", "guest"));
        // With no plug-in configured, createGroupUser stores the user with its own password, which
        // checkUserPwd then accepts.
        repository.getRepositoryExternalLogin().createGroupUser("admin", "dora", "dorapass", "/", "", "");
        assertTrue("made without an external login plug-in", users.checkUserPwd("admin", "dora", "dorapass"));
    }

    @Test
    public void aGroupAdminManagesOnlyTheGroupsUnderTheirOwn() throws Exception {
        // Gil administers only /north. He can create groups and users below it, make ida group
        // admin of /north/n1 and rename her, but every action that touches /south, or a user
        // outside /north, is refused.
        groups.insertGroup("admin", "north", "/", "", "");
        groups.insertGroup("admin", "south", "/", "", "");
        groups.insertUser("admin", "gil", "gilpass", "/north", "", "");
        groups.insertUser("admin", "hal", "halpass", "/south", "", "");
        assertTrue(groups.grantGroupAdmin("admin", "gil", "/north", ""));
        assertEquals("/north/n1", groups.insertGroup("gil", "n1", "/north", "", ""));
        assertEquals("ida", groups.insertUser("gil", "ida", "idapass", "/north/n1", "", ""));
        assertTrue(groups.grantGroupAdmin("gil", "ida", "/north/n1", ""));
        assertEquals("ivy", users.renameUser("gil", "ida", "ivy", ""));
        refused("GROUPADMIN or ADMIN", "hal is not under north", () -> users.removeUser("gil", "hal", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.insertGroup("gil", "s1", "/south", "", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.renameGroup("gil", "/south", "s2", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.removeGroup("gil", "/south", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.moveGroup("gil", "/north/n1", "/south", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.insertUser("gil", "jo", "jopass", "/south", "", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> repository.getRepositoryExternalLogin().createGroupUser("gil", "jo", "jopass", "/south", "", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.grantGroupAdmin("gil", "gil", "/south", ""));
        refused("GROUPADMIN or ADMIN", "hal admins nothing", () -> groups.grantGroupAdmin("hal", "hal", "/south", ""));
        // Even after admin makes hal group admin of /south, gil cannot revoke that role, and hal
        // still holds it afterwards.
        assertTrue(groups.grantGroupAdmin("admin", "hal", "/south", ""));
        refused("GROUPADMIN or ADMIN", "not under north", () -> groups.revokeGroupAdmin("gil", "hal", "/south", ""));
        assertTrue(groups.isUserGroupAdmin("admin", "hal", "/south"));
    }

    @Test
    public void namesAreCheckedAsTheyAreStoredAndARemovedGroupKeepsNoRights() throws Exception {
        groups.insertUser("admin", "kim", "kimpass", "/", "", "");
        groups.insertUser("admin", "lou", "loupass", "/", "", "");
        try {
            // The new name is padded with spaces. It is compared after trimming, so it clashes
            // with the existing lou.
            users.renameUser("admin", "kim", " lou ", "");
            fail("lou exists");
        } catch (OZRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
        groups.insertGroup("admin", "old", "/", "", "");
        // A name given as /new is stored as new, under the path /new.
        assertEquals("/new", groups.renameGroup("admin", "/old", "/new", ""));
        assertEquals("new", BuiltInRepository.query(repository, "SELECT name FROM oz_group WHERE full_path = '/new'"));

        String id = BuiltInRepository.query(repository, "SELECT id FROM oz_group WHERE full_path = '/new'");
        // This permission row is inserted directly with the group's id as executer_id. Removing
        // the group must delete that row too, leaving a count of "0".
        BuiltInRepository.update(repository, "INSERT INTO oz_perm_user VALUES(" + id + ", 1048576, 1, 0, 0, 0, 0)");
        assertTrue(groups.removeGroup("admin", "/new", ""));
        assertEquals("0", BuiltInRepository.query(repository, "SELECT COUNT(*) FROM oz_perm_user WHERE executer_id = " + id));
    }
}
