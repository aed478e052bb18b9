/*
 * Wraps a JSqlParser expression to read literal values: numbers come back as Long or Double,
 * strings without quotes, NULL as null, and anything else as its SQL text. getSqlType and getText
 * both derive from getValue, and of picks the row-constructor subclass for parenthesised lists.
 */
package CalneTia;

import java.sql.Types;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;

/**
 * A parsed SQL expression. As a literal it gives its value and that value's SQL type; any other
 * expression gives its SQL text as a string.
 */
public class SqlExpression {
    protected final Expression expression;

    protected SqlExpression(Expression expression) {
        this.expression = expression;
    }

    /** A parenthesised list of values is a row constructor. */
    public static SqlExpression of(Expression expression) {
        return expression instanceof ParenthesedExpressionList ? new SqlRowConstructor((ParenthesedExpressionList<?>) expression)
                : new SqlExpression(expression);
    }

    public SqlExpression getLiteral() {
        return this;
    }

    public Object getValue() {
        Expression e = expression;
        if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
            // A leading minus is applied to the inner value: -5 gives Long -5, -2.5 gives Double
            // -2.5, and a non-number such as -x gives the text "-x".
            Object value = of(((SignedExpression) e).getExpression()).getValue();
            return value instanceof Long ? (Object) (-(Long) value) : value instanceof Double ? (Object) (-(Double) value) : "-" + value;
        }
        return e instanceof LongValue ? (Object) ((LongValue) e).getValue()
                : e instanceof DoubleValue ? (Object) ((DoubleValue) e).getValue()
                : e instanceof StringValue ? ((StringValue) e).getValue()
                : e instanceof NullValue ? null
                : e.toString();
    }

    public int getSqlType() {
        Object value = getValue();
        // E.g. 42 is BIGINT, 'a' is VARCHAR, NULL is NULL, and a column reference is VARCHAR since
        // it yields its text.
        return value == null ? Types.NULL : value instanceof Long ? Types.BIGINT : value instanceof Double ? Types.DOUBLE : Types.VARCHAR;
    }

    /** The value as text, null for NULL. */
    public String getText() {
        Object value = getValue();
        return value == null ? null : String.valueOf(value);
    }
}
