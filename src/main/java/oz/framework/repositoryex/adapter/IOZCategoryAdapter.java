/*
 * Declares the category (folder) operations a repository adapter offers: creating categories and
 * items in them, renaming and deleting categories, and moving items or categories into another
 * category. Each method takes an untyped caller context and may throw OZRepositoryException. The
 * batch methods take and return arrays, and the rename, delete and create methods also take a
 * comment. getOZRepository leads back to the repository the adapter belongs to.
 */
package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;

/**
 * The categories (folders) of a repository and the items created in them.
 */
public interface IOZCategoryAdapter {
    IOZRepository getOZRepository();

    String[] createItemInCategory(Object context, String[] itemName, String[] itemDesc, String[] categoryId, InputStream[] stream,
            String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

    String[] createCategory(Object context, String[] categoryName, String[] categoryPath, String comment, int[] errorCode,
            String[] errorMessage) throws OZRepositoryException;

    String modifyCategoryName(Object context, String categoryId, String newCategoryName, String comment) throws OZRepositoryException;

    boolean[] deleteCategory(Object context, String[] categoryId, boolean[] preview, String comment, int[] errorCode,
            String[] errorMessage) throws OZRepositoryException;

    boolean transferItem(Object context, String[] sourceId, String targetCategoryId) throws OZRepositoryException;

    boolean transferCategory(Object context, String sourceId, String targetCategoryId) throws OZRepositoryException;
}
