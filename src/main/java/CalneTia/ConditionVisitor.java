/*
 * Callback for visiting one Condition, receiving the walker that drives the traversal.
 */
package CalneTia;

interface ConditionVisitor {
	public void visit(Condition condition, ConditionWalker visitor)
			throws QueryException;
}
