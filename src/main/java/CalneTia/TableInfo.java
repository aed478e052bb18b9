/*
 * Describes a table or procedure read from tables.json. Attributes come from ResultItem, while
 * columns and parameters are package-visible lists filled by the code that loads the definition.
 * The getters return the live lists. copy builds new lists that share the same column and
 * parameter objects, with its attributes copied.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;

/**
 * A table or stored procedure as defined in tables.json: its properties, columns and parameters.
 */
public class TableInfo extends ResultItem {
    final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    final List<ProcedureParameter> parameters = new ArrayList<ProcedureParameter>();

    public String getTableName() {
        return getAttribute("name");
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public List<ProcedureParameter> getParameters() {
        return parameters;
    }

    /** The column of that name, case-insensitive. */
    public ColumnInfo find(String name) throws QueryException {
        // The first match in list order wins; if none matches, the QueryException has code "500"
        // and names both the column and the table.
        for (ColumnInfo column : columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw new QueryException("500", "Column '" + name + "' does not exist in table '" + getTableName() + "'.");
    }

    /** A copy with the same columns and parameters, whose properties can be set apart. */
    TableInfo copy() {
        TableInfo copy = new TableInfo();
        copy.copyAttributes(this);
        copy.columns.addAll(columns);
        copy.parameters.addAll(parameters);
        return copy;
    }
}
