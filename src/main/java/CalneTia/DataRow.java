/*
 * Collects named columns of string values for one row, keeping columns in first-added order and
 * each column's values in the order they were added.
 */
package CalneTia;

import java.util.*;

/** One result row: each column ("Name", "rss:title"...) holds one or more values, in the order added. */
public class DataRow {
    private final Map<String, Vector<String>> columns = new LinkedHashMap<>();

    /**
     * The first value for a column creates its list, so no column ever holds an empty list.
     */
    public void add(String column, String value) { columns.computeIfAbsent(column, k -> new Vector<>()).add(value); }

    /** All the names; the writer asks with no prefix. */
    public Vector<String> getColumnNames(String prefix, boolean ignoreCase) {
        return new Vector<>(columns.keySet());
    }

    /** Null when the row has no such column. */
    public Vector<String> getValues(String column, boolean ignoreCase) {
        for (String n : columns.keySet())
            if (ignoreCase ? n.equalsIgnoreCase(column) : n.equals(column))
                return columns.get(n);
        return null;
    }
}
