package oz.dm.meta;

import java.util.HashMap;
import java.util.Vector;

import org.h2.tools.SimpleResultSet;

/**
 * The output parameters of a procedure run as a result set of one row: a column each, in the
 * given order, with the given type names.
 */
public class OZProcedureResultSet extends SimpleResultSet {
    public OZProcedureResultSet(HashMap outParams, Vector columnNames, Vector typeNames) {
        Object[] row = new Object[columnNames.size()];
        for (int i = 0; i < row.length; i++) {
            OZProcedureData data = (OZProcedureData) outParams.get(columnNames.get(i));
            addColumn((String) columnNames.get(i), data.getType(), (String) typeNames.get(i), 0, 0);
            row[i] = data.getData();
        }
        addRow(row);
    }
}
