/*
 * Expands a parameter's value expression in setup and keeps the result for getParsedString, so
 * setup must run first. A null expression gives null.
 */
package oz.dm.meta.param;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oz.dm.OZBindException;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.errorcode.OZErrorCode;

/**
 * Reads the value expression of a data set's parameter: each "#SET.FIELD#" becomes the session
 * value of that field of the data module (e.g. "#OZParam.month#"); other text stays.
 */
public class _ParamterHandler {
    /**
     * \w+ takes only letters, digits and underscores, so "#A-1.B#" matches nothing and stays as
     * plain text.
     */
    private static final Pattern REFERENCE = Pattern.compile("#(\\w+)\\.(\\w+)#");
    private final String dataSetName;
    private String parsed;

    public _ParamterHandler(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public void setup(OZDataModule dataModule, String expression) throws OZBindException {
        if (expression == null) {
            parsed = null;
            return;
        }
        Matcher reference = REFERENCE.matcher(expression);
        StringBuffer text = new StringBuffer();
        while (reference.find()) {
            OZDataSet set = dataModule.getDataSet(reference.group(1));
            // Field names must match exactly, since OZDataSet.getField compares with equals. A
            // missing set or field fails the whole setup.
            OZField field = set == null ? null : set.getField(reference.group(2));
            if (field == null)
                throw new OZBindException(OZErrorCode.MDUL_DM_RDB_CONNECTION_ETC, dataSetName + ": unknown field " + reference.group(), null);
            // quoteReplacement keeps any '$' or '\' in the value literal. Example:
            // "#OZParam.month#-01" with month "03" gives "03-01".
            reference.appendReplacement(text, Matcher.quoteReplacement(field.getStringFromSession()));
        }
        reference.appendTail(text);
        parsed = text.toString();
    }

    public String getParsedString() {
        return parsed;
    }
}
