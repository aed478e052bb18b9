/*
 * Holds a statement's table as a name plus a flag that tells a named table from a derived one;
 * both are fixed when it is built.
 */
package CalneTia;

/**
 * The table a statement reads or writes: a named table, or a derived table such as a VALUES list.
 */
public class SqlTableReference {
    private final String name;
    private final boolean derived;

    public SqlTableReference(String name, boolean derived) {
        this.name = name;
        this.derived = derived;
    }

    public String getName() {
        return name;
    }

    public boolean isDerived() {
        return derived;
    }
}
