/*
 * Resolves a script identifier to a value and pushes that value onto the context stack.
 * Unqualified names come from the local symbol table. Qualified names that start with the prefix
 * plus '@' read script arguments or the external value. Other qualified names read a field, either
 * from the current HCDataSet row or from a named data set of the data module. The static helpers
 * convert raw field strings to script types by java.sql.Types code and compute calculated fields,
 * caching per-row results in a table stored on the data set; field values can pass through the
 * data-field security converter when that policy is on.
 */
package oz.script.server;

import com.forcs.log4oz.OZLog;

import java.sql.Types;
import java.util.Hashtable;

import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.hc.HCField;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.server.ResourceManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Also serves as the declared entry in the symbol tables: AssignmentNode looks entries up by
 * symbol and writes their value according to dataType.
 */
public class SymbolReference extends ScriptNode {
    /**
     * Decided once when the class loads; if no ResourceManager instance exists at that moment,
     * field decryption stays off for the rest of the JVM's life.
     */
    private static boolean encryptionEnabled = false;
    private static IUserSecurityDataField securityDataField = null;
    protected static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".script.server.ASTId");

    static {
        if (ResourceManager.getInstance() != null && ResourceManager.getInstance().getSecurityPolicyManagerEx().dataFieldSecurityEnabled) {
            encryptionEnabled = true;
            securityDataField = ResourceManager.getInstance().getSecurityPolicyManagerEx().dataFieldSecurity;
        }
    }

    /**
     * Leading marker of argument symbols; evaluate appends '@' to it, and the argument slicing
     * below assumes the result is two characters long.
     */
    private String prefix;

    String symbol;
    String label;
    String tableName;
    String fieldName;
    /**
     * False means a plain local variable; true sends evaluate to arguments or data set fields.
     */
    boolean qualified = false;
    /**
     * Current value when this object is a symbol table entry; AssignmentNode replaces it, and
     * lookups push it as it is.
     */
    public Object value;

    public SymbolReference(int line, String prefix) {
        super(line);
        this.prefix = prefix;
    }

    public SymbolReference(ScriptContext scriptContext, int line, String prefix) {
        super(scriptContext, line);
        this.prefix = prefix;
    }


    /**
     * Declared variable type read by AssignmentNode; 0 matches none of its cases, so values
     * assigned to such an entry are neither converted nor stored.
     */
    public int dataType = 0;


    /**
     * A symbol containing this key anywhere selects the external value, before any of the numbered
     * or named forms is tried.
     */
    private final String argExtKey = "ARG_EXT";
    private final String argSfKey = "ARG_SF";
    private final String argSvKey = "ARG_SV";
    private final String argDfKey = "ARG_DF";
    private final String argDvKey = "ARG_DV";

    /**
     * Name-based forms: ARG_S_ and ARG_D_ pick a source or destination value by matching the text
     * after the key against the field name arrays.
     */
    private final String argSKey = "ARG_S_";
    private final String argDKey = "ARG_D_";

    public void evaluate() throws ScriptExecutionException {
        String valuePrefix = this.prefix + "@";

        if (!qualified) {
            // Unqualified names resolve only through localSymbols; globals reach the stack through
            // GlobalSymbolReference instead.
            SymbolReference symRef = (SymbolReference) context.localSymbols.get(symbol);
            if (symRef == null) {
                throw new ScriptExecutionException(line, column,
                                                   2,
                                                   context.scriptName + ": undefied symbol: '" +
                                                   symbol + "'");
            }
            context.stack.push(symRef.value);
        }
        else {
            if (symbol.startsWith(valuePrefix)) {
                // script arguments: ARG_SV/ARG_SF/ARG_DV/ARG_DF by 1-based number, ARG_S_/ARG_D_ by field name
                if (symbol.indexOf(argExtKey) == -1) {
                    if (symbol.startsWith(valuePrefix + argSvKey)) {
                        // The start offset is the key length plus two, which skips the prefix
                        // character and '@', and the end drops the last character; with prefix
                        // '#', "#@ARG_SV3#" gives "3".
                        int argIndex = parseIndex(symbol.substring(argSvKey.length() + 2, symbol.length() - 1));
                        // The number is 1-based and must lie between 1 and the array length, so
                        // ARG_SV0, or ARG_SV4 with three source values, is rejected before the
                        // array is read.
                        if (argIndex < 1 || (context.sourceValues.length - 1) < (argIndex - 1)) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "number of source values(#@ARG_SVN#) is less than required.");
                        }
                        context.stack.push(context.sourceValues[argIndex - 1]);
                    }
                    else if (symbol.startsWith(valuePrefix + argSfKey)) {
                        int argIndex = parseIndex(symbol.substring(argSfKey.length() + 2, symbol.length() - 1));
                        if (argIndex < 1 || (context.sourceFields.length - 1) < (argIndex - 1)) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "number of source fields(#@ARG_SFN#) is less than required.");
                        }
                        context.stack.push(context.sourceFields[argIndex - 1]);
                    }
                    else if (symbol.startsWith(valuePrefix + argDvKey)) {
                        int argIndex = parseIndex(symbol.substring(argDvKey.length() + 2, symbol.length() - 1));
                        if (argIndex < 1 || (context.destinationValues.length - 1) < (argIndex - 1)) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "number of destination values(#@ARG_DVN#) is less than required.");
                        }
                        context.stack.push(context.destinationValues[argIndex - 1]);
                    }
                    else if (symbol.startsWith(valuePrefix + argDfKey)) {
                        int argIndex = parseIndex(symbol.substring(argDfKey.length() + 2, symbol.length() - 1));
                        if (argIndex < 1 || (context.destinationFields.length - 1) < (argIndex - 1)) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "number of destination fields(#@ARG_DFN#) is less than required.");
                        }
                        context.stack.push(context.destinationFields[argIndex - 1]);
                    }
                    else if (symbol.startsWith(valuePrefix + argSKey)) {
                        // findFieldIndex returns the 0-based position of the name in sourceFields,
                        // and the same position is then read from sourceValues, so the two arrays
                        // are treated as parallel.
                        int argIndex = findFieldIndex(symbol.substring(argSKey.length() + 2, symbol.length() - 1), context.sourceFields);
                        // Only the upper bound is checked, because findFieldIndex throws rather
                        // than returning a negative index.
                        if ((context.sourceValues.length - 1) < argIndex) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "number of source values(#@ARG_SVN#) is less than required.");
                        }
                        context.stack.push(context.sourceValues[argIndex]);
                    }
                    else if (symbol.startsWith(valuePrefix + argDKey)) {
                        int argIndex = findFieldIndex(symbol.substring(argDKey.length() + 2, symbol.length() - 1), context.destinationFields);
                        if ((context.destinationValues.length - 1) < argIndex) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "number of destination values(#@ARG_DVN#) is less than required.");
                        }
                        context.stack.push(context.destinationValues[argIndex]);
                    }
                }
                else {
                    context.stack.push(context.extValue);
                }


            }
            else {
                OZField ozf = null;
                // With no table name, or one equal to the current data set's name ignoring case,
                // the field is read from the current HCDataSet row; any other table name goes to
                // the data module below.
                if ((tableName == null) ||
                    (tableName != null &&
                     context.dataSet != null &&
                     tableName.equalsIgnoreCase(context.dataSet.getName()))) {
                    // A null data set can reach this check only when tableName is null, because
                    // the named case already required a data set.
                    if (context.dataSet == null) {
                        throw new ScriptExecutionException(line,
                                column,
                                3,
                                "HCDataSet is null. you must select a dataset: ");
                    }

                    HCField hcf = context.dataSet.getField(fieldName);

                    if (hcf == null) {
                        throw new ScriptExecutionException(line,
                                column,
                                3,
                                "unknown field name [HCField]: " + fieldName);
                    }
                    int hcFieldDataType = hcf.getFieldType();

                    if (hcf.getType() == 2) // calculated field
                    {
                        try {
                            // A calculated field holds script code rather than a value, so its
                            // value comes from running that script; any failure, including a
                            // script error, is reported as a null calculated field value.
                            context.stack.push(evaluateCalculatedField(context.dataModule, context.scriptName, context.dataSet, hcf,
                                    fieldName, line, column));
                        }
                        catch (Exception ex) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "Value of CalculatedField value is null !" +
                                    fieldName);
                        }
                    }
                    else {
                        // Time, date and timestamp fields are pushed as the objects the field
                        // returns, with null mapped to NullValue; every other type is read as a
                        // string and converted by convertStringToType.
                        switch (hcFieldDataType) {
                        case Types.TIME:
                            Object timeValue = hcf.getTime();
                            // With field security on, the field's IsDecrypt flag is looked up by
                            // case-insensitive name among the fields of the OZDataSet named by
                            // context.dataSetName; a field not found there is left unconverted.
                            if (encryptionEnabled) {
                                OZField[] ozfs = context.dataModule.getDataSet(context.dataSetName).getDataFields();
                                boolean isDecrypt = false;
                                for (int i = 0; i < ozfs.length; i++) {
                                    if (hcf.getFieldName().equalsIgnoreCase(ozfs[i].getFieldName())) {
                                        isDecrypt = ozfs[i].IsDecrypt();
                                        break;
                                    }
                                }
                                if (isDecrypt) {
                                    // The converted result is turned into a String, so a decrypted
                                    // time is pushed as text rather than as a date object.
                                    timeValue = securityDataField.convert(logger, null, null,
                                            timeValue, hcf.getFieldName(),
                                            hcf.getFieldType()).toString();
                                }
                            }
                            context.stack.push(timeValue == null ? new NullValue() : timeValue);
                            break;
                        case Types.DATE:
                            Object dateValue = hcf.getDate();
                            if (encryptionEnabled) {
                                OZField[] ozfs = context.dataModule.getDataSet(context.dataSetName).getDataFields();
                                boolean isDecrypt = false;
                                for (int i = 0; i < ozfs.length; i++) {
                                    if (hcf.getFieldName().equalsIgnoreCase(ozfs[i].getFieldName())) {
                                        isDecrypt = ozfs[i].IsDecrypt();
                                        break;
                                    }
                                }
                                if (isDecrypt) {
                                    dateValue = securityDataField.convert(logger, null, null,
                                            dateValue, hcf.getFieldName(),
                                            hcf.getFieldType()).toString();
                                }
                            }
                            context.stack.push(dateValue == null ? new NullValue() : dateValue);
                            break;
                        case Types.TIMESTAMP:
                            Object timestampValue = hcf.getTimestamp();
                            if (encryptionEnabled) {
                                OZField[] ozfs = context.dataModule.getDataSet(context.dataSetName).getDataFields();
                                boolean isDecrypt = false;
                                for (int i = 0; i < ozfs.length; i++) {
                                    if (hcf.getFieldName().equalsIgnoreCase(ozfs[i].getFieldName())) {
                                        isDecrypt = ozfs[i].IsDecrypt();
                                        break;
                                    }
                                }
                                if (isDecrypt) {
                                    timestampValue = securityDataField.convert(logger, null, null,
                                            timestampValue, hcf.getFieldName(),
                                            hcf.getFieldType()).toString();
                                }
                            }
                            context.stack.push(timestampValue == null ? new NullValue() : timestampValue);

                            break;
                        default:
                            // The raw string goes through the same decryption lookup as the date
                            // types before it is converted.
                            Object value = hcf.getString();
                            if (encryptionEnabled) {
                                OZField[] ozfs = context.dataModule.getDataSet(context.dataSetName).getDataFields();
                                boolean isDecrypt = false;
                                for (int i = 0; i < ozfs.length; i++) {
                                    if (hcf.getFieldName().equalsIgnoreCase(ozfs[i].getFieldName())) {
                                        isDecrypt = ozfs[i].IsDecrypt();
                                        break;
                                    }
                                }
                                if (isDecrypt) {
                                    value = securityDataField.convert(logger, null, null,
                                            value, hcf.getFieldName(),
                                            hcf.getFieldType()).toString();
                                }
                            }
                            // hcf is passed so that the date-type branches of the conversion can
                            // read the typed value from this field.
                            context.stack.push(convertStringToType(context.scriptName, fieldName,
                                    (String)value,
                                    hcFieldDataType, line, column,
                                    hcf, null));
                        }
                    }
                }
                else {
                    // Other tables are looked up in the data module, and their values come from
                    // the session-side getters of the OZField rather than from a row; no
                    // decryption is applied on this path.
                    OZDataSet ozds = context.dataModule.getDataSet(tableName);
                    if (ozds == null) {
                        throw new ScriptExecutionException(line,
                                column,
                                3,
                                "unknown table or table is null: " + tableName);
                    }
                    if ((ozf = ozds.getField(fieldName)) == null) {
                        // A missing field in the data set named OZParam is reported as a parameter
                        // the client did not send; in any other data set it is reported as an
                        // unknown field.
                        if (ozds.getName().equals("OZParam")) {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "ODI Parameter '" + fieldName +
                                    "' is missing. \n" +
                                    "please check that the client sent ALL of ODI Parameter");
                        }
                        else {
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    "unknown field or field is null[OZField]: " + fieldName);
                        }
                    }
                    else {
                        try {
                            int ozFieldDataType = ozf.getFieldType();

                            Object value = null;

                            switch (ozFieldDataType) {
                            case Types.TIME:
                                value = ozf.getTimeFromSession();
                                context.stack.push(value == null ? new NullValue() : value);
                                break;
                            case Types.DATE:
                                value = ozf.getDateFromSession();
                                context.stack.push(value == null ? new NullValue() : value);
                                break;
                            case Types.TIMESTAMP:
                                value = ozf.getTimestampFromSession();
                                context.stack.push(value == null ? new NullValue() : value);
                                break;
                            default:
                                value = ozf.getStringFromSession();
                                // ozf is passed instead of hcf, so the date-type branches of the
                                // conversion read typed values from the session.
                                context.stack.push(
                                        convertStringToType(context.scriptName, fieldName,
                                        (String)value,
                                        ozFieldDataType, line, column, null, ozf));
                            }
                        }
                        catch (OZBindException oe) {
                            // Binding errors from the session getters keep only their message and
                            // get error code 3.
                            throw new ScriptExecutionException(line,
                                    column,
                                    3,
                                    oe.getMessage());
                        }
                    }

                }

            }
        }
    }


    /**
     * Evaluates a calculated field for the current row; rows before it that
     * have no cached value yet are evaluated and cached first.
     */
    public static Object evaluateCalculatedField(OZDataModule dm,
                                                 String dmName,
                                                 HCDataSet hcds,
                                                 HCField hcf, String fieldName,
                                                 int line, int column) throws
            ScriptExecutionException {
        // The cache table lives on the data set and is keyed by field name, so every reference to
        // the same calculated field in that data set shares one interpreter and one row array.
        Hashtable calfehash = hcds.getCalfieldScriptHash();
        if (calfehash == null) {
            calfehash = new Hashtable();
            hcds.setCalfieldScriptHash(calfehash);
        }

        Object retVal = null;

        // getRowNo2() minus one is used as the index into the row array of getRowCount() slots, so
        // the current row number is treated as 1-based.
        int currentRowNo = hcds.getRowNo2() - 1;
        CalculatedFieldCache calfe = null;
        if ((calfe = (CalculatedFieldCache) calfehash.get(fieldName)) == null) {
            calfe = new CalculatedFieldCache();
            calfe.rowValues = new Object[hcds.getRowCount()];
            if (calfe.rowValues[currentRowNo] != null) {
                return calfe.rowValues[currentRowNo];
            }

            // On first use for this field, the field's string is taken as script code and must
            // start with '!'; an empty string makes charAt throw an index exception instead of
            // producing the message below.
            String calScriptCode = hcf.getString();

            if (calScriptCode.charAt(0) != '!') {
                throw new ScriptExecutionException(line,
                        column,
                        3,
                        "the scripting code is insane field : '" + fieldName +
                        "' : code [" + calScriptCode + "]");
            }

            // The interpreter is built and initialised once and then kept in the cache; an init
            // failure prints the stack trace and is reported together with the code text.
            calfe.interpreter = new ScriptInterpreter(dm, hcds,
                                            "CalculatedField:" + dmName + ":" +
                                            fieldName,
                                            calScriptCode);
            try {
                calfe.interpreter.init();
                calfe.interpreter.context.dataSetName = dmName;
            }
            catch (ScriptInitException se) {
                se.printStackTrace();
                throw new ScriptExecutionException(line,
                        column,
                        3,
                        "fail to init calculated field script : '" + fieldName +
                        "' : code [" + calScriptCode + "]:" + se);
            }
            // The entry is registered only after init succeeds, so a failing script is set up from
            // scratch again on the next call.
            calfehash.put(fieldName, calfe);
        }
        int lastRowNo = currentRowNo - 1;
        int pointer = 0;

        // Backfill: when the previous row has no cached result, scan from row 0 to the first empty
        // slot and run the script once for each row from there up to the current one. For example,
        // currentRowNo 3 with slots [v0, null, null, null] runs rows 1 and 2, then row 3. Gaps
        // before a filled previous row are not revisited.
        if (currentRowNo > 0 && calfe.rowValues[lastRowNo] == null) {
            for (pointer = 0; pointer < currentRowNo && calfe.rowValues[pointer] != null;
                     pointer++) {
            }

            for (; pointer < currentRowNo; pointer++) {
                calfe.interpreter.run();
                calfe.rowValues[pointer] = calfe.interpreter.getResult();
            }
        }
        // The current row is always recomputed, even when its slot already holds a value, and the
        // new result overwrites that slot.
        calfe.interpreter.run();
        calfe.rowValues[currentRowNo] = calfe.interpreter.getResult();
        retVal = calfe.rowValues[currentRowNo];

        return retVal;
    }

    /**
     * Converts a field value to the script value for the given java.sql.Types code.
     */
    public static Object convertStringToType(String modelName,
                                             String fieldName,
                                             String value, int dataType,
                                             int line, int column, HCField hcf,
                                             OZField ozf) throws
            ScriptExecutionException {
        // Types other than those listed end in the default branch and raise an unsupported data
        // type error.
        switch (dataType) {
        case Types.INTEGER:
            try {
                // A null string gives 0; a decimal string such as "1.5", or an empty string, is
                // rejected with a parse error.
                return (value == null) ? new Integer(0) : new Integer(Integer.parseInt(value));
            }
            catch (NumberFormatException ne) {
                throw new ScriptExecutionException(line,
                        column,
                        3,
                        modelName +
                        "Parse to INT failed for the string: " + value);
            }
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            // A null string becomes the empty string, and any other string is passed through as a
            // String.
            return (value == null) ? new String("") : new String(value);
        case Types.BIT:
            // Only "true", in any case, gives true; every other string and null give false.
            return new Boolean("true".equalsIgnoreCase(value));
        // Every integer width except INTEGER, and every fractional type, becomes a Double, so a
        // BIGINT of 9007199254740993 comes out as 9007199254740992.0.
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DECIMAL:
        case Types.NUMERIC:
            try {
                return (value == null) ? new Double(0.0) : new Double(Double.valueOf(value).
                        doubleValue());
            }
            catch (NumberFormatException ne) {
                // An empty string also fails Double.valueOf and is mapped to 0.0 here; value
                // cannot be null in this catch, because the null case returns without parsing.
                if (value.length() == 0) {
                    return new Double(0.0);
                }
                throw new ScriptExecutionException(line,
                        column,
                        3,
                        modelName +
                        "Parse to DOUBLE failed for the string: " + value);
            }
        // The string itself is not parsed: the typed value is read again from ozf when it is
        // given, otherwise from hcf, and copied into a java.util.Date. On any failure, a null or
        // empty string gives the epoch Date(0) and anything else raises an error. DATE behaves the
        // same way, and both print the stack trace.
        case Types.TIME: {
            try {
                if (ozf != null) {
                    return new java.util.Date(ozf.getTimeFromSession().getTime());
                }
                else {
                    return new java.util.Date(hcf.getTime().getTime());
                }
            }
            catch (Exception ne) {
                ne.printStackTrace();
                if ((value == null) || (value.length() == 0)) {
                    return new java.util.Date(0);
                }
                else {
                    throw new ScriptExecutionException(line,
                    column,
                    3,
                    modelName +
                    ": fail to get Date value from '" + fieldName +
                    "': " + ne);
                }
            }
        }
        // Unlike TIME and DATE, a failure here prints nothing, and a non-empty string is returned
        // as a number, so "1700" yields the Double 1700.0 rather than a date.
        case Types.TIMESTAMP: {
            try {
                if (ozf != null) {
                    return new java.util.Date(ozf.getTimestampFromSession().getTime());
                }
                else {
                    return new java.util.Date(hcf.getTimestamp().getTime());
                }
            }
            catch (Exception ne) {
                if ((value == null) || (value.length() == 0)) {
                    return new java.util.Date(0);
                }
                // a non-empty value that is no timestamp is read as a number
                try {
                    return new Double(Double.valueOf(value).doubleValue());
                }
                catch (NumberFormatException nfe) {
                    throw new ScriptExecutionException(line,
                            column,
                            3,
                            modelName +
                            "Parse to DOUBLE failed for the string: " + value);
                }
            }
        }
        case Types.DATE: {
            try {
                if (ozf != null) {
                    return new java.util.Date(ozf.getDateFromSession().getTime());
                }
                else {
                    return new java.util.Date(hcf.getDate().getTime());
                }
            }
            catch (Exception ne) {
                ne.printStackTrace();
                if ((value == null) || (value.length() == 0)) {
                    return new java.util.Date(0);
                }
                throw new ScriptExecutionException(line,
                        column,
                        3,
                        modelName +
                        ": fail to get Date value from '" + fieldName +
                        "': " + ne);
            }
        }

        default:
            throw new ScriptExecutionException(line,
                    column,
                    3,
                    modelName +
                    "unsupported data type: " + fieldName);
        }
    }

    /**
     * Any parse failure, including a null or empty string, becomes a script error, so the -1 start
     * value is never returned.
     */
    private int parseIndex(String indexText) throws ScriptExecutionException {
        int symbolIndex = -1;
        try {
            symbolIndex = Integer.parseInt(indexText);
        }
        catch (Exception ex) {
            throw new ScriptExecutionException(line, column,
                                               3,
                                               "no identical field name for '" +
                                               indexText + "'");
        }
        return symbolIndex;
    }

    /**
     * Matching is exact and case-sensitive, the first match wins, and a name that is not present
     * raises an error instead of returning a sentinel.
     */
    private int findFieldIndex(String fieldName, String [] fields) throws
            ScriptExecutionException {
        for (int index = 0; index < fields.length; index++) {
            if (fields[index].equals(fieldName)) {
                return index;
            }
        }
        throw new ScriptExecutionException(line, column,
                                           3,
                                           "no identical field name for '" +
                                           fieldName + "'");
    }
}
