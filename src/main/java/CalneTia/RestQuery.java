/*
 * submit first walks the WHERE tree, offering each simple condition to the subclass and keeping
 * the refused ones on the walker, then offers the sorts, then turns INSERT and UPDATE values into
 * parameters. Each page starts from a clone of those parameters, sets paging, lets the subclass
 * build url, and sends the verb the statement type picks. Items are converted to column types,
 * filtered by the kept conditions, sorted here when needed, and projected into the shared
 * QueryBuffer.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one statement on a table of the REST service. Conditions, sorting and column values are
 * offered to the subclass, which builds the request URL; a SELECT then reads the response's
 * items page by page, and what the service could not do (refused conditions and sort columns)
 * is done on the rows here.
 */
public abstract class RestQuery implements ConditionVisitor {
    /**
     * Rows asked for per page; the 1-based start index advances by it (1, 101, 201...), and a
     * shorter page ends the loop.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Indexed by QueryType ordinal: SELECT get, INSERT and UPDATE post, DELETE delete; reordering
     * the enum changes the verbs.
     */
    private static final String[] METHODS = {"get", "post", "post", "delete"};
    protected final TableInfo table;
    protected final TableInfo tables;
    protected final SqlStatement columns;
    /**
     * Replaced by a clone of the collected parameters on every page, so changes made while
     * building one page do not carry into the next.
     */
    protected Hashtable params = new Hashtable();
    protected final Hashtable extraValues = new Hashtable();
    protected final QueryType operation;
    protected String url;
    private final QueryBuffer buffer;
    private final ConditionWalker walker = new ConditionWalker(this);
    /**
     * Stays 0 for SELECT; set to 1 once a non-SELECT request returns.
     */
    private int updateCount;

    protected RestQuery(SqlStatement sql, QueryBuffer buffer) {
        this.table = sql.table;
        this.tables = sql.table;
        this.columns = sql;
        this.operation = sql.type;
        this.buffer = buffer;
    }

    protected abstract void buildParameters() throws QueryException;

    public abstract boolean addCriteria(Operator operator, Operand nameValue, Operand pair, boolean throwError) throws QueryException;

    public abstract boolean addSortCriteria(SortSpec info);

    public abstract void formatField(QueryParameter field) throws QueryException;

    public void setPaging(int pageIndex, int pageSize) {
    }

    public boolean isPaginated() {
        return false;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    /** A condition on a column compared with literals is offered to addCriteria; any other, or a refused one, is kept for the rows. */
    @Override
    public void visit(Condition condition, ConditionWalker walker) throws QueryException {
        Operator operator = condition.getOperator();
        if (operator != null) {
            ColumnInfo column = tables.find(condition.getColumnName());
            List<Object> values = condition.getValues();
            Operand name = new Operand(column, wireName(column), null);
            // Only the first value becomes the operand's text, with the whole list passed
            // alongside; throwError is false, so a false return keeps the condition.
            if (addCriteria(operator, name, new Operand(null, (String) values.get(0), values), false)) {
                return;
            }
        }
        walker.keep(condition);
    }

    private static String wireName(ColumnInfo column) {
        // Prefers the column's other:internalName property, otherwise the lowercased name, e.g.
        // ProjectName becomes projectname; it is also the JSON key read in toRow.
        return StringUtil.firstNonEmpty(column.getProperty("other:internalName"), column.getName().toLowerCase());
    }

    public void submit() throws QueryException {
        // Must run before the request loop: the walker both feeds addCriteria and remembers the
        // conditions that matches applies later.
        walker.walk(columns.where);
        boolean sortHere = false;
        for (SortSpec sort : columns.sorts) {
            tables.find(sort.getColumnName());
            // One refused sort is enough to sort all rows here, and then by every ORDER BY column,
            // not only the refused one.
            sortHere |= !addSortCriteria(sort);
        }
        for (ColumnEntry entry : columns.getEntries()) {
            // Each INSERT or UPDATE value becomes a parameter tied to its column; a later entry
            // whose name matches an earlier one replaces it in params.
            QueryParameter field = new QueryParameter(entry.getName(), entry.getValue(), Operator.EQUAL, tables.find(entry.getName()));
            formatField(field);
            params.put(field.name, field);
        }
        // The table's other:parent property picks the entity type (Project when empty), whose
        // collection name ends the request path.
        String collection = ProjectsUrls.parseEntityType(table.getProperty("other:parent")).getCollectionName();
        Hashtable given = params;
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int index = 1; ; index += PAGE_SIZE) {
            params = (Hashtable) given.clone();
            setPaging(index, PAGE_SIZE);
            buildParameters();
            // url is read here, so buildParameters has to have set it for this page; a new client
            // is made per page.
            ApiRequest request = new ApiRequest(ApiClients.create(columns.connection, url), null);
            request.setPath("/json/" + collection);
            JSONObject response = request.execute(METHODS[operation.ordinal()]);
            if (operation != QueryType.SELECT) {
                // Non-SELECT statements send one request and report one affected row; nothing is
                // buffered.
                updateCount = 1;
                return;
            }
            JSONArray items = request.getItems(response);
            for (int i = 0; i < items.length(); i++) {
                Map<String, Object> row = toRow(items.getJSONObject(i));
                if (walker.matches(row)) {
                    rows.add(row);
                }
            }
            // Stops after one page unless the subclass reports pagination; then a page of 100
            // items asks for the next and a page of 99 ends.
            if (!isPaginated() || items.length() < PAGE_SIZE) {
                break;
            }
        }
        if (sortHere) {
            rows.sort(comparator());
        }
        List<ColumnInfo> selected = new ArrayList<ColumnInfo>();
        // Null selected means SELECT *, so every table column is used, in table order.
        for (String name : columns.selected == null ? new ArrayList<String>() : columns.selected) {
            selected.add(tables.find(name));
        }
        selected = columns.selected == null ? tables.getColumns() : selected;
        buffer.setColumns(selected.toArray(new ColumnInfo[0]));
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[selected.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(selected.get(i).getName());
            }
            buffer.addRow(values);
        }
    }

    /** The item's fields by column name, each converted to its column's type (null when it does not convert). */
    private Map<String, Object> toRow(JSONObject item) {
        Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        ValueConverter converter = new ValueConverter();
        for (ColumnInfo column : tables.getColumns()) {
            Object value = item.opt(wireName(column));
            try {
                // opt gives null for a missing field and JSON null is mapped to null, so both
                // convert as null.
                row.put(column.getName(), converter.convert(value == JSONObject.NULL ? null : value, column.getType(), column.getScale(), ""));
            } catch (Exception e) {
                // A value that fails conversion is stored as null and the query goes on.
                row.put(column.getName(), null);
            }
        }
        return row;
    }

    /** Orders by every ORDER BY column in turn; NULL comes first. */
    private Comparator<Map<String, Object>> comparator() {
        return (a, b) -> {
            for (SortSpec sort : columns.sorts) {
                Object x = a.get(sort.getColumnName());
                Object y = b.get(sort.getColumnName());
                // Nulls sort before any value: values null, 3, 1 order as null, 1, 3 ascending and
                // 3, 1, null descending, because DESC negates the whole result.
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Condition.compare(x, y);
                if (c != 0) {
                    return sort.getDirection().equals("DESC") ? -c : c;
                }
            }
            return 0;
        };
    }

    /**
     * The parameters as a query string, by name; when columns are given, only the parameters of
     * those names are sent, and skipEmpty leaves out the ones without a value.
     */
    protected String buildQueryString(Hashtable params, String[] columns, boolean skipEmpty, boolean prefixed) {
        List<QueryParameter> list = new ArrayList<QueryParameter>();
        for (Object value : params.values()) {
            QueryParameter p = (QueryParameter) value;
            if (!(skipEmpty && StringUtil.isNullOrEmpty(p.value)) && (columns.length == 0 || Arrays.asList(columns).contains(p.name))) {
                list.add(p);
            }
        }
        // Sorted by name so the output does not depend on Hashtable order; b=2 and a=1 render as
        // a=1&b=2.
        list.sort(Comparator.comparing(p -> p.name));
        return RequestUtil.toQueryString(list, prefixed);
    }
}
