/*
 * Serves a catalog operation its connection and catalog name by exact, case-sensitive names, and
 * builds its result rows. setOutput writes to the current item, and pushOutput appends that item
 * and starts a fresh one.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;

/**
 * The input and parameter of a catalog operation, the item being worked on, and the output rows
 * pushed so far. Setting an output sets it on the current item; pushing adds that item to the
 * output and starts a new one.
 */
public class OperationContext {
    private final CoreConnection connection;
    private final String catalogName;
    private ResultItem current = new ResultItem();
    private final List<ResultItem> output = new ArrayList<ResultItem>();

    public OperationContext(CoreConnection connection, String catalogName) {
        this.connection = connection;
        this.catalogName = catalogName;
    }

    /** "connection" is the only input. */
    public Object getInput(String name) {
        return name.equals("connection") ? connection : null;
    }

    /** "CatalogName" is the only parameter. */
    public String getParameter(String name) {
        return name.equals("CatalogName") ? catalogName : null;
    }

    public ResultItem getCurrentItem() {
        return current;
    }

    /**
     * Replacing the current item drops the previous one unless it was already pushed.
     */
    public void setCurrentItem(ResultItem item) {
        current = item;
    }

    public void setOutput(String name, String value) {
        current.setAttribute(name, value);
    }

    /**
     * Pushing adds the item even if nothing was set; the new item keeps later setOutput calls off
     * the row just pushed.
     */
    public void pushOutput() {
        output.add(current);
        current = new ResultItem();
    }

    public List<ResultItem> getOutput() {
        return output;
    }
}
