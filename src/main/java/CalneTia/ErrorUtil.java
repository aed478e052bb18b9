/*
 * Yields Throwable.toString, the class name then ": message" if present, or "null" for null.
 */
package CalneTia;

/** Turns a caught exception into text for an error message: its type and message. */
public class ErrorUtil {
    public static String describe(Throwable ex) { return String.valueOf(ex); }
}
