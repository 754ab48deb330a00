package oz.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.util.SortProperties;
import oz.util.StringUtil;
import oz.util.file.FilePathUtil;

/**
 * The report server's home (OZ home), given by the system property path.oz.home (the working
 * directory when it is not set), and its settings in conf/server.properties: "port" (8003 when
 * not set) and "sdm.config.file" (%OZ_HOME%/conf/sdm.properties when not set).
 */
public class PathProperties {
    private static PathProperties instance;
    private final String home;
    private final SortProperties config = new SortProperties();

    private PathProperties(String home) {
        this.home = FilePathUtil.normalizePath(new File(home).getAbsolutePath());
        File file = new File(this.home, "conf/server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                config.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
        }
    }

    public static synchronized PathProperties getInstance() {
        if (instance == null)
            instance = new PathProperties(System.getProperty("path.oz.home", System.getProperty("user.dir")));
        return instance;
    }

    /** The absolute home path with '/' separators and no trailing '/'. */
    public String getFullPathOfHome() {
        return home;
    }

    /** Puts the home path in place of %OZ_HOME%. */
    public String replaceOZHOME(String path) {
        return StringUtil.replaceAll(path, "%OZ_HOME%", home);
    }

    /** A setting of conf/server.properties, %OZ_HOME% resolved. */
    public String getProperty(String key, String defaultValue) {
        return replaceOZHOME(config.getProperty(key, defaultValue));
    }

    /** The TCP port; a value that is not a number throws NumberFormatException. */
    public int getPortNo() {
        return Integer.parseInt(getProperty("port", "8003").trim());
    }

    /** The scheduled data manager's configuration file. */
    public String getScheduleConfigureFileName() {
        return getProperty("sdm.config.file", "%OZ_HOME%/conf/sdm.properties");
    }
}
