package CalneTia;

/**
 * What a cursor is read under; the cursors of this driver need nothing from it.
 */
public class QueryContext {
}
