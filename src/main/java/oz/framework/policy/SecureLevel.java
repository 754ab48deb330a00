package oz.framework.policy;

import oz.dm.OZBindException;
import oz.framework.cp.OZCPException;

/**
 * How much of an error the server shows its clients (client_message_secure_level): 1 low, the
 * whole message; 2 middle, its first line; 3 high, no detail.
 */
public class SecureLevel {
    public static int clientLevel = 1;
    /** The same levels for what a browser is shown (show_browser_secure_level). */
    public static int showBrowserLevel = 2;

    public static String filterMessage(String message) {
        if (message == null || clientLevel <= 1)
            return message;
        if (clientLevel == 2) {
            int end = message.indexOf('\n');
            return end < 0 ? message : message.substring(0, end);
        }
        return "An error has occurred on the server.";
    }

    /** An exception for the client: the code, and the message of name as the level allows. */
    public static OZCPException createException(int errorCode, String name, String message) {
        String text = name == null || name.length() == 0 ? message : name + ": " + message;
        return new OZCPException(errorCode, filterMessage(text));
    }

    /** As createException, for a data set that fails to bind its data. */
    public static OZBindException createBindException(int errorCode, String name, String message) {
        return createBindException(errorCode, name, message, null);
    }

    public static OZBindException createBindException(int errorCode, String name, String message, Throwable cause) {
        String text = name == null || name.length() == 0 ? message : name + ": " + message;
        return new OZBindException(errorCode, filterMessage(text), cause);
    }
}
