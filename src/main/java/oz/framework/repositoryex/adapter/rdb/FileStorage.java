package oz.framework.repositoryex.adapter.rdb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.forcs.log4oz.OZLog;

import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.OZRepositoryException;

/**
 * The files of the items of an RDB repository: under the root, folder (id / items per folder),
 * file "id" for the current content (version -1) and "id.version" for each kept version.
 * Files are copied whole, so the buffer size the adapter passes is not needed.
 */
public class FileStorage {
    private final OZLog log;
    private final String root;
    private final int itemsPerDirectory;

    public FileStorage(OZLog log, String root, int itemsPerDirectory, int bufferSize) {
        this.log = log;
        this.root = root;
        this.itemsPerDirectory = itemsPerDirectory > 0 ? itemsPerDirectory : 500;
    }

    /** { folder, file name } of the item's content at the version (-1: current). */
    public String[] getItemFileLocation(int id, int version) {
        String dir = new File(root, String.valueOf(id / itemsPerDirectory)).getPath();
        return new String[] { dir, version < 0 ? String.valueOf(id) : id + "." + version };
    }

    public void saveItemFile(String dir, String name, InputStream stream, String path) throws OZRepositoryException {
        new File(dir).mkdirs();
        try {
            Files.copy(stream, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE, "fail to save item file " + path + ": " + e.getMessage());
        }
    }

    public void copyFile(String source, String target) throws OZRepositoryException {
        new File(target).getParentFile().mkdirs();
        try {
            Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE, "fail to copy " + source + " to " + target + ": " + e.getMessage());
        }
    }

    /** Moves an item's file; a version whose file was removed is passed over. */
    public void moveItemFile(String source, String target, int itemType) throws OZRepositoryException {
        if (!new File(source).exists())
            return;
        new File(target).getParentFile().mkdirs();
        try {
            Files.move(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new OZRepositoryException(OZErrorCode.MNGR_REPOSITORY_ITEM_CREATE, "fail to move " + source + " to " + target + ": " + e.getMessage());
        }
    }

    /** Deletes the files of the versions from..to of the item. */
    public void deleteVersionFiles(int id, int from, int to) {
        for (int version = from; version <= to; version++) {
            String[] location = getItemFileLocation(id, version);
            File file = new File(location[0], location[1]);
            if (file.exists() && !file.delete())
                log.warn("fail to delete " + file);
        }
    }
}
