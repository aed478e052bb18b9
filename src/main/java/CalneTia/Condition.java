/*
 * Wraps one jsqlparser expression from a WHERE clause and answers two questions about it.
 * getOperator, getColumnName and getValues describe a simple column-versus-literal test as an
 * operator, a column name and literal texts, so it can be passed to the service. getColumnName and
 * getValues assume getOperator returned non-null and cast without checking. matches evaluates the
 * whole expression against a row map by recursive descent through AND, OR, single parentheses, IS
 * NULL, IN and comparisons, comparing values as numbers when both parse.
 */
package CalneTia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;

/**
 * One condition of a WHERE clause. A comparison or IN list of a column with literals can be
 * sent to the service; any condition can be tested on a row.
 */
public class Condition {
    private final Expression expression;

    public Condition(Expression expression) {
        this.expression = expression;
    }

    /** The operator of a column compared with literals; null for any other condition. */
    public Operator getOperator() {
        // NOT IN is excluded, so it is only ever tested on rows.
        if (expression instanceof InExpression && !((InExpression) expression).isNot()
                && ((InExpression) expression).getLeftExpression() instanceof Column) {
            return Operator.IN;
        }
        // A column on the right, as in a = b, makes the condition row-only. When fromSymbol gives
        // null for the operator, the condition is row-only as well.
        if (expression instanceof ComparisonOperator && ((ComparisonOperator) expression).getLeftExpression() instanceof Column
                && !(((ComparisonOperator) expression).getRightExpression() instanceof Column)) {
            return Operator.fromSymbol(((ComparisonOperator) expression).getStringExpression());
        }
        return null;
    }

    /** The column's name, when getOperator is not null. */
    public String getColumnName() {
        Expression left = expression instanceof InExpression ? ((InExpression) expression).getLeftExpression()
                : ((ComparisonOperator) expression).getLeftExpression();
        // Quotes are removed, so a quoted and an unquoted name give the same column.
        return SqlNames.unquote(((Column) left).getColumnName());
    }

    /** The literal values, when getOperator is not null: one, or those of the IN list. */
    public List<Object> getValues() {
        List<Object> values = new ArrayList<Object>();
        if (expression instanceof InExpression) {
            // Each IN item becomes its literal text through SqlExpression.
            for (Object e : (ExpressionList<?>) ((InExpression) expression).getRightExpression()) {
                values.add(SqlExpression.of((Expression) e).getText());
            }
        } else {
            values.add(SqlExpression.of(((ComparisonOperator) expression).getRightExpression()).getText());
        }
        return values;
    }

    /** Whether the row, its values by column name, meets the condition; a comparison with NULL does not. */
    public boolean matches(Map<String, Object> row) throws QueryException {
        return test(expression, row);
    }

    private static boolean test(Expression e, Map<String, Object> row) throws QueryException {
        if (e instanceof AndExpression) {
            return test(((AndExpression) e).getLeftExpression(), row) && test(((AndExpression) e).getRightExpression(), row);
        }
        if (e instanceof OrExpression) {
            return test(((OrExpression) e).getLeftExpression(), row) || test(((OrExpression) e).getRightExpression(), row);
        }
        if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
            return test((Expression) ((ParenthesedExpressionList<?>) e).get(0), row);
        }
        if (e instanceof IsNullExpression) {
            // The != flips the result for IS NOT NULL. A null value gives true for IS NULL and
            // false for IS NOT NULL.
            return (value(((IsNullExpression) e).getLeftExpression(), row) == null) != ((IsNullExpression) e).isNot();
        }
        if (e instanceof InExpression) {
            Object left = value(((InExpression) e).getLeftExpression(), row);
            boolean found = false;
            for (Object item : (ExpressionList<?>) ((InExpression) e).getRightExpression()) {
                // Every item is compared, even after a match; a null left value finds no match.
                found |= left != null && compare(left, value((Expression) item, row)) == 0;
            }
            // With a null left value both IN and NOT IN are false.
            return left != null && found != ((InExpression) e).isNot();
        }
        if (e instanceof ComparisonOperator) {
            Object left = value(((ComparisonOperator) e).getLeftExpression(), row);
            Object right = value(((ComparisonOperator) e).getRightExpression(), row);
            Operator op = Operator.fromSymbol(((ComparisonOperator) e).getStringExpression());
            // A NULL on either side makes the comparison false, even for <>.
            if (left == null || right == null || op == null) {
                return false;
            }
            int c = compare(left, right);
            // Any operator other than the five named is treated as >=. For example, 5 > 3 gives c
            // = 1 and true.
            return op == Operator.EQUAL ? c == 0 : op == Operator.NOT_EQUAL ? c != 0 : op == Operator.LESS ? c < 0
                    : op == Operator.LESS_EQUAL ? c <= 0 : op == Operator.GREATER ? c > 0 : c >= 0;
        }
        // Other expression kinds, such as LIKE or function calls, are rejected with SQLState 42000
        // rather than taken as true.
        throw new QueryException("42000", "Unsupported condition: " + e);
    }

    private static Object value(Expression e, Map<String, Object> row) throws QueryException {
        if (e instanceof Column) {
            String name = SqlNames.unquote(((Column) e).getColumnName());
            // A column missing from the row is an error, while a column present with a null value
            // counts as SQL NULL.
            if (!row.containsKey(name)) {
                throw new QueryException("42000", "Column '" + name + "' does not exist.");
            }
            return row.get(name);
        }
        // Anything that is not a column is evaluated as a literal through SqlExpression.
        return SqlExpression.of(e).getValue();
    }

    /** As numbers when both are numbers, otherwise as text. */
    static int compare(Object a, Object b) {
        try {
            // Both sides are compared by their string form. For example, 10 and "9.50" compare as
            // numbers, so 10 comes after. But "10" and "9a" compare as text, so "10" comes first,
            // since '1' sorts before '9'.
            return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
