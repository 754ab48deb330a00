package oz.script.server;

/**
 * The interpreter of one calculated field of a data set and its value for each row.
 */
public class CalculatedFieldCache {
    public ScriptInterpreter interpreter;
    public Object[] rowValues;
}
