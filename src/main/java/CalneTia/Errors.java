/*
 * Builds a QueryException whose message goes through MessageFormat only when arguments are given,
 * so an argument-free message keeps braces and apostrophes literal.
 */
package CalneTia;

import java.text.MessageFormat;

public class Errors {
    /** The message is formatted with the arguments when there are any. */
    public static QueryException create(String code, String message, Object[] args) {
        return new QueryException(code, args.length == 0 ? message : MessageFormat.format(message, args));
    }
}
