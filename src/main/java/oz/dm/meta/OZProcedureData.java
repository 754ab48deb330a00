/*
 * Holds one output parameter's name, type code and value. While the null flag is set, getData
 * returns null even when data was stored.
 */
package oz.dm.meta;

/**
 * The value of an output parameter after a procedure ran.
 */
public class OZProcedureData {
    private String name;
    private int type;
    private Object data;
    private boolean isNull;

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return isNull ? null : data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }
}
