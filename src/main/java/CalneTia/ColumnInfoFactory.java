/*
 * Builds a result column from a base column, copying its type and all its attributes.
 */
package CalneTia;

public class ColumnInfoFactory {
    /** A column at the given position, labelled, with the type and properties of the base column. */
    public static ColumnInfo create(int index, String catalog, String table, String name, String label, ColumnInfo base) {
        // With no label, the column name is used.
        ColumnInfo column = new ColumnInfo(StringUtil.defaultIfEmpty(label, name), base.getType(), index);
        column.copyAttributes(base);
        return column;
    }
}
