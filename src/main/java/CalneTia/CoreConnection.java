/*
 * Serves as the JDBC Connection over the service's REST API. A static map, read once from the
 * tables.json resource when the class loads, holds every table and procedure definition keyed
 * case-insensitively. getTable copies one definition and fills in portal and project ids from the
 * live catalogs and schemas. Catalogs are fetched once per connection and cached, while schemas
 * are fetched again on every call through ProjectCatalogs. Statements come from the JDBC face's
 * statement class, metadata is a dynamic proxy, transaction calls do nothing, and prepared and
 * callable statements throw SQLFeatureNotSupportedException.
 */
package CalneTia;

import cdata.jdbc.zohoprojects.ZohoProjectsStatement;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JDBC connection: its properties (read case-insensitively; URL is the service's base URL,
 * ProjectId limits it to one project), the table and procedure definitions of tables.json, and
 * the catalogs (portals) and schemas (projects) of the service.
 */
public class CoreConnection implements Connection {
    /**
     * Filled in the static initializer, so a missing or malformed tables.json makes the class fail
     * to load, with the IllegalStateException wrapped in an ExceptionInInitializerError.
     */
    private static final Map<String, TableInfo> DEFINITIONS = loadDefinitions();
    private final String url;
    private final Properties properties;
    /**
     * One HttpClient per connection is shared by every request it sends.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Null until getCatalogs first succeeds; a failed fetch leaves it null, so the next call tries
     * again.
     */
    private CatalogInfo[] catalogs;
    private String catalog;
    private String schema;
    private boolean closed;

    public CoreConnection(String url, Properties properties) {
        this.url = url;
        this.properties = properties;
    }

    public String getProperty(String name) {
        // A linear scan, so any casing of the name matches, including names from the properties'
        // defaults. If two keys differ only in case, whichever the set yields first wins.
        for (String key : properties.stringPropertyNames()) {
            if (key.equalsIgnoreCase(name)) {
                return properties.getProperty(key);
            }
        }
        return null;
    }

    HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Reads tables.json: per table or procedure its attributes, and its columns or parameters as
     * "Name flag key=value ...". Every attribute but name, type, key and default is
     * read as "other:..." (as other:parent); other:internalName is the table's name unless given.
     */
    private static Map<String, TableInfo> loadDefinitions() {
        Map<String, TableInfo> tables = new TreeMap<String, TableInfo>(String.CASE_INSENSITIVE_ORDER);
        try (InputStream in = CoreConnection.class.getResourceAsStream("tables.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String name : json.keySet()) {
                JSONObject def = json.getJSONObject(name);
                TableInfo table = new TableInfo();
                table.setAttribute("name", name);
                // Set first so that a definition's own internalName, stored under the same key by
                // set, replaces it.
                table.setAttribute("other:internalName", name);
                for (String key : def.keySet()) {
                    JSONArray items = def.optJSONArray(key);
                    for (int i = 0; items != null && i < items.length(); i++) {
                        // Split on single spaces: the first word is the name, and the rest are
                        // flags or key=value pairs.
                        String[] words = items.getString(i).split(" ");
                        // The regex yields the word after " type=", or an empty string when there
                        // is none, which selects VARCHAR. For example, "Id key type=BIGINT" gives
                        // BIGINT.
                        String type = items.getString(i).replaceFirst(".* type=(\\w+).*|.*", "$1");
                        // getField reads the java.sql.Types constant of that name, so an unknown
                        // type name throws and stops loading. Only the columns key makes
                        // ColumnInfo items; every other array key makes procedure parameters.
                        ResultItem item = key.equals("columns") ? new ColumnInfo(words[0], Types.class.getField(type.isEmpty() ? "VARCHAR" : type).getInt(null), i) : new ProcedureParameter();
                        item.setAttribute("name", words[0]);
                        // A bare word is a flag stored as "true". A key=value word keeps
                        // everything after the first '=', so default=a=b stores a=b under default.
                        for (int w = 1; w < words.length; w++) {
                            set(item, words[w].replaceFirst("=.*", ""), words[w].contains("=") ? words[w].replaceFirst("^[^=]*=", "") : "true");
                        }
                        if (item instanceof ColumnInfo) {
                            table.columns.add((ColumnInfo) item);
                        } else {
                            table.parameters.add((ProcedureParameter) item);
                        }
                    }
                    // A value that is not an array is a table attribute stored as its string form;
                    // for example, a parent value lands under other:parent.
                    if (items == null) {
                        set(table, key, String.valueOf(def.get(key)));
                    }
                }
                tables.put(name, table);
            }
        } catch (Exception e) {
            throw new IllegalStateException("tables.json cannot be read", e);
        }
        return tables;
    }

    private static void set(ResultItem item, String key, String value) {
        // Only the four reserved keys stay bare, so for example scale is stored as other:scale.
        item.setAttribute(key.matches("name|type|key|default") ? key : "other:" + key, value);
    }

    /** The portals of the service, read once. */
    public CatalogInfo[] getCatalogs() throws QueryException {
        if (catalogs == null) {
            // The base URL comes from ProjectsUrls, and the portal list is read from the portals
            // field of the reply.
            ApiRequest request = new ApiRequest(ApiClients.create(this, ProjectsUrls.getBaseUrl(this) + "restapi/portals/"), null);
            request.setPath("/json/portals");
            JSONArray portals = request.getItems(request.execute("get"));
            List<CatalogInfo> list = new ArrayList<CatalogInfo>();
            for (int i = 0; i < portals.length(); i++) {
                // optString gives an empty string for a missing name or id instead of throwing.
                list.add(new CatalogInfo(portals.getJSONObject(i).optString("name"), portals.getJSONObject(i).optString("id")));
            }
            catalogs = list.toArray(new CatalogInfo[0]);
        }
        return catalogs;
    }

    /** The schema rows of one catalog, or of all when catalogName is null. */
    public List<ResultItem> getSchemas(String catalogName) throws QueryException {
        // Not cached, so each call asks the service again.
        return new ProjectCatalogs().execute(new OperationContext(this, catalogName));
    }

    public TableInfo getProcedure(String catalog, String schema, String name) throws QueryException {
        // Procedures share the table map, so a procedure name resolves the same way as a table
        // name.
        return getTable(catalog, schema, name);
    }

    /**
     * The definition of a table or procedure, with other:PortalId from its catalog (the current
     * or first portal when none is named) and other:ProjectId from its schema's project, or else
     * the ProjectId property. A schema that its catalog does not list is an error.
     */
    public TableInfo getTable(String catalog, String schema, String name) throws QueryException {
        TableInfo definition = DEFINITIONS.get(name);
        if (definition == null) {
            throw new QueryException("42S02", "Table or procedure '" + name + "' does not exist.");
        }
        TableInfo table = definition.copy();
        // With no catalog given and no current catalog, the first portal is used; an unknown name
        // throws.
        CatalogInfo portal = CatalogLookup.find(new OperationContext(this, null), catalog != null ? catalog : this.catalog);
        table.setAttribute("other:PortalId", portal.getAttribute("other:PortalId"));
        // The ProjectId property is the default; a matching schema row with its own project id
        // replaces it below.
        table.setAttribute("other:ProjectId", getProperty("ProjectId"));
        // The parameter is reassigned, so the connection's current schema fills in when the call
        // names none.
        schema = schema != null ? schema : this.schema;
        if (schema != null) {
            boolean known = false;
            // Every row is scanned with no early exit, so when several rows share the name, the
            // last one carrying a project id wins.
            for (ResultItem row : getSchemas(portal.getName())) {
                boolean match = schema.equalsIgnoreCase(row.getAttribute("BaseSchemaName"));
                known |= match;
                if (match && row.getAttribute("other:ProjectId") != null) {
                    table.setAttribute("other:ProjectId", row.getAttribute("other:ProjectId"));
                }
            }
            if (!known) {
                throw new QueryException("42S02", "Schema '" + schema + "' does not exist.");
            }
        }
        return table;
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        try {
            // The SQL is rewritten by ForwardingListener, and its runtime errors become an
            // SQLException with SQLState 42000.
            return new ForwardingListener().transform(sql);
        } catch (EngineRuntimeException e) {
            throw new SQLException(e.getMessage(), "42000", e);
        }
    }

    public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
    public Statement createStatement(int type, int concurrency) throws SQLException { return createStatement(type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT); }
    /**
     * All createStatement overloads end here; the defaults are forward-only, read-only and close
     * at commit.
     */
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return new ZohoProjectsStatement(this, type, concurrency, holdability); }

    private ResultSet rows(String[] names, List<Object[]> rows) throws SQLException {
        // Backs every metadata result with an in-memory buffer of the given column names and rows.
        return new BaseResultSet(QueryBuffer.of(names, rows), this);
    }

    /** Answers the catalog and schema calls and the few a JDBC tool makes on connect; every other call gets an empty or false answer. */
    @Override
    public DatabaseMetaData getMetaData() {
        // A proxy lets the connection answer the large DatabaseMetaData interface by method name
        // alone.
        return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
            List<Object[]> rows = new ArrayList<Object[]>();
            switch (method.getName()) {
                case "getCatalogs":
                    for (CatalogInfo c : getCatalogs()) {
                        rows.add(new Object[] {c.getName()});
                    }
                    return rows(new String[] {"TABLE_CAT"}, rows);
                case "getSchemas":
                    // getSchemas() with no arguments lists all catalogs. The overload with
                    // arguments passes its first one, the catalog, and ignores the schema pattern.
                    for (ResultItem row : getSchemas(args == null ? null : (String) args[0])) {
                        rows.add(new Object[] {row.getAttribute("BaseSchemaName"), row.getAttribute("BaseCatalogName")});
                    }
                    return rows(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, rows);
                case "getConnection":
                    return this;
                case "getURL":
                    return url;
                case "getIdentifierQuoteString":
                    return "\"";
                default:
                    Class<?> type = method.getReturnType();
                    // The fallback goes by return type: an empty result set, an empty string,
                    // false, or zero, and null for any other type. For example,
                    // supportsBatchUpdates gives false.
                    return type == ResultSet.class ? rows(new String[0], rows) : type == String.class ? ""
                            : type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
            }
        });
    }

    /**
     * The current catalog and schema are plain fields that getTable falls back to when a statement
     * names none.
     */
    public String getCatalog() { return catalog; }
    public void setCatalog(String catalog) { this.catalog = catalog; }
    public String getSchema() { return schema; }
    public void setSchema(String schema) { this.schema = schema; }
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
    public boolean isValid(int timeout) { return !closed; }

    // The service has no transactions: each statement is sent as it runs.
    public boolean getAutoCommit() { return true; }
    public void setAutoCommit(boolean autoCommit) { }
    public void commit() { }
    public void rollback() { }
    public void rollback(Savepoint savepoint) { }
    public int getTransactionIsolation() { return TRANSACTION_NONE; }
    public void setTransactionIsolation(int level) { }
    public boolean isReadOnly() { return false; }
    public void setReadOnly(boolean readOnly) { }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public int getHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public void setHoldability(int holdability) { }
    public Map<String, Class<?>> getTypeMap() { return new TreeMap<String, Class<?>>(); }
    public void setTypeMap(Map<String, Class<?>> map) { }
    public Properties getClientInfo() { return new Properties(); }
    public String getClientInfo(String name) { return null; }
    public void setClientInfo(Properties properties) { }
    public void setClientInfo(String name, String value) { }
    public int getNetworkTimeout() { return 0; }
    public void setNetworkTimeout(Executor executor, int milliseconds) { }
    /**
     * abort only marks the connection closed; the executor is not used.
     */
    public void abort(Executor executor) { close(); }
    public <T> T unwrap(Class<T> type) throws SQLException { return unsupported(); }
    public boolean isWrapperFor(Class<?> type) { return false; }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return unsupported(); }
    public PreparedStatement prepareStatement(String sql, int autoKeys) throws SQLException { return unsupported(); }
    public PreparedStatement prepareStatement(String sql, int[] columns) throws SQLException { return unsupported(); }
    public PreparedStatement prepareStatement(String sql, String[] columns) throws SQLException { return unsupported(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return unsupported(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return unsupported(); }
    public CallableStatement prepareCall(String sql) throws SQLException { return unsupported(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return unsupported(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return unsupported(); }
    public Savepoint setSavepoint() throws SQLException { return unsupported(); }
    public Savepoint setSavepoint(String name) throws SQLException { return unsupported(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { unsupported(); }
    public Clob createClob() throws SQLException { return unsupported(); }
    public Blob createBlob() throws SQLException { return unsupported(); }
    public NClob createNClob() throws SQLException { return unsupported(); }
    public SQLXML createSQLXML() throws SQLException { return unsupported(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return unsupported(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return unsupported(); }

    /**
     * Generic so that every unsupported method can write return unsupported(); it always throws
     * SQLFeatureNotSupportedException.
     */
    static <T> T unsupported() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
