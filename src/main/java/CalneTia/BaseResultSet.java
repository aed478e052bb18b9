/*
 * Adapts a RowCursor to H2's SimpleResultSet. The constructor declares each cursor column with
 * unbounded precision and its scale, and an anonymous SimpleRowSource pulls rows from the cursor
 * on demand. readRow copies one row's values by index, close closes the cursor, and reset moves it
 * to -1. The cursor gets a fresh QueryContext once the columns are declared.
 */
package CalneTia;

import java.sql.SQLException;
import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

/**
 * A forward-only JDBC result set over a RowCursor; H2's SimpleResultSet supplies the ResultSet
 * and ResultSetMetaData members.
 */
public class BaseResultSet extends SimpleResultSet {
    public BaseResultSet(RowCursor rowCursor, CoreConnection connection) throws SQLException {
        super(rowSource(rowCursor));
        try {
            for (ColumnInfo column : rowCursor.getColumns()) {
                // Precision is Integer.MAX_VALUE because the column gives no length. The scale
                // comes from the column's scale property, 0 when unset.
                addColumn(column.getName(), column.getType(), Integer.MAX_VALUE, column.getScale());
            }
        } catch (Exception e) {
            throw new QueryException("500", "Cannot read the columns", e);
        }
        rowCursor.setContext(new QueryContext());
    }

    private static SimpleRowSource rowSource(RowCursor cursor) {
        return new SimpleRowSource() {
            @Override
            public Object[] readRow() throws SQLException {
                try {
                    if (!cursor.next()) {
                        // Null is SimpleRowSource's end-of-rows signal.
                        return null;
                    }
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = cursor.getValue(i);
                    }
                    return row;
                } catch (Exception e) {
                    throw new QueryException("500", "Cannot read the row", e);
                }
            }

            @Override
            public void close() {
                try {
                    // A failure to close is swallowed, so closing the result set never throws from
                    // here.
                    cursor.close();
                } catch (Exception ignore) {
                }
            }

            @Override
            public void reset() throws SQLException {
                try {
                    // Rereading asks the cursor to move to -1; a cursor that cannot do so makes
                    // reset fail with code 500.
                    cursor.moveTo(-1);
                } catch (Exception e) {
                    throw new QueryException("500", "Cannot go back to the first row", e);
                }
            }
        };
    }
}
