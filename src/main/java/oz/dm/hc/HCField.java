package oz.dm.hc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A field of an HCDataSet: its value in the current row, or the script of a calculated field.
 */
public class HCField {
    private final HCDataSet dataSet;
    private final int column;
    private final String fieldName;
    private final int fieldType;
    private final int type;
    private final String script;

    HCField(HCDataSet dataSet, int column, String fieldName, int fieldType, int type, String script) {
        this.dataSet = dataSet;
        this.column = column;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.type = type;
        this.script = script;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The java.sql.Types code. */
    public int getFieldType() {
        return fieldType;
    }

    /** 1 for data, 2 for a calculated field. */
    public int getType() {
        return type;
    }

    /** The value as text (null for SQL NULL), or the script of a calculated field. */
    public String getString() {
        if (type == 2)
            return script;
        Object value = dataSet.value(column);
        return value == null ? null : value.toString();
    }

    public Time getTime() {
        Object value = dataSet.value(column);
        return value == null || value instanceof Time ? (Time) value : Time.valueOf(value.toString());
    }

    public Date getDate() {
        Object value = dataSet.value(column);
        return value == null || value instanceof Date ? (Date) value : Date.valueOf(value.toString());
    }

    public Timestamp getTimestamp() {
        Object value = dataSet.value(column);
        return value == null || value instanceof Timestamp ? (Timestamp) value : Timestamp.valueOf(value.toString());
    }
}
