package oz.server;

import oz.util.StringUtil;

/**
 * Checks and forms of scheduled data settings.
 */
public class ScheduledDataConfigUtil {
    private static final ScheduledDataConfigUtil instance = new ScheduledDataConfigUtil();

    public static ScheduledDataConfigUtil getInstance() {
        return instance;
    }

    /** "true" or "false", in any case. */
    public boolean isValidFlag(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    public String replaceSeparators(String path, String from, String to) {
        return StringUtil.replaceAll(path, from, to);
    }
}
