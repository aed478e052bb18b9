/*
 * Turns a JSqlParser VALUES clause and its optional alias into a derived table reference. The
 * alias's column names become unquoted identifiers and each row becomes one expression. Both lists
 * are filled once, in the constructor, and the getters hand out the same lists.
 */
package CalneTia;

import java.util.List;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.*;
import net.sf.jsqlparser.statement.select.Values;

/**
 * A VALUES list used as a derived table, with the column names of its alias if it has any.
 */
public class SqlValuesTable extends SqlTableReference {
    private final SqlNodeList<SqlExpression> columnNames = new SqlNodeList<SqlExpression>();
    private final SqlNodeList<SqlExpression> rows = new SqlNodeList<SqlExpression>();

    public SqlValuesTable(Values values, Alias alias) {
        // Every VALUES table gets this fixed name and is marked as derived.
        super("VALUES_DERIVED_TABLE", true);
        // With no alias, or an alias without a column list, columnNames stays empty.
        if (alias != null && alias.getAliasColumns() != null) {
            for (Alias.AliasColumn column : alias.getAliasColumns()) {
                columnNames.add(new SqlIdentifier(SqlNames.unquote(column.name)));
            }
        }
        // A single row comes as the parenthesised list itself.
        ExpressionList<?> list = values.getExpressions();
        // Without the wrap, a lone row such as (1, 'a') would be iterated value by value and give
        // two rows instead of one, while VALUES 1, 2, 3 is not parenthesised and gives three rows.
        for (Object row : list instanceof ParenthesedExpressionList ? List.of(list) : list) {
            rows.add(SqlExpression.of((Expression) row));
        }
    }

    public SqlNodeList<SqlExpression> getColumnNames() {
        return columnNames;
    }

    public SqlNodeList<SqlExpression> getRows() {
        return rows;
    }
}
