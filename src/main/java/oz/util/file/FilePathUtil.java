package oz.util.file;

/**
 * Normalizes path text to '/' separators.
 */
public class FilePathUtil {
    /**
     * Turns '\' into '/' and folds runs of separators into one, so "C:\a\\b/c" gives "C:/a/b/c".
     * A trailing separator is dropped unless the path is only "/". Null gives null.
     */
    public static String normalizePath(String path) {
        if (path == null)
            return null;
        String normalized = path.replace('\\', '/').replaceAll("/{2,}", "/");
        if (normalized.length() > 1 && normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }
}
