/*
 * Lists catalogs, or the projects within them, for a connection. initialize resolves the requested
 * catalogs and, when no specific project is configured, emits a base catalog row for each one. For
 * every catalog except CData it fetches projects from a portal URL, with this object as the row
 * handler. configureCatalog rewrites a fetched item into catalog and schema columns, using the
 * catalogName last assigned in initialize.
 */
package CalneTia;

public class ProjectCatalogs extends RowHandlerBase implements CatalogSource, ProjectAware {

    private OperationContext request;

    private CoreConnection connection;

    private String catalogName = "";

    private String projectId = "";

    @Override
    public String getSourceName() {
      return null;
    }

    @Override
    public void initialize(OperationContext request) throws QueryException {
        this.request = request;
        connection = (CoreConnection) request.getInput("connection");
        // ProjectId defaults to "All"; any other value makes setBaseCatalog emit nothing.
        projectId = StringUtil .defaultIfEmpty(connection.getProperty("ProjectId"),"All");
        ApiRequest connectorRequest = new ApiRequest(request);
        connectorRequest.setHandler(this);
        connectorRequest.setPath("/json/projects");
        String name = StringUtil.defaultIfEmpty(
                request.getParameter("CatalogName"), "All");

        try {
            // A CatalogName of "All" (the default) takes every catalog from the connection;
            // otherwise a single looked-up catalog is used. Any failure in the loop, including a
            // fetch, becomes one QueryException with code 500.
            CatalogInfo[] catalogs = getCatalogs(name);
            for( CatalogInfo catalog : catalogs ) {
              if( StringUtil.equalsIgnoreCase(catalog.getName(),"CData")) {
                  setBaseCatalog( "CData");
              } else {
                setBaseCatalog( catalog.getName());
                catalogName = catalog.getName();
                String portalUrl = ProjectsUrls.build(connection, catalog.getAttribute("other:PortalId"), this.projectId);
                new ProjectsFetcher(ApiClients.create(connection, portalUrl), connectorRequest).run();
              }
            }
             } catch (Exception e) {
            throw new QueryException("500", "Catalog's couldn't be retrieved", e);

        }
    }

    private CatalogInfo[] getCatalogs(String catalog) throws Exception {
        if(catalog.equals("All")) {
            return connection.getCatalogs();
        } else
        return new CatalogInfo[]{ CatalogLookup.find(request,catalog)};
    }


    private void setBaseCatalog(String catalogName) throws QueryException {

        if( !projectId.equals("All"))
        return;
        request.setOutput("BaseCatalogName", catalogName);
        request.setOutput("BaseSchemaName", "ZohoProjects");
        request.pushOutput();
    }

    @Override
    public void configureCatalog(OperationContext request) throws QueryException {
        ResultItem item = request.getCurrentItem();
        String schemaName = item.getAttribute("name");
        schemaName = StringUtil.normalizeName(schemaName);
        String id = item.getAttribute("id");
        // All existing attributes are cleared first, so only the three catalog columns are pushed.
        // The schema name is the normalized project name.
        item.removeAttributes("*");
        item.setAttribute("BaseCatalogName", catalogName );
        item.setAttribute("BaseSchemaName", schemaName);
        item.setAttribute("other:ProjectId", id);
        request.pushOutput();
    }

}
