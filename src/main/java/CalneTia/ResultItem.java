/*
 * Case-insensitive string attribute bag; getProperty reads the same map as getAttribute, and
 * getAttributes returns the live map, so changes through it show up in the item.
 */
package CalneTia;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named string attributes, read case-insensitively.
 */
public class ResultItem {
    private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getProperty(String name) {
        return getAttribute(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** Removes the attributes whose names match the pattern, in which '*' stands for any text. */
    public void removeAttributes(String pattern) {
        // Each '*' becomes '.*', other characters keep their regex meaning, and the whole name
        // must match; e.g. "rss:*" removes "rss:title".
        attributes.keySet().removeIf(name -> name.matches(pattern.replace("*", ".*")));
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void copyAttributes(ResultItem other) {
        attributes.putAll(other.attributes);
    }
}
