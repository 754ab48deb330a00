package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The plain copies of items that a hybrid repository keeps in folders by category. It knows
 * which files it wrote, so clearing a folder forgets them too.
 */
public class LocalFileStore {
    private final Set<String> files = Collections.synchronizedSet(new HashSet<String>());

    /** The repository's root folder is given; the copies live in storage folders outside it. */
    public LocalFileStore(String basePath) {
    }

    /** Notes a file written under the storage folder. */
    public void registerFile(String storageDir, File file) {
        files.add(file.getAbsolutePath());
    }

    /** Deletes everything inside the folder, which stays. */
    public void clearDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                clearDirectory(child);
            child.delete();
            files.remove(child.getAbsolutePath());
        }
    }
}
