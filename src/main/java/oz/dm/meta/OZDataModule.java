package oz.dm.meta;

import java.util.List;

/**
 * A data module (an ODI file) opened for a client: its data sets and how it fetches.
 */
public interface OZDataModule {
    /** The data set of the name (e.g. "OZParam", the client's parameters), or null. */
    OZDataSet getDataSet(String name);

    /** The data sets in the order they were added. */
    List<OZDataSet> getDataSets();

    /** 383 fetches each result set of a multi data set anew. */
    int getFetchUnit();

    String getODIFilename();

    /** Whether the query designer runs the module (then query errors are not ignored). */
    boolean getIsQDExecute();

    String getClientIP();
}
