package oz.dm.meta;

/**
 * A parameter of a stored procedure data set: direction 1 in, 2 out, 3 in/out, 4 return; its
 * java.sql.Types code and database type name; the value expression bound for input (null binds
 * SQL NULL); whether its output is selected into the result; and, once bound, its placeholder.
 */
public class OZProcedureParameter {
    private final String name;
    private final int direction;
    private final int dataType;
    private final String dataTypeName;
    private final String value;
    private final boolean selected;
    private boolean validParam;
    private int registerIndex = -1;

    public OZProcedureParameter(String name, int direction, int dataType, String dataTypeName, String value, boolean selected) {
        this.name = name;
        this.direction = direction;
        this.dataType = dataType;
        this.dataTypeName = dataTypeName;
        this.value = value;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getDirection() {
        return direction;
    }

    public int getDataType() {
        return dataType;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public String getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Marks whether the parameter takes a placeholder of the call. */
    public void setValidParam(boolean validParam) {
        this.validParam = validParam;
    }

    public boolean isValidParam() {
        return validParam;
    }

    public int getRegisterIndex() {
        return registerIndex;
    }

    public void setRegisterIndex(int registerIndex) {
        this.registerIndex = registerIndex;
    }
}
