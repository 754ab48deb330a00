package oz.util.file;

import java.io.File;

/**
 * Paths in this system's own separator.
 */
public class PathUtil {
    /** Normalizes like FilePathUtil.normalizePath, then uses this system's separator. */
    public static String normalize(String path) {
        return FilePathUtil.normalizePath(path).replace('/', File.separatorChar);
    }

    /** A relative path is taken against the working directory. */
    public static String toAbsolutePath(String path) {
        return new File(normalize(path)).getAbsolutePath();
    }
}
