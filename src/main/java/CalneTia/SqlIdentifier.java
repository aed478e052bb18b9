/*
 * Holds a bare name with no parsed expression behind it; getName returns it as given.
 */
package CalneTia;

/**
 * A name in a statement, such as a column of a derived table's alias.
 */
public class SqlIdentifier extends SqlExpression {
    private final String name;

    public SqlIdentifier(String name) {
        super(null);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
