/*
 * Holds one column assignment as a name and value pair, set once at construction and only read
 * afterwards.
 */
package CalneTia;

/**
 * A column and the value an INSERT or UPDATE gives it; null for SQL NULL.
 */
public class ColumnEntry {
    private final String name;
    private final String value;

    public ColumnEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
