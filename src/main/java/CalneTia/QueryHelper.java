/*
 * Small helpers for an operation's name and for checking an operator against a table's supported
 * list.
 */
package CalneTia;

public class QueryHelper {
    /** "select", "insert", "update" or "delete". */
    public static String getOperationName(QueryType operation) {
        return operation.name().toLowerCase();
    }

    /** The comma list names the operators by symbol; without one, "=" and IN are supported. */
    public static boolean supportsOperator(String supportedOperators, Operator operator) {
        String list = StringUtil.defaultIfEmpty(supportedOperators, "=,IN");
        for (String symbol : StringUtil.split(list, true, ',')) {
            // Each listed symbol is resolved with Operator.fromSymbol and compared by identity;
            // the first match returns true.
            if (operator == Operator.fromSymbol(symbol)) {
                return true;
            }
        }
        return false;
    }
}
