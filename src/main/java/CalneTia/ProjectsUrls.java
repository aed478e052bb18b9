/*
 * Assembles REST endpoint URLs in three parts: the connection's URL property, normalised to end in
 * '/', then "restapi/", then the path the Project entity type fills in from named parameters. The
 * entity type falls back to Project when no value is given, and SQL sort directions map to the
 * service's words.
 */
package CalneTia;

import java.util.Hashtable;

/**
 * Builds the service's URLs from the connection's URL property and the entity paths.
 */
public class ProjectsUrls {
    /** The URL connection property, ending with '/'. */
    public static String getBaseUrl(CoreConnection connection) {
        String url = StringUtil.defaultIfEmpty(connection.getProperty("URL"), "");
        // An empty or missing property yields "/" alone.
        return url.endsWith("/") ? url : url + "/";
    }

    public static ParentType parseEntityType(String value) {
        return ParentType.of(StringUtil.defaultIfEmpty(value, "Project"));
    }

    public static String getEntityName(ParentType type) {
        return type.getEntityName();
    }

    public static String buildPath(ParentType type, Hashtable params) {
        return type.fill(params);
    }

    /** The projects of a portal, or the one project when projectId is not "All". */
    public static String build(CoreConnection connection, String portalId, String projectId) {
        Hashtable params = new Hashtable();
        params.put("PortalId", new QueryParameter("PortalId", portalId));
        // projectId must not be null; the "All" value leaves out ProjectId so the path lists every
        // project of the portal.
        if (!projectId.equals("All")) {
            params.put("ProjectId", new QueryParameter("ProjectId", projectId));
        }
        return getBaseUrl(connection) + "restapi/" + buildPath(parseEntityType("Project"), params);
    }

    public static String toSortOrder(String direction) {
        return StringUtil.equalsIgnoreCase(direction, "DESC") ? "descending" : "ascending";
    }
}
