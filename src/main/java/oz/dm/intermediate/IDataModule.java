package oz.dm.intermediate;

import oz.dm.Parameter;

/**
 * A data module kept by the scheduled data manager: the data of a run and the parameters it was
 * fetched with.
 */
public interface IDataModule {
    Parameter[] getParameters();

    byte[] getData();
}
