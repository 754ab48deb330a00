package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * The versions of the items of a repository.
 */
public interface ItemHistoryHandler {
    /** The content of the item's version checked in last at or before the time, or null. */
    InputStream getItemByTime(Object user, String itemPath, long checkInDate) throws OZRepositoryException;
}
