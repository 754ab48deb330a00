package oz.dm.hc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The fetched rows of a data set, kept for scripts: its fields read the current row (rows are
 * numbered from 1). A calculated field holds its script ("!" and the code) instead of data.
 */
public class HCDataSet {
    private final String name;
    private final Vector<HCField> fields = new Vector<HCField>();
    private final Vector<Object[]> rows = new Vector<Object[]>();
    private int rowNo = 1;
    private Hashtable calfieldScriptHash;

    /** Fetches all rows of the result set. */
    public HCDataSet(String name, ResultSet rs) throws SQLException {
        this.name = name;
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++)
            fields.add(new HCField(this, i - 1, meta.getColumnLabel(i), meta.getColumnType(i), 1, null));
        while (rs.next()) {
            Object[] row = new Object[meta.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = rs.getObject(i + 1);
            rows.add(row);
        }
    }

    public void addCalculatedField(String fieldName, int fieldType, String script) {
        fields.add(new HCField(this, -1, fieldName, fieldType, 2, script));
    }

    public String getName() {
        return name;
    }

    /** The field of the name, ignoring case, or null. */
    public HCField getField(String fieldName) {
        for (HCField field : fields)
            if (field.getFieldName().equalsIgnoreCase(fieldName))
                return field;
        return null;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The current row's number, from 1. */
    public int getRowNo2() {
        return rowNo;
    }

    /** Moves to the next row; false after the last. */
    public boolean next() {
        if (rowNo >= rows.size())
            return false;
        rowNo++;
        return true;
    }

    Object value(int column) {
        return rows.get(rowNo - 1)[column];
    }

    public Hashtable getCalfieldScriptHash() {
        return calfieldScriptHash;
    }

    public void setCalfieldScriptHash(Hashtable hash) {
        calfieldScriptHash = hash;
    }
}
