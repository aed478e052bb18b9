/*
 * In-memory RowCursor: columns and rows are filled in first, then read through a single row index
 * that starts before the first row. next advances the index and moveTo sets it directly, so the
 * same rows can be read again. The query context is ignored and close releases nothing.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory, as a query or a metadata call collects them.
 */
public class QueryBuffer implements RowCursor {
    private ColumnInfo[] columns = new ColumnInfo[0];
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * -1 means before the first row; getValue works only after next or moveTo has returned true.
     */
    private int rowIndex = -1;

    public void setColumns(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    /** Columns of type VARCHAR with the given names; each row is a value per name. */
    public static QueryBuffer of(String[] names, List<Object[]> rows) {
        QueryBuffer buffer = new QueryBuffer();
        buffer.columns = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            buffer.columns[i] = new ColumnInfo(names[i], java.sql.Types.VARCHAR, i);
        }
        buffer.rows.addAll(rows);
        return buffer;
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public boolean next() {
        // Pre-increments, so the first call lands on row 0; with two rows the third call returns
        // false.
        return ++rowIndex < rows.size();
    }

    @Override
    public boolean moveTo(int rowIndex) {
        this.rowIndex = rowIndex;
        return rowIndex < rows.size();
    }

    @Override
    public void close() {
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns;
    }

    @Override
    public Object getValue(int columnIndex) {
        return rows.get(rowIndex)[columnIndex];
    }

    @Override
    public Object getValueAt(int columnIndex, int depth) {
        // Rows here are flat, so depth is ignored.
        return getValue(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public void setContext(QueryContext context) {
    }
}
