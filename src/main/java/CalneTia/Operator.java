/*
 * Maps SQL comparison symbols to constants; fromSymbol compares case-insensitively, so "in" gives
 * IN, and it rewrites "!=" to "<>" first, giving NOT_EQUAL.
 */
package CalneTia;

/**
 * A comparison of a WHERE condition, by its SQL symbol.
 */
public enum Operator {
    /**
     * The symbols are unique, so the order of the lookup does not matter.
     */
    EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), IN("IN");

    public final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    /** Null for a symbol that is none of these; "!=" is NOT_EQUAL. */
    public static Operator fromSymbol(String symbol) {
        for (Operator op : values()) {
            if (op.symbol.equalsIgnoreCase(symbol.equals("!=") ? "<>" : symbol)) {
                return op;
            }
        }
        return null;
    }
}
