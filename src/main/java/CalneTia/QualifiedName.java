/*
 * Immutable pair produced by RsbUtil.parseColumnName; localName is everything after the first
 * colon.
 */
package CalneTia;

/** A column name split at its first ':'; prefix is null without one. */
public class QualifiedName {
    public final String prefix, localName;

    public QualifiedName(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }
}
