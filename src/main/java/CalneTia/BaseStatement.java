/*
 * Implements java.sql.Statement by parsing the SQL and choosing one of three paths in execute. A
 * SELECT whose FROM is a VALUES derived table is answered from memory. A CALL runs the named
 * procedure through an ApiRequestAction, and the subclass's createProcedureResultSet wraps its
 * rows. Anything else is resolved to a table definition and submitted as a REST query that fills a
 * QueryBuffer. execute leaves either resultSet or updateCount set, which executeQuery,
 * executeUpdate, getResultSet and getUpdateCount read back. The overloads taking keys or column
 * lists ignore them, and batches, cancel and generated keys throw SQLFeatureNotSupportedException.
 */
package CalneTia;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs statements on a connection: a SELECT from a VALUES list in memory, a stored procedure
 * through its action, and every other statement as a REST query on its table.
 */
public abstract class BaseStatement implements Statement {
    private final CoreConnection connection;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    /**
     * The result of the latest execute. It is null when that execute gave an update count or
     * getMoreResults cleared it.
     */
    private ResultSet resultSet;
    /**
     * -1 is the JDBC value for "no update count".
     */
    private int updateCount = -1;
    private boolean closed;

    /** kind: the kind of statement the JDBC face creates; every kind runs the same way here. */
    protected BaseStatement(CoreConnection connection, int kind, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
    }

    /** The result set of a stored procedure's emitted rows, which the JDBC face makes. */
    protected abstract ResultSet createProcedureResultSet(RowCursor rows) throws SQLException;

    @Override
    public boolean execute(String sql) throws SQLException {
        SqlStatement statement = SqlStatement.parse(sql);
        // The parsed statement carries the connection so that the query and action steps can reach
        // it.
        statement.connection = connection;
        // Earlier results are cleared first, so an execute that throws leaves neither the old
        // result set nor the old count.
        resultSet = null;
        updateCount = -1;
        // The VALUES check comes first, so such a SELECT never looks up a table or calls the
        // service.
        if (statement.from != null && ValuesTableCursor.isValuesDerived(statement.from)) {
            resultSet = new BaseResultSet(ValuesTableCursor.create((SqlValuesTable) statement.from), connection);
        } else if (statement.call != null) {
            resultSet = createProcedureResultSet(runProcedure(statement));
        } else {
            // getTable fills in the connection's current catalog and schema when the SQL omits
            // them. An unknown table or schema throws here, before any query is sent.
            statement.table = connection.getTable(statement.catalog, statement.schema, statement.tableName);
            QueryBuffer buffer = new QueryBuffer();
            ProjectRestQuery query = new ProjectRestQuery(connection, statement, buffer);
            query.submit();
            // Only a SELECT reads the buffer; every other statement type reports the count the
            // query gives.
            if (statement.type == QueryType.SELECT) {
                resultSet = new BaseResultSet(buffer, connection);
            } else {
                updateCount = query.getUpdateCount();
            }
        }
        return resultSet != null;
    }

    /**
     * Runs the procedure with its definition's attributes (without their "other:" prefix), its
     * PortalId and ProjectId, and the values the call gives, in that order of precedence from last to first.
     */
    private RowCursor runProcedure(SqlStatement statement) throws SQLException {
        // The procedure is looked up with no catalog or schema, so the connection's current ones
        // apply.
        TableInfo procedure = connection.getProcedure(null, null, statement.tableName);
        // Case-insensitive keys let a call value named projectid replace a definition attribute
        // named ProjectId.
        Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // For example, a definition attribute other:PortalId is stored as PortalId, which a call
        // value of the same name then overwrites.
        procedure.getAttributes().forEach((key, value) -> values.put(key.replaceFirst("^other:", ""), value));
        values.putAll(statement.call.getValues());
        Instruction instruction = new Instruction(values);
        new ApiRequestAction().execute(connection, statement.call, new ExecutionPipeline(instruction));
        // Column names are taken from each row in turn, so the last row's attribute names label
        // the columns; with no rows there are no columns. Each row's values follow the order of
        // its own attribute map.
        String[] names = new String[0];
        List<Object[]> rows = new ArrayList<Object[]>();
        for (ResultItem row : instruction.getRows()) {
            names = row.getAttributes().keySet().toArray(names);
            rows.add(row.getAttributes().values().toArray());
        }
        return QueryBuffer.of(names, rows);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // A statement that gave only an update count is rejected with SQLState 07000.
        if (!execute(sql)) {
            throw new QueryException("07000", "The statement gives no result set.");
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        // A SELECT or a call leaves updateCount at -1, which is reported as 0.
        return Math.max(updateCount, 0);
    }

    public ResultSet getResultSet() { return resultSet; }
    public int getUpdateCount() { return updateCount; }

    @Override
    public boolean getMoreResults() {
        // A statement here has at most one result, so there is never a next one.
        resultSet = null;
        updateCount = -1;
        return false;
    }

    public Connection getConnection() { return connection; }

    protected CoreConnection getCoreConnection() {
        return connection;
    }

    public int getResultSetType() { return resultSetType; }
    public int getResultSetConcurrency() { return resultSetConcurrency; }
    public int getResultSetHoldability() { return resultSetHoldability; }
    /**
     * close only sets the flag; a result set already handed out stays usable as it is.
     */
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
    public boolean execute(String sql, int autoKeys) throws SQLException { return execute(sql); }
    public boolean execute(String sql, int[] columns) throws SQLException { return execute(sql); }
    public boolean execute(String sql, String[] columns) throws SQLException { return execute(sql); }
    public int executeUpdate(String sql, int autoKeys) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, int[] columns) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, String[] columns) throws SQLException { return executeUpdate(sql); }
    public boolean getMoreResults(int current) { return getMoreResults(); }
    public ResultSet getGeneratedKeys() throws SQLException { return CoreConnection.unsupported(); }
    public void addBatch(String sql) throws SQLException { CoreConnection.unsupported(); }
    public void clearBatch() throws SQLException { CoreConnection.unsupported(); }
    public int[] executeBatch() throws SQLException { return CoreConnection.unsupported(); }
    public void cancel() throws SQLException { CoreConnection.unsupported(); }
    public int getMaxFieldSize() { return 0; }
    public void setMaxFieldSize(int max) { }
    public int getMaxRows() { return 0; }
    public void setMaxRows(int max) { }
    public void setEscapeProcessing(boolean enable) { }
    public int getQueryTimeout() { return 0; }
    public void setQueryTimeout(int seconds) { }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public void setCursorName(String name) { }
    public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
    public void setFetchDirection(int direction) { }
    public int getFetchSize() { return 0; }
    public void setFetchSize(int rows) { }
    public void setPoolable(boolean poolable) { }
    public boolean isPoolable() { return false; }
    public void closeOnCompletion() { }
    public boolean isCloseOnCompletion() { return false; }
    public <T> T unwrap(Class<T> type) throws SQLException { return CoreConnection.unsupported(); }
    public boolean isWrapperFor(Class<?> type) { return false; }
}
