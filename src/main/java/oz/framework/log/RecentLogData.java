package oz.framework.log;

/**
 * The last request a service handled and when, for the server's monitor.
 */
public class RecentLogData {
    public String request;
    public long time;
}
