package oz.dm;

/**
 * A report parameter: "[FORM].name" for the form, "odiName.name" for a data source.
 */
public class Parameter {
    public String name;
    public String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
