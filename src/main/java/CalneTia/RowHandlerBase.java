/*
 * execute calls the subclass's initialize first, then returns the output list the request holds
 * afterwards.
 */
package CalneTia;

import java.util.List;

/**
 * Produces rows into an operation's output.
 */
public abstract class RowHandlerBase {
    public abstract void initialize(OperationContext request) throws QueryException;

    public List<ResultItem> execute(OperationContext request) throws QueryException {
        initialize(request);
        return request.getOutput();
    }
}
