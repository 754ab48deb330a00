package oz.script.server;

import java.util.Hashtable;
import java.util.Stack;

import oz.dm.hc.HCDataSet;
import oz.dm.meta.OZDataModule;

/**
 * What a script runs on: the value stack, its symbols, the arguments it was called with and the
 * data (a fetched data set and the data module).
 */
public class ScriptContext {
    public String scriptName = "";
    public final Stack<Object> stack = new Stack<Object>();
    /** Declared symbols by name; each SymbolReference holds its type and value. */
    public final Hashtable<String, Object> localSymbols = new Hashtable<String, Object>();
    public final Hashtable<String, Object> globalSymbols = new Hashtable<String, Object>();
    public Object[] sourceValues = new Object[0];
    public String[] sourceFields = new String[0];
    public Object[] destinationValues = new Object[0];
    public String[] destinationFields = new String[0];
    public Object extValue;
    /** The data set whose current row unqualified fields read. */
    public HCDataSet dataSet;
    public String dataSetName;
    public OZDataModule dataModule;
}
