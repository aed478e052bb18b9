/*
 * Small static string helpers that treat null the same as empty wherever they test for content, so
 * callers need no null checks of their own. Splitting goes through a quoted pattern, so any
 * separator character is taken literally.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers shared by the driver. Missing values count as empty.
 */
public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        // Unlike isNullOrEmpty, whitespace-only text counts here, so "  " is blank but not empty.
        return s == null || s.trim().isEmpty();
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isNullOrEmpty(s) ? defaultValue : s;
    }

    public static String firstNonEmpty(String first, String second) {
        // The second value is returned whenever the first is null or empty, even if the second is
        // empty as well.
        return defaultIfEmpty(first, second);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; null and any string are not.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean endsWith(String s, String suffix, boolean caseSensitive) {
        // ignoreCase is the negation of caseSensitive. A suffix longer than s gives a negative
        // offset, which regionMatches answers with false. For example, ("Tasks.CSV", ".csv",
        // false) gives true.
        return s != null && s.regionMatches(!caseSensitive, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** "true" is true (the flags of tables.json); an empty value gives the default. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        // Any other text, such as "yes" or "1", gives false; "TRUE" gives true.
        return isNullOrEmpty(s) ? defaultValue : s.equalsIgnoreCase("true");
    }

    public static String valueOf(long value) {
        return String.valueOf(value);
    }

    /** Lowercased and trimmed, as column and operation names are compared. */
    public static String normalize(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** Turns a display name into an identifier: each run of other characters than letters, digits and '_' becomes '_'. */
    public static String normalizeName(String s) {
        // "Alpha One" becomes "Alpha_One", and " a--b c " is trimmed and then becomes "a_b_c".
        return s == null ? null : s.trim().replaceAll("[^\\p{L}\\p{N}_]+", "_");
    }

    /** Replaces {0}, {1}... with the arguments; quotes are kept as they are. A null pattern gives "". */
    public static String format(String pattern, String[] args) {
        if (pattern == null) {
            return "";
        }
        for (int i = 0; i < args.length; i++) {
            // Placeholders are replaced in index order, so a {1} carried in by args[0] is itself
            // replaced on the next pass.
            pattern = pattern.replace("{" + i + "}", args[i]);
        }
        return pattern;
    }

    public static String join(String separator, List<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // A separator is added only once the output is non-empty, so leading values that print
            // as empty add nothing: ["", "a", "b"] joined with "," gives "a,b".
            sb.append(sb.length() == 0 ? "" : separator).append(value);
        }
        return sb.toString();
    }

    public static String[] split(String s, char separator) {
        return split(s, false, separator);
    }

    /** Splits on the separator, dropping empty parts; null gives an empty array. */
    public static String[] split(String s, boolean trim, char separator) {
        List<String> parts = new ArrayList<String>();
        if (s != null) {
            // The quoted pattern makes characters such as '.' or '|' literal; "a;;b;" split on ';'
            // gives [a, b].
            for (String part : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
                part = trim ? part.trim() : part;
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String[] tokenize(String s, String separator) {
        // Only the first character of separator is used, and parts are always trimmed: " a , b "
        // with "," gives [a, b].
        return split(s, true, separator.charAt(0));
    }
}
