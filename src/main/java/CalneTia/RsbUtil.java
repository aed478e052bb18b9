/*
 * Stateless static helpers; getParameter scans the query string again on every call.
 */
package CalneTia;

/** Column-name and query helpers for the result writers. */
public class RsbUtil {
    /** "rss:title" gives prefix "rss" and local name "title"; an empty name gives null. */
    public static QualifiedName parseColumnName(String name) {
        if (StringUtil.isNullOrEmpty(name))
            return null;
        int colon = name.indexOf(':');
        // Without a colon indexOf gives -1, so substring(0) keeps the whole name as local name:
        // "title" gives null and "title".
        return new QualifiedName(colon < 0 ? null : name.substring(0, colon), name.substring(colon + 1));
    }

    public static boolean hasParameter(String name, RequestContext.Uri uri) { return getParameter(name, uri) != null; }

    /** The parameter's value ("" when it has no '='), or null when the query lacks it. */
    static String getParameter(String name, RequestContext.Uri uri) {
        // The key is the text before the first '=', compared case-sensitively, and the first match
        // wins; e.g. query "a=1\tb" gives "1" for a and "" for b.
        for (String p : StringUtil.split(uri.query, '\t')) {
            int eq = p.indexOf('=');
            if (p.substring(0, eq < 0 ? p.length() : eq).equals(name))
                return eq < 0 ? "" : p.substring(eq + 1);
        }
        return null;
    }
}
