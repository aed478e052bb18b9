/*
 * Holds a stored procedure name and the parameter values of one EXEC, keeping the given map
 * itself, so later changes to it show through.
 */
package CalneTia;

import java.util.Map;

/**
 * An EXEC of a stored procedure: its name and the values given by parameter name.
 */
public class ProcedureCall {
    private final String name;
    private final Map<String, String> values;

    public ProcedureCall(String name, Map<String, String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
