/*
 * Wraps driver failures as SQLException, carrying a short code such as "42000" in the SQLState
 * slot.
 */
package CalneTia;

import java.sql.SQLException;

/**
 * The driver's checked error; the code is reported as the SQL state.
 */
public class QueryException extends SQLException {
    public QueryException(String code, String message) {
        super(message, code);
    }

    /** The cause's message is appended, so the error still tells what failed underneath. */
    public QueryException(String code, String message, Throwable cause) {
        // cause must be non-null, since its message is read here.
        super(message + ": " + cause.getMessage(), code, cause);
    }
}
