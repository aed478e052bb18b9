/*
 * Name helpers: case-insensitive comparison and removal of one outer pair of quotes.
 */
package CalneTia;

public class SqlNames {
    public static boolean matches(String name, String other) {
        return StringUtil.equalsIgnoreCase(name, other);
    }

    /** Drops the quotes or square brackets around a name; null stays null. */
    public static String unquote(String name) {
        // Only the outer pair is stripped, e.g. [a b] gives a b.
        return name == null ? null : name.replaceAll("^[\\[\"`](.*)[\\]\"`]$", "$1");
    }
}
