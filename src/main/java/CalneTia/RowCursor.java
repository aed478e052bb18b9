/*
 * Contract a result set reads its rows through: next advances until it returns false, getValue and
 * getValueAt read the current row, and close ends reading.
 */
package CalneTia;

/**
 * The rows behind a result set, read forward from before the first row. Column indexes are
 * 0-based.
 */
public interface RowCursor {
    boolean isScrollable() throws Exception;

    boolean next() throws Exception;

    /** Moving to -1 goes back before the first row. */
    boolean moveTo(int rowIndex) throws Exception;

    void close() throws Exception;

    ColumnInfo[] getColumns() throws Exception;

    Object getValue(int columnIndex) throws Exception;

    Object getValueAt(int columnIndex, int depth) throws Exception;

    int getColumnCount();

    /** -1 when the count is not known in advance. */
    int getRowCount() throws Exception;

    void setContext(QueryContext context);
}
