/*
 * Builds a JSON tree one value at a time from slash paths. set splits a path into name and index
 * steps and creates the root as an object or array according to the first step. It then walks the
 * steps, creating missing containers typed by the following step, and puts the value at the last
 * step. toString prints the tree, indented by two spaces unless setFormatted(false).
 */
package CalneTia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds a JSON value from paths such as "/json/filter/group[0]" or "/json[0]/name", where
 * "/json" is the root. toString gives "" until something is put.
 */
public class JsonBuilder {
    private static final Pattern STEP = Pattern.compile("/([^/\\[]+)|\\[(\\d+)\\]");
    private Object root;
    private boolean formatted = true;

    public void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    public void put(String path, String value, JsonType type) {
        set(path, type == JsonType.NUMBER ? new BigDecimal(value) : value);
    }

    /** The value is JSON text; text that is not JSON is kept as a string. */
    public void putRaw(String path, String value) {
        set(path, new JSONTokener(value).nextValue());
    }

    public void clear() {
        root = null;
    }

    private void set(String path, Object value) {
        List<Object> steps = new ArrayList<Object>();
        // Only the length of "/json" is cut off, not compared; "/json/filter/group[0]" yields
        // steps "filter", "group", 0 and "/json[0]/name" yields 0, "name".
        Matcher m = STEP.matcher(path.substring("/json".length()));
        while (m.find()) {
            steps.add(m.group(1) != null ? m.group(1) : (Object) Integer.valueOf(m.group(2)));
        }
        if (root == null) {
            root = steps.get(0) instanceof Integer ? new JSONArray() : new JSONObject();
        }
        Object node = root;
        for (int i = 0; i < steps.size(); i++) {
            Object step = steps.get(i);
            // Intermediate steps reuse an existing child; the last step always receives the value,
            // replacing whatever was there.
            Object child = i == steps.size() - 1 ? value
                    : step instanceof Integer ? ((JSONArray) node).opt((Integer) step) : ((JSONObject) node).opt((String) step);
            if (child == null) {
                child = steps.get(i + 1) instanceof Integer ? new JSONArray() : new JSONObject();
            }
            // org.json pads an array with JSON nulls up to the index, so [2] on an empty array
            // leaves two null entries first.
            if (step instanceof Integer) {
                ((JSONArray) node).put((Integer) step, child);
            } else {
                ((JSONObject) node).put((String) step, child);
            }
            node = child;
        }
    }

    @Override
    public String toString() {
        if (root == null) {
            return "";
        }
        return root instanceof JSONObject ? ((JSONObject) root).toString(formatted ? 2 : 0) : ((JSONArray) root).toString(formatted ? 2 : 0);
    }
}
