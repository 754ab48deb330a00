package oz.framework.cp.message.repository;

import java.util.Hashtable;

/**
 * Keeps user ids of earlier versions working: an old id (such as "admin", the administrator of
 * old repositories) stands for the user name the repository now holds.
 */
public class OZCompatiblizer {
    private static final Hashtable<String, String> userIDs = new Hashtable<String, String>();

    /** From now on the old id stands for the given user name. */
    public static void updateUserID(String oldID, String userName) {
        userIDs.put(oldID, userName);
    }
}
