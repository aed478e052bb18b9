/*
 * Serves the literal rows of an SQL VALUES table as a forward-only, in-memory cursor. create
 * builds the cursor from a values table, and loadRows converts every entry up front. Column names
 * and SQL types come from the first entry only. next advances through the rows and getValue reads
 * from the current one. The only repositioning supported is back to before the first row.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;

public class ValuesTableCursor implements RowCursor {

    private List<Object[]> rows;
    private final SqlNodeList<SqlExpression> columnDefs;
    private int rowIndex = -1;
    private ColumnInfo[] columnMetas = new ColumnInfo[0];
    private final ValueConverter converter = new ValueConverter();

    private ValuesTableCursor(SqlNodeList<SqlExpression> columnDefs, SqlNodeList<SqlExpression> values) {
        // Without declared column names, the columns are named Column0, Column1 and so on.
        this.columnDefs = (columnDefs != null) ? columnDefs : new SqlNodeList<SqlExpression>();
        loadRows(values);
    }

    /**
     * A row constructor yields one value per item, and any other non-null expression yields a
     * one-column row. A null entry adds a null row, for which getValue returns null. For example,
     * VALUES (1, 'a') with names x,y gives columns x and y, typed from the literals 1 and 'a'.
     */
    private void loadRows(SqlNodeList<SqlExpression> values) {
        int length = values.size();
        this.rows = new ArrayList<Object[]>(length);
        for (int rIdx = 0; rIdx < length; rIdx++) {
            SqlExpression entry = values.get(rIdx);
            Object[] row = null;
            if( entry instanceof SqlRowConstructor) {
                SqlExpression[] rowValues = ((SqlRowConstructor) entry).getItems();
                row = new Object[rowValues.length];
                if (rIdx==0) {
                    columnMetas = new ColumnInfo[rowValues.length];
                }
                for (int cIdx = 0; cIdx < rowValues.length; cIdx++) {
                    if (rIdx==0) {
                        int sqlType = rowValues[cIdx].getLiteral().getSqlType();
                        String columnName = "Column" + cIdx;
                        if (cIdx < columnDefs.size()) {
                            columnName = ((SqlIdentifier) columnDefs.get(cIdx)).getName();
                        }
                        columnMetas[cIdx] = ColumnInfoFactory.create(cIdx, null, null, columnName,
                                columnName, new ColumnInfo(columnName, sqlType, cIdx));
                    }
                    Object data = rowValues[cIdx].getLiteral().getValue();
                    // Each value is converted to its column's type and scale from the first row. A
                    // conversion that throws leaves the cell null instead of failing the load.
                    try {
                        row[cIdx] = converter.convert(data, columnMetas[cIdx].getType(), columnMetas[cIdx].getScale(), "");
                    } catch (Exception ignore) {

                    }
                }

            } else if(entry!=null) {
                if (rIdx==0) {
                    String columnName = "Column0";
                    if (columnDefs.size()>0) {
                        columnName = ((SqlIdentifier) columnDefs.get(0)).getName();
                    }
                    ColumnInfo col = ColumnInfoFactory.create(0, null, null, columnName,
                            columnName, new ColumnInfo(columnName, entry.getLiteral().getSqlType(),0));
                    columnMetas = new ColumnInfo[]{col};
                }
                row = new Object[1];
                Object data = entry.getLiteral().getValue();
                try {
                    row[0] = converter.convert(data, columnMetas[0].getType(), columnMetas[0].getScale(), "");
                } catch (Exception ignore) {

                }
            }
            this.rows.add(row);
        }
    }
    /**
     * True only for a derived table whose name matches VALUES_DERIVED_TABLE under
     * SqlNames.matches.
     */
    public  static boolean isValuesDerived( SqlTableReference table ) {
        return table.isDerived() &&  SqlNames.matches( table.getName(),"VALUES_DERIVED_TABLE" );
    }

    public  static RowCursor create(SqlValuesTable table ) {
       return new ValuesTableCursor( table.getColumnNames(),table.getRows( ));
    }


    @Override
    public boolean isScrollable() throws Exception {
        return false;
    }

    @Override
    public boolean next() throws Exception {
        // The index starts at -1, so the first call moves to row 0; it returns false once past the
        // last row.
        rowIndex++;
        return rowIndex < rows.size();
    }

    @Override
    public boolean moveTo(int rowIndex) throws Exception {
        // Only -1 is accepted, resetting to before the first row so the rows can be read again.
        // Any other target returns false and leaves the position unchanged.
        if (rowIndex==-1) {
            this.rowIndex = -1;
            return true;
        }
         return false;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public ColumnInfo[] getColumns() throws Exception {
        return columnMetas;
    }

    @Override
    public Object getValue(int columnIndex) throws Exception {
        // Indexes outside the first row's column count return null rather than throwing.
        if( columnIndex < 0 || columnIndex >= getColumnCount()) return null;
        Object[] row = rows.get(rowIndex);
        return row == null ? null : row[columnIndex];
    }

    @Override
    public Object getValueAt(int columnIndex, int depth) throws Exception {
        // depth is ignored; this reads the same cell as getValue.
        if( columnIndex < 0 || columnIndex >= getColumnCount()) return null;
        Object[] row = rows.get(rowIndex);
        return row == null ? null : row[columnIndex];
    }

    @Override
    public int getColumnCount() {
        return columnMetas.length;
    }

    @Override
    public int getRowCount() throws Exception {
        // Returns -1 rather than the number of loaded rows.
        return -1;
    }

    @Override
    public void setContext(QueryContext context) {

    }
}
