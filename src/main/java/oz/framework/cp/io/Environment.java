package oz.framework.cp.io;

/**
 * What a request says about its client and session.
 */
public class Environment {
    /** What this process runs as; 256 when it was started as a server. */
    public static int s_viewer_type;
}
