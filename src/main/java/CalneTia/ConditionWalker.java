/*
 * Splits a WHERE tree at its AND nodes, left before right, and passes each leaf condition with the
 * walker to the visitor. The visitor either sends the condition on or calls keep. matches then
 * applies every kept condition to a row, so walk must finish before any rows are tested.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;

/**
 * Walks the conditions joined by AND in a WHERE clause and hands each to the visitor. A visitor
 * that cannot send a condition keeps it here, and the walker then tests the rows with it.
 */
public class ConditionWalker {
    private final ConditionVisitor visitor;
    private final List<Condition> kept = new ArrayList<Condition>();

    ConditionWalker(ConditionVisitor visitor) {
        this.visitor = visitor;
    }

    public void walk(Expression where) throws QueryException {
        // OR nodes are not split, so a whole OR reaches the visitor as one condition.
        if (where instanceof AndExpression) {
            walk(((AndExpression) where).getLeftExpression());
            walk(((AndExpression) where).getRightExpression());
        } else if (where != null) {
            visitor.visit(new Condition(where), this);
        }
    }

    public void keep(Condition condition) {
        kept.add(condition);
    }

    public boolean matches(Map<String, Object> row) throws QueryException {
        for (Condition condition : kept) {
            if (!condition.matches(row)) {
                return false;
            }
        }
        // With nothing kept, every row matches.
        return true;
    }
}
