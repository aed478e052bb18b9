package CalneTia;

/**
 * What a cursor is read under: the connection of the result set that reads it.
 */
public class QueryContext {
    public final CoreConnection connection;

    public QueryContext(CoreConnection connection) {
        this.connection = connection;
    }
}
