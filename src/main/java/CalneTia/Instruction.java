/*
 * Gives a procedure its input values by case-insensitive name and gathers its rows. put sets
 * outputs on one shared item that is never cleared, and each emit adds a new row item filled from
 * it. Values therefore carry over into later rows unless put again, and emitting twice with no put
 * between gives two alike rows.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The values a procedure runs with (read case-insensitively), the outputs it puts, and the rows
 * it emits: each emit adds the outputs put so far as a row.
 */
public class Instruction {
    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final ResultItem outputs = new ResultItem();
    private final List<ResultItem> rows = new ArrayList<ResultItem>();

    public Instruction(Map<String, String> values) {
        this.values.putAll(values);
    }

    public String get(String name) {
        return values.get(name);
    }

    public void put(String name, String value) {
        outputs.setAttribute(name, value);
    }

    public void emit() {
        ResultItem row = new ResultItem();
        row.copyAttributes(outputs);
        rows.add(row);
    }

    public List<ResultItem> getRows() {
        return rows;
    }
}
