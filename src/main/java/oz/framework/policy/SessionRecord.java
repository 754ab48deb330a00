package oz.framework.policy;

/**
 * A user's login session, kept while single login is in force.
 */
public class SessionRecord {
    public String user;
    public String sessionId;
    /** When the session was last used, in milliseconds. */
    public long lastAccess;

    public String getKey() {
        return user + ":::" + sessionId;
    }

    public static String makeKey(String user, int sessionId) {
        return user + ":::" + sessionId;
    }
}
