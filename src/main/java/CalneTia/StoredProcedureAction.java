/*
 * Subclasses supply execute. The connection, the parsed call and the pipeline all come from the
 * caller, and failures surface as QueryException.
 */
package CalneTia;

/**
 * Runs one stored procedure call on a connection, emitting its result rows into the pipeline's instruction.
 */
public abstract class StoredProcedureAction {
    public abstract void execute(CoreConnection connection, ProcedureCall call, ExecutionPipeline pipeline) throws QueryException;
}
