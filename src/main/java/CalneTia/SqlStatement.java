/*
 * Turns SQL text into the fields the query runners read: table name parts, WHERE tree, selected
 * columns, sorts, column values, or a procedure call. parse dispatches on the JSqlParser statement
 * class, and each branch fills only its own fields, leaving the rest null or empty. Names are
 * unquoted on the way in, and literal values become text through SqlExpression.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.VariableAssignment;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * A parsed statement as the driver runs it: a SELECT, INSERT, UPDATE or DELETE on one table, a
 * SELECT from a VALUES list, or an EXEC of a stored procedure.
 */
public class SqlStatement {
    /**
     * Null for an EXEC; parse sets it only for the four DML kinds.
     */
    QueryType type;
    String catalog;
    String schema;
    String tableName;
    /**
     * Set only for a SELECT from a parenthesised VALUES list; tableName stays null then.
     */
    SqlTableReference from;
    Expression where;
    /** The selected column names; null for '*'. */
    List<String> selected;
    final List<SortSpec> sorts = new ArrayList<SortSpec>();
    private final List<ColumnEntry> entries = new ArrayList<ColumnEntry>();
    ProcedureCall call;
    /** Set when the statement runs: the table it names and the connection it runs on. */
    TableInfo table;
    CoreConnection connection;

    public static SqlStatement parse(String sql) throws QueryException {
        Statement parsed;
        try {
            // Square-bracket quoting is turned on so names like [Project Name] parse.
            parsed = CCJSqlParserUtil.parse(sql, parser -> parser.withSquareBracketQuotation(true));
        } catch (Exception e) {
            // 42000 is the SQL state used here for both syntax and unsupported-statement errors.
            throw new QueryException("42000", "Cannot parse the statement", e);
        }
        SqlStatement s = new SqlStatement();
        if (parsed instanceof PlainSelect) {
            PlainSelect select = (PlainSelect) parsed;
            s.type = QueryType.SELECT;
            FromItem from = select.getFromItem();
            // Only a parenthesised VALUES list or a plain table is accepted; a subquery or other
            // FROM item fails with 42000.
            if (from instanceof ParenthesedFromItem && ((ParenthesedFromItem) from).getFromItem() instanceof Values) {
                s.from = new SqlValuesTable((Values) ((ParenthesedFromItem) from).getFromItem(), from.getAlias());
            } else if (from instanceof Table) {
                s.setTable((Table) from);
            } else {
                throw new QueryException("42000", "Unsupported FROM clause: " + from);
            }
            s.where = select.getWhere();
            for (SelectItem<?> item : select.getSelectItems()) {
                // selected stays null while only '*' items appear, meaning all columns; the first
                // explicit item creates the list, e.g. SELECT a, b gives [a, b].
                if (!(item.getExpression() instanceof AllColumns)) {
                    s.selected = s.selected == null ? new ArrayList<String>() : s.selected;
                    Expression e = item.getExpression();
                    // Non-column items such as COUNT(*) are kept as their SQL text.
                    s.selected.add(e instanceof Column ? SqlNames.unquote(((Column) e).getColumnName()) : e.toString());
                }
            }
            if (select.getOrderByElements() != null) {
                for (OrderByElement order : select.getOrderByElements()) {
                    // The ORDER BY expression's text is unquoted as a whole, so [Name] becomes
                    // Name; with no direction written, isAsc is true.
                    s.sorts.add(new SortSpec(SqlNames.unquote(order.getExpression().toString()), order.isAsc() ? "ASC" : "DESC"));
                }
            }
        } else if (parsed instanceof Insert) {
            Insert insert = (Insert) parsed;
            s.type = QueryType.INSERT;
            s.setTable(insert.getTable());
            List<?> values = insert.getValues().getExpressions();
            // Columns and values pair up by position: INSERT INTO t (a, b) VALUES (1, 'x') gives
            // a=1 and b=x.
            for (int i = 0; i < insert.getColumns().size(); i++) {
                s.entries.add(new ColumnEntry(SqlNames.unquote(insert.getColumns().get(i).getColumnName()), SqlExpression.of((Expression) values.get(i)).getText()));
            }
        } else if (parsed instanceof Update) {
            Update update = (Update) parsed;
            s.type = QueryType.UPDATE;
            s.setTable(update.getTable());
            s.where = update.getWhere();
            // Each SET clause may list several columns; all are flattened into entries in order.
            for (UpdateSet set : update.getUpdateSets()) {
                for (int i = 0; i < set.getColumns().size(); i++) {
                    s.entries.add(new ColumnEntry(SqlNames.unquote(set.getColumn(i).getColumnName()), SqlExpression.of(set.getValue(i)).getText()));
                }
            }
        } else if (parsed instanceof Delete) {
            s.type = QueryType.DELETE;
            s.setTable(((Delete) parsed).getTable());
            s.where = ((Delete) parsed).getWhere();
        } else if (parsed instanceof Execute) {
            Execute exec = (Execute) parsed;
            Map<String, String> values = new LinkedHashMap<String, String>();
            if (exec.getExprList() != null) {
                // Named arguments are kept in order, written as name = value or as a variable
                // assignment; arguments of any other form are skipped.
                for (Object item : exec.getExprList()) {
                    Expression e = (Expression) item;
                    if (e instanceof EqualsTo) {
                        values.put(SqlNames.unquote(((EqualsTo) e).getLeftExpression().toString()), SqlExpression.of(((EqualsTo) e).getRightExpression()).getText());
                    } else if (e instanceof VariableAssignment) {
                        values.put(((VariableAssignment) e).getVariable().getName(), SqlExpression.of(((VariableAssignment) e).getExpression()).getText());
                    }
                }
            }
            // Only the last dotted part names the procedure, e.g. dbo.GetProjects gives
            // GetProjects, which also becomes tableName.
            String[] name = exec.getName().split("\\.");
            s.tableName = SqlNames.unquote(name[name.length - 1]);
            s.call = new ProcedureCall(s.tableName, values);
        } else {
            // Anything else, such as CREATE or a UNION, is rejected.
            throw new QueryException("42000", "Unsupported statement: " + sql);
        }
        return s;
    }

    private void setTable(Table table) {
        // Missing parts stay null, since unquote passes null through.
        catalog = SqlNames.unquote(table.getDatabaseName());
        schema = SqlNames.unquote(table.getSchemaName());
        tableName = SqlNames.unquote(table.getName());
    }

    /** The column values of an INSERT or UPDATE. */
    public List<ColumnEntry> getEntries() {
        // Live list; empty for SELECT, DELETE and EXEC.
        return entries;
    }
}
