/*
 * Exposes a parenthesised value list item by item; getItems wraps each element with
 * SqlExpression.of on every call, so nested lists become nested row constructors.
 */
package CalneTia;

import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;

/**
 * A parenthesised row of values, as in VALUES (1, 'a').
 */
public class SqlRowConstructor extends SqlExpression {
    SqlRowConstructor(ParenthesedExpressionList<?> list) {
        super(list);
    }

    public SqlExpression[] getItems() {
        ParenthesedExpressionList<?> list = (ParenthesedExpressionList<?>) expression;
        SqlExpression[] items = new SqlExpression[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = of(list.get(i));
        }
        return items;
    }
}
