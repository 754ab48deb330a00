/*
 * Exercises the relational repository's categories, items, permissions and version history against
 * one repository that BuiltInRepository opens for the whole class. Setup creates an administrator,
 * a /staff group with a /staff/team subgroup, and the user eve inside that subgroup. Every test
 * shares that data and the static repository, categories and auth handles, and each test works
 * under its own top-level categories. The helpers category and item wrap the array-based create
 * calls for a single entry. Several assertions check the outcome in the database through
 * BuiltInRepository.query, or on disk under the storage directories.
 */
package oz.framework.repositoryex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oz.framework.repositoryex.BuiltInRepository.refused;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RDBCategoryRepository;
import oz.framework.repositoryex.adapter.rdb.RDBPermissionAuth;
import oz.framework.repositoryex.adapter.rdb.RdbItemHistoryHandler;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;

public class CategoriesItemsTest {
    /**
     * These three handles are set once in open and are used by every test until close releases the
     * repository after the last one.
     */
    private static OZRDBRepositoryAdapter repository;
    private static RDBCategoryRepository categories;
    private static RDBPermissionAuth auth;

    @BeforeClass
    public static void open() throws Exception {
        repository = BuiltInRepository.open("library");
        // The administrator must exist first, because every group and user call below runs as
        // admin.
        repository.getRepositoryExternalLogin().createAdminUser("admin", "secret");
        repository.getRepositoryGroup().insertGroup("admin", "staff", "/", "the staff", "");
        repository.getRepositoryGroup().insertGroup("admin", "team", "/staff", "", "");
        // Eve sits in /staff/team, so any right granted to /staff reaches her through the group
        // above hers, as the permission test relies on.
        repository.getRepositoryGroup().insertUser("admin", "eve", "evepass", "/staff/team", "", "");
        categories = repository.getRepositoryCategory();
        auth = repository.getAuth();
    }

    @AfterClass
    public static void close() throws Exception {
        BuiltInRepository.close();
    }

    /**
     * Calls the batch createCategory with one-element arrays and returns { the new category's
     * path, the message reported for it }. Unlike item, this helper does not check the returned
     * code, so callers either assert on the path or expect an exception.
     */
    private static String[] category(String user, String name, String parent) throws Exception {
        int[] codes = new int[1];
        String[] messages = new String[1];
        String[] made = categories.createCategory(user, new String[] { name }, new String[] { parent }, "", codes, messages);
        return new String[] { made[0], messages[0] };
    }

    /**
     * Stores the text as the item's first content with the check-in comment "first", which comes
     * back later as version 0's comment. Fails the test, showing the message, unless the reported
     * code is 0, and returns the item's path.
     */
    private static String item(String user, String name, String category, String content) throws Exception {
        int[] codes = new int[1];
        String[] messages = new String[1];
        String[] made = categories.createItemInCategory(user, new String[] { name }, new String[] { "" }, new String[] { category },
                new InputStream[] { new ByteArrayInputStream(content.getBytes()) }, "first", codes, messages);
        assertEquals(messages[0], 0, codes[0]);
        return made[0];
    }

    /**
     * Reads the whole stream and closes it afterwards, decoding the bytes with the platform
     * charset.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes());
        }
    }

    @Test
    public void categoriesAndItemsAreMadeListedRenamedMovedAndDeleted() throws Exception {
        // A category's path is its parent's path plus its name, so reports under / becomes
        // /reports.
        assertEquals("/reports", category("admin", "reports", "/")[0]);
        assertEquals("/reports2", category("admin", "reports2", "/")[0]);
        assertEquals("/reports/sales.ozr", item("admin", "sales.ozr", "/reports", "SALES"));
        assertEquals(1, categories.getItemListInCategory("admin", "/reports").getSize());
        assertEquals("/reports/sales.ozr", categories.getItemListInCategory("admin", "/reports").getItemInfo(0).getItemID());
        // The item's bytes are also kept as a plain file under storageDir, at the category path
        // followed by the item name.
        assertEquals("SALES", new String(Files.readAllBytes(new File(RDBCategoryRepository.storageDir, "reports/sales.ozr").toPath())));

        // Renaming returns the new path, and the items inside follow it to /books.
        assertEquals("/books", categories.modifyCategoryName("admin", "/reports", "books", ""));
        assertEquals("/books/sales.ozr", categories.getItemListInCategory("admin", "/books").getItemInfo(0).getItemID());
        // Because /reports is a prefix of /reports2, this checks that the rename touched only the
        // exact category and its children.
        assertEquals("a sibling with the same beginning keeps its name", "/reports2", categories.getCategoryInfo("admin", "/reports2").getCategoryID());

        assertEquals("/books/old", category("admin", "old", "/books")[0]);
        assertTrue(categories.transferCategory("admin", "/books/old", "/reports2"));
        // A recursive listing from /reports2 yields two entries, and the moved category appears at
        // index 1 under its new path.
        IOZCategoryInfoList tree = categories.getCategoryListInCategory("admin", "/reports2", true);
        assertEquals(2, tree.getSize());
        assertEquals("/reports2/old", tree.getCategoryInfo(1).getCategoryID());
        assertTrue(categories.transferItem("admin", new String[] { "/books/sales.ozr" }, "/reports2/old"));
        assertEquals("/reports2/old", categories.getCategoryIdOfItem("admin", "/reports2/old/sales.ozr"));

        // Deleting /reports2 also removes its subcategory and the item inside it; each one-element
        // array holds the slot for the single path being deleted.
        assertTrue(categories.deleteCategory("admin", new String[] { "/reports2" }, new boolean[1], "", new int[1], new String[1])[0]);
        assertFalse(categories.hasTheItemInCategory("admin", "/reports2/old/sales.ozr"));
        // The LIKE prefix check covers the nested /reports2/old as well, so a count of "0" means
        // no row of the tree is left.
        assertEquals("0", BuiltInRepository.query(repository, "SELECT COUNT(*) FROM oz_category WHERE full_path LIKE '/reports2%'"));
    }

    @Test
    public void missingParentsAreMadeAndNestedCategoriesKeepTheirFolders() throws Exception {
        // The parent /auto does not exist yet; creating x under it makes /auto too.
        assertEquals("/auto/x", category("admin", "x", "/auto")[0]);
        assertEquals("/auto", categories.getCategoryInfo("admin", "/auto").getCategoryID());
        assertEquals("/auto/monthly", category("admin", "monthly", "/auto")[0]);
        // Every category gets its own folder under storageDir.
        assertTrue(new File(RDBCategoryRepository.storageDir, "auto/monthly").isDirectory());
        // Here /auto/deep is missing and is made along with y, so its folder must end up at
        // auto/deep.
        assertEquals("/auto/deep/y", category("admin", "y", "/auto/deep")[0]);
        assertFalse("a missing parent's folder is made under its own parent", new File(RDBCategoryRepository.storageDir, "auto/auto").exists());
        // Renaming moves the folder with the category, which is why auto/weekly must now exist.
        assertEquals("/auto/weekly", categories.modifyCategoryName("admin", "/auto/monthly", "weekly", ""));
        assertTrue(new File(RDBCategoryRepository.storageDir, "auto/weekly").isDirectory());
    }

    @Test
    public void permissionsGoToUsersThroughTheirGroupsAndDownTheCategories() throws Exception {
        category("admin", "shared", "/");
        item("admin", "plan.ozr", "/shared", "PLAN");
        // Before any grant, eve is an ordinary user and is refused when she tries to create under
        // /shared.
        try {
            category("eve", "mine", "/shared");
            fail("no permission yet");
        } catch (OZRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("WRITE permission"));
        }
        // This grants the mask 1|4 on /shared to /staff. Eve gets it through her parent group,
        // which is why her rights on /shared come to 5.
        assertTrue(auth.modifyCategoryGroupAuth("admin", "/shared", "/staff", 1 | 4, ""));
        assertEquals("/shared", auth.getCategoryListAuthToGroupInCategory("admin", "/staff", "/", 1).getCategoryInfo(0).getCategoryID());
        assertEquals("eve's group is under /staff", 5, auth.getUserAuthToCategory("admin", "eve", "/shared"));
        // With those rights eve can now create a category, and she then holds all three bits, 7,
        // on the category she made.
        assertEquals("/shared/mine", category("eve", "mine", "/shared")[0]);
        assertEquals("the maker holds all", 7, auth.getUserAuthToCategory("admin", "eve", "/shared/mine"));
        assertEquals("/shared/mine/a.ozr", item("eve", "a.ozr", "/shared/mine", "A"));
        // Changes the shared factory's inheritance rule only for the enclosed checks; the finally
        // restores all four flags to true even if an assertion fails.
        OZRepositoryAdapterFactory.getInstance().setPermInheritRule(false, false, true, true);
        try {
            assertEquals("without group rights her own count", "/shared/mine/own", category("eve", "own", "/shared/mine")[0]);
            assertTrue(auth.checkUserAuth("eve", repository.makePermMask((byte) 4, 0), "/shared/mine/a.ozr"));
        } finally {
            OZRepositoryAdapterFactory.getInstance().setPermInheritRule(true, true, true, true);
        }
        assertEquals(7, auth.getUserAuthToItem("admin", "eve", "/shared/mine/a.ozr"));

        // Admin made plan.ozr, so eve starts with 0 on it. A user grant and a group grant add up:
        // 1 from her own row plus 2 from /staff gives 3, and setting her row back to 0 leaves only
        // the group's 2.
        assertEquals(0, auth.getUserAuthToItem("admin", "eve", "/shared/plan.ozr"));
        assertTrue(auth.modifyItemUserAuth("admin", "eve", "/shared/plan.ozr", 1, ""));
        assertEquals(1, auth.getUserAuthToItem("admin", "eve", "/shared/plan.ozr"));
        assertTrue(auth.modifyItemGroupAuth("admin", "/staff", "/shared/plan.ozr", 2, ""));
        assertEquals(1 | 2, auth.getUserAuthToItem("admin", "eve", "/shared/plan.ozr"));
        assertTrue(auth.checkUserAuth("eve", repository.makePermMask((byte) 4, 0), "/shared/plan.ozr"));
        assertTrue(auth.modifyItemUserAuth("admin", "eve", "/shared/plan.ozr", 0, ""));
        assertEquals(2, auth.getUserAuthToItem("admin", "eve", "/shared/plan.ozr"));

        // This lists the groups holding 1 on /shared. Only /staff was granted, and its description
        // "the staff" comes from the class setup.
        IOZGroupInfoList readers = auth.getGroupListAuthToCategory("admin", "/shared", 1);
        assertEquals(1, readers.getSize());
        assertEquals("/staff", readers.getGroupInfo(0).getGroupID());
        assertEquals("the staff", readers.getGroupInfo(0).getDesc());
        assertEquals("/shared/plan.ozr", auth.getItemListAuthToUserInCategory("admin", "eve", "/shared", 1).getItemInfo(0).getItemID());
        assertEquals(1, auth.getCategoryListAuthToUserInCategory("admin", "eve", "/", 4).getSize());
        repository.getRepositoryGroup().insertGroup("admin", "idle", "/", "", "");
        assertEquals("a group without rights", 0, auth.getCategoryListAuthToGroupInCategory("admin", "/idle", "/", 1).getSize());
        assertEquals("the guest, without a row, reads and writes", 1 | 2, auth.getUserAuthToCategory("admin", "guest", "/shared"));
        // The rights of admin and guest are fixed, so changing either of them is refused with a
        // "not changable" message.
        try {
            auth.modifyCategoryUserAuth("admin", "admin", "/shared", 1, "");
            fail("the administrator holds all");
        } catch (OZRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not changable"));
        }
        try {
            auth.modifyCategoryUserAuth("admin", "guest", "/shared", 1, "");
            fail("the guest's rights are fixed");
        } catch (OZRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not changable"));
        }
    }

    @Test
    public void movingAndReadingOldVersionsNeedRightsOnBothSides() throws Exception {
        // Eve has no rights on /locked but full rights, 1|2|4, on /open. Each move that has
        // /locked as its source or target is refused, while the move that stays inside /open goes
        // through.
        category("admin", "locked", "/");
        item("admin", "l.ozr", "/locked", "L");
        category("admin", "open", "/");
        assertTrue(auth.modifyCategoryUserAuth("admin", "eve", "/open", 1 | 2 | 4, ""));
        item("eve", "o.ozr", "/open", "O");
        category("eve", "sub", "/open");
        refused("permission", "no write on the target", () -> categories.transferItem("eve", new String[] { "/open/o.ozr" }, "/locked"));
        refused("permission", "no write on the source", () -> categories.transferItem("eve", new String[] { "/locked/l.ozr" }, "/open"));
        refused("permission", "no write on the target", () -> categories.transferCategory("eve", "/open/sub", "/locked"));
        refused("permission", "no write on the source", () -> categories.transferCategory("eve", "/locked", "/open/sub"));
        // Reading an old version also needs rights on the item. For her own item, version 0
        // returns the content written when it was created.
        refused("permission", "no rights on the item", () -> repository.getRepositoryItemHistory().getItemByVersion("eve", "/locked/l.ozr", 0));
        assertEquals("O", read(repository.getRepositoryItemHistory().getItemByVersion("eve", "/open/o.ozr", 0)));
        assertTrue(categories.transferItem("eve", new String[] { "/open/o.ozr" }, "/open/sub"));
    }

    @Test
    public void itemVersionsAreListedRemovedAndRolledBack() throws Exception {
        category("admin", "kept", "/");
        String path = item("admin", "r.ozr", "/kept", "V0");
        // check-ins are outside this repository's code: versions 1 and 2 as a check-in leaves them
        int id = Integer.parseInt(BuiltInRepository.query(repository, "SELECT id FROM oz_item WHERE full_path = '" + path + "'"));
        for (int version = 1; version <= 2; version++) {
            // getItemFileLocation returns { directory, file name }. Given a version number it
            // names that version's file, and given -1 it names the current file. Both are written
            // each round so that the current file always holds the newest version.
            String[] file = repository.fileStorage.getItemFileLocation(id, version);
            Files.write(new File(file[0], file[1]).toPath(), ("V" + version).getBytes());
            String[] current = repository.fileStorage.getItemFileLocation(id, -1);
            Files.write(new File(current[0], current[1]).toPath(), ("V" + version).getBytes());
            // Each history row records version N with the comment vN for the item's path, and
            // oz_item.version is then raised to N.
            BuiltInRepository.update(repository, "INSERT INTO oz_item_history_ex VALUES(" + id + ", " + version + ", 'admin', CURRENT_TIMESTAMP, '"
                    + path + "', 'v" + version + "', null)");
            BuiltInRepository.update(repository, "UPDATE oz_item SET version = " + version + " WHERE id = " + id);
        }
        RdbItemHistoryHandler history = repository.getRepositoryItemHistory();
        // The list has three entries: version 0 from creation, carrying its "first" comment, and
        // versions 1 and 2 added above.
        IOZHistoryInfoList versions = history.getHistoryItemList("admin", path);
        assertEquals(3, versions.getSize());
        assertEquals("first", versions.getHistoryInfo(0).getHistoryCheckInComment());
        assertEquals("V0", read(history.getItemByVersion("admin", path, 0)));
        // The newest version, 2, cannot be removed and is refused with this error code, while the
        // older version 1 can be.
        try {
            history.removeHistoryItem("admin", path, 2);
            fail("the last version stays");
        } catch (OZRepositoryException e) {
            assertEquals(10606016, e.getErrorCode());
        }
        assertTrue(history.removeHistoryItem("admin", path, 1));
        assertEquals(2, history.getHistoryItemList("admin", path).getSize());
        // After version 1 is removed the list holds versions 0 and 2, so index 1 is version 2.
        assertTrue(history.setHistoryCheckInComment("admin", path, 2, "second"));
        assertEquals("second", history.getHistoryItemList("admin", path).getHistoryInfo(1).getHistoryCheckInComment());

        // Rolling back to version 0 drops the later versions, leaving a single entry, and writes
        // V0 back to both the current file and the plain copy under latestDir.
        assertTrue(history.rollBackItem("admin", path, 0, ""));
        assertEquals(1, history.getHistoryItemList("admin", path).getSize());
        String[] current = repository.fileStorage.getItemFileLocation(id, -1);
        assertEquals("V0", new String(Files.readAllBytes(new File(current[0], current[1]).toPath())));
        assertEquals("the plain copy too", "V0", new String(Files.readAllBytes(new File(RdbItemHistoryHandler.latestDir, path).toPath())));
    }
}
