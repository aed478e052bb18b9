/*
 * Holds one side of a WHERE condition as given: a column, its text, and for an IN list the values,
 * returned as the very list passed in.
 */
package CalneTia;

import java.util.List;

/**
 * One side of a condition: a column (with its wire name as text) or a value (its text, or the
 * values of an IN list).
 */
public class Operand {
    public final ColumnInfo column;
    public final String text;
    private final List<Object> values;

    public Operand(ColumnInfo column, String text, List<Object> values) {
        this.column = column;
        this.text = text;
        this.values = values;
    }

    public List<Object> getValues() {
        return values;
    }
}
