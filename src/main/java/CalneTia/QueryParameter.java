/*
 * Mutable name and value holder that RestQuery keeps in a Hashtable under its name and later
 * renders into a query string.
 */
package CalneTia;

/**
 * A name and value sent to the service, with the column when it came from one. The service
 * compares for equality, so a condition's operator is not kept.
 */
public class QueryParameter {
    /**
     * formatField runs before the parameter is stored under its name, so a rename there changes
     * the key.
     */
    public String name;
    public String value;
    /**
     * Null for parameters built from name and value alone, such as PortalId when URLs are built.
     */
    private final ColumnInfo column;

    public QueryParameter(String name, String value) {
        this(name, value, Operator.EQUAL, null);
    }

    public QueryParameter(String name, String value, Operator operator, ColumnInfo column) {
        this.name = name;
        this.value = value;
        this.column = column;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ColumnInfo getColumn() {
        return column;
    }
}
