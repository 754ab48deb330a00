package oz.server;

import java.io.File;

import oz.util.StringUtil;
import oz.util.file.FilePathUtil;

/**
 * Paths of the report server's home (OZ home), given by the system property path.oz.home; the
 * working directory when it is not set.
 */
public class PathProperties {
    private static PathProperties instance;
    private final String home;

    private PathProperties(String home) {
        this.home = FilePathUtil.normalizePath(new File(home).getAbsolutePath());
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
}
