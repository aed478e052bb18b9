/*
 * Immutable ORDER BY entry; RestQuery offers it to the service and, if refused, compares rows by
 * it itself.
 */
package CalneTia;

/**
 * An ORDER BY column with its direction, ASC or DESC.
 */
public class SortSpec {
    private final String columnName;
    private final String direction;

    public SortSpec(String columnName, String direction) {
        this.columnName = columnName;
        this.direction = direction;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDirection() {
        return direction;
    }
}
