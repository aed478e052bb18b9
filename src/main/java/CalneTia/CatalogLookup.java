/*
 * Finds a catalog among the connection's portals by name.
 */
package CalneTia;

public class CatalogLookup {
    /** The connection's catalog of that name (case-insensitive); with no name, the first one. */
    public static CatalogInfo find(OperationContext request, String name) throws QueryException {
        // The context's "connection" input must be a CoreConnection. The first lookup on a
        // connection fetches the portals from the service.
        CatalogInfo[] catalogs = ((CoreConnection) request.getInput("connection")).getCatalogs();
        for (CatalogInfo catalog : catalogs) {
            // A null name matches at once, so the first portal in service order is chosen. With no
            // portals at all, even a null name ends in the error below.
            if (name == null || catalog.getName().equalsIgnoreCase(name)) {
                return catalog;
            }
        }
        throw new QueryException("500", "Catalog '" + name + "' does not exist.");
    }
}
