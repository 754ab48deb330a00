package oz.framework.log;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out one live log handle per name. "root" is the log4j root logger. A released handle is
 * dropped, so the next getLogger for that name makes a new one over the same log4j logger.
 */
public class OZLogManager {
    private static final Map<String, OZLog> handles = new HashMap<String, OZLog>();

    public static synchronized OZLog getLogger(final String name) {
        OZLog log = handles.get(name);
        if (log == null) {
            Logger logger = "root".equals(name) ? Logger.getRootLogger() : Logger.getLogger(name);
            log = new OZCategory(logger, new Runnable() {
                public void run() {
                    synchronized (OZLogManager.class) {
                        handles.remove(name);
                    }
                }
            });
            handles.put(name, log);
        }
        return log;
    }
}
