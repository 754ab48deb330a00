package oz.util;

/**
 * Name and parent of '/'-separated paths, such as repository category paths.
 */
public class PathUtil {
    /** "/a/b" gives "/a"; "/a" gives the root "/"; a path without '/' gives "". */
    public static String getParentPath(String path) {
        int index = path.lastIndexOf('/');
        return index < 0 ? "" : index == 0 ? "/" : path.substring(0, index);
    }

    /** "/a/b" gives "b"; a path without '/' is its own name. */
    public static String getName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
