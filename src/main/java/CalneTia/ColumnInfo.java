/*
 * Keeps a column's name and SQL type in fields and everything else as ResultItem properties read
 * on demand.
 */
package CalneTia;

/**
 * A column: its name, java.sql.Types type and "other:..." properties.
 */
public class ColumnInfo extends ResultItem {
    private final String name;
    private final int type;

    public ColumnInfo(String name, int type, int index) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getScale() {
        // A missing or empty scale is 0; a scale that is not an integer throws
        // NumberFormatException.
        return StringUtil.isNullOrEmpty(getProperty("scale")) ? 0 : Integer.parseInt(getProperty("scale"));
    }

    public boolean isKey() {
        // A missing key property reads as false.
        return StringUtil.toBoolean(getProperty("key"), false);
    }
}
