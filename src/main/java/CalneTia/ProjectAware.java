/*
 * Callback contract: an implementation turns the operation context's current project item into
 * output.
 */
package CalneTia;

/**
 * Takes each project item of a response, the context's current item, and turns it into output.
 */
public interface ProjectAware {
    void configureCatalog(OperationContext request) throws QueryException;
}
