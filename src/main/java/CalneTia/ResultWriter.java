/*
 * Shared column selection for writers: prepare must run before any alias or format lookup, since
 * it records the URI those read and fills includedColumns from columnnames.
 */
package CalneTia;

import java.util.*;

/**
 * Base of the row writers. The query's "columnnames" (a comma list, "*" for all) picks columns,
 * "alias:COLUMN" renames one unless "rawcolumnnames" is given, "format:COLUMN" is a Formatter
 * pattern for its value, e.g. "%.3s".
 */
public abstract class ResultWriter {
    /** Matched ignoring case; empty keeps every column. */
    protected final Map<String, String> includedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected boolean useDefinedColumns;
    protected boolean useRawColumnNames;
    private RequestContext.Uri uri;

    public void prepare(RequestContext request) throws QueryException {
        uri = request.requestUri;
        for (String name : StringUtil.split(RsbUtil.getParameter("columnnames", uri), true, ','))
            includedColumns.put(name, name);
        useRawColumnNames = RsbUtil.hasParameter("rawcolumnnames", uri);
    }

    public abstract void writeRow(RequestContext request, DataRow row) throws QueryException;

    /** The columns the request names, for a writer that sets useDefinedColumns. */
    protected Vector<String> getDefinedColumns() { return new Vector<>(includedColumns.keySet()); }

    /**
     * Null when the query has no alias for the column; the parameter name is matched exactly.
     */
    protected String getColumnAlias(String column) { return RsbUtil.getParameter("alias:" + column, uri); }

    protected String getColumnFormat(String column) { return RsbUtil.getParameter("format:" + column, uri); }

    /**
     * format must be non-null; e.g. "%5s" on "ab" gives "   ab".
     */
    protected String formatValue(String val, String format) { return String.format(format, val); }
}
