/*
 * Turns an entity name or template into a URL path with {Key} placeholders. of builds the
 * template, and fill substitutes parameter values up to the first missing one. The getters read
 * the collection name and the item key back out of the template.
 */
package CalneTia;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The path an entity lives under. An entity name such as "Task" stands for
 * portal/{PortalId}/projects/{ProjectId}/tasks/{TaskId}/ ("Portal" and "Project" for their own
 * paths); a value with '/' is a literal template.
 */
public class ParentType {
    private static final Pattern KEY = Pattern.compile("\\{(\\w+)\\}");
    private String entityName;
    private String template;

    static ParentType of(String value) {
        ParentType type = new ParentType();
        if (value.contains("/")) {
            type.template = value;
            type.entityName = "";
        } else {
            type.entityName = value;
            String project = "portal/{PortalId}/projects/{ProjectId}/";
            // Other names become a child of a project: "Task" gives ".../tasks/{TaskId}/", with
            // the segment lower-cased but the key kept as written.
            type.template = value.equalsIgnoreCase("Portal") ? "portal/{PortalId}/"
                    : value.equalsIgnoreCase("Project") ? project
                    : project + value.toLowerCase() + "s/{" + value + "Id}/";
        }
        return type;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The last fixed segment, the name under which the service lists the entities. */
    public String getCollectionName() {
        // Removing each {Key} and its slash turns the task template into "portal/projects/tasks/",
        // and split drops the trailing empty piece, leaving "tasks".
        String[] segments = template.replaceAll("\\{\\w+\\}/?", "").split("/");
        return segments[segments.length - 1];
    }

    /** The key that ends the path (Id for .../tasks/{Id}/), or "" when a fixed segment ends it. */
    String getItemKey() {
        // If the template ends in "{Key}/" the greedy match captures the last key; otherwise ".*"
        // matches everything and the empty group gives "".
        return template.replaceFirst(".*\\{(\\w+)\\}/$|.*", "$1");
    }

    /**
     * Fills each {Key} from the parameters (names compared case-insensitively) and stops at the
     * first key without a value.
     */
    String fill(Hashtable params) {
        StringBuilder path = new StringBuilder();
        Matcher m = KEY.matcher(template);
        int end = 0;
        while (m.find()) {
            String value = null;
            for (Object entry : params.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (((String) e.getKey()).equalsIgnoreCase(m.group(1))) {
                    value = ((QueryParameter) e.getValue()).getValue();
                }
            }
            if (StringUtil.isNullOrEmpty(value)) {
                // With only PortalId=7 given, the task template fills to "portal/7/projects/".
                return path.append(template, end, m.start()).toString();
            }
            path.append(template, end, m.start()).append(value);
            end = m.end();
        }
        return path.append(template.substring(end)).toString();
    }
}
