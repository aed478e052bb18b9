/*
 * A single method reports where an implementer's catalog and schema rows come from.
 */
package CalneTia;

/**
 * Lists catalogs and schemas; a source name tells where its rows come from, null for the service itself.
 */
public interface CatalogSource {
    String getSourceName();
}
