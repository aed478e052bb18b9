/*
 * A ResultItem for one catalog, set up with its name and portal id as attributes and read back by
 * name.
 */
package CalneTia;

/**
 * A catalog: one portal of the service, with its id as "other:PortalId".
 */
public class CatalogInfo extends ResultItem {
    public CatalogInfo(String name, String portalId) {
        setAttribute("name", name);
        setAttribute("other:PortalId", portalId);
    }

    public String getName() {
        return getAttribute("name");
    }
}
