/*
 * Parses SQL with JSqlParser and returns the statement's printed form, optionally caching results
 * by input text and reporting through an EngineCallback. On success the text goes to onMessage
 * when tracing; on a parse failure onError and onDetail fire before an EngineException with code 1
 * is thrown; onDone fires last on every path.
 */
package CalneTia;

import java.util.HashMap;
import java.util.Objects;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;

/** Turns SQL into the driver's native text: the statement as JSqlParser writes it back. */
public class Engine {
    public boolean initializing; // set while the owner applies its defaults
    private final EngineCallback callback;
    private boolean trace, strict;
    private int timeout;
    /**
     * Null while caching is off; enabling it again starts an empty map, dropping earlier entries.
     */
    private HashMap<String, String> cache;

    // data, the owner's context, is not used here.
    public Engine(EngineCallback callback, Object data) { this.callback = callback; }

    // Trace sends each text to onMessage too; validation refuses [bracketed] names, not standard SQL.
    public void setTraceEnabled(boolean on) { trace = on; }
    public void setValidationEnabled(boolean on) { strict = on; }
    public void setTimeout(int millis) { timeout = millis; } // 0: no limit
    public void setCachingEnabled(boolean on) { cache = on ? new HashMap<>() : null; }

    public String evaluate(String sql) {
        try {
            String out = cache == null ? null : cache.get(sql);
            // On a cache miss the parser runs; a timeout of 0 or less becomes Long.MAX_VALUE, so
            // parsing is not cut short.
            if (out == null) {
                // parse gives null for a text with no statement
                out = Objects.toString(CCJSqlParserUtil.parse(sql, p -> p.withSquareBracketQuotation(!strict)
                        .withTimeOut(timeout > 0 ? timeout : Long.MAX_VALUE)), "");
                // An empty result is cached as "", so repeating an empty text skips the parser.
                if (cache != null) cache.put(sql, out);
            }
            if (trace) callback.onMessage(out);
            return out;
        } catch (JSQLParserException e) {
            Throwable c = e; // the parser's ParseException comes wrapped
            while (c.getCause() != null && !(c instanceof ParseException)) c = c.getCause();
            // Only the first line of the message goes to onError and the exception; the full text
            // goes to onDetail as its vendor text.
            String text = c.getMessage() == null ? e.getMessage() : c.getMessage(), msg = text.lines().findFirst().get();
            callback.onError(1, msg);
            // The position (1-based, -1 unknown) is where the parser stopped.
            callback.onDetail(1, msg, c instanceof ParseException pe && pe.currentToken != null
                    ? pe.currentToken.next.absoluteBegin : -1, sql, "JSqlParser", text, "42000", 1);
            throw new EngineException(1, msg);
        } finally {
            callback.onDone();
        }
    }
}
