/*
 * Reads a parameter's definition from ResultItem attributes: its name from "name", and whether it
 * is required from "other:required", with false passed as the fallback.
 */
package CalneTia;

/**
 * A stored procedure's parameter as defined in the tables file, with its "other:..." attributes.
 */
public class ProcedureParameter extends ResultItem {
    public String getName() {
        return getAttribute("name");
    }

    public boolean isRequired() {
        return StringUtil.toBoolean(getAttribute("other:required"), false);
    }
}
