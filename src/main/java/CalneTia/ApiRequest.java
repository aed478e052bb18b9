/*
 * Pairs a client with an operation context. execute fetches a response, getItems walks a path
 * below "/json" to pick items out of it, and handle turns each item into a ResultItem of string
 * attributes and passes it to the handler through the context. The one-argument constructor leaves
 * the client null, and the handler stays null until setHandler is called.
 */
package CalneTia;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request to the service and the items its response holds at a path, where "/json" is the
 * response itself. Each item may be handed to a handler.
 */
public class ApiRequest {
    private final ApiClients client;
    private final OperationContext context;
    private ProjectAware handler;
    private String path = "/json";

    public ApiRequest(OperationContext context) {
        this(null, context);
    }

    public ApiRequest(ApiClients client, OperationContext context) {
        this.client = client;
        this.context = context;
    }

    public void setHandler(ProjectAware handler) {
        this.handler = handler;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public JSONObject execute(String method) throws QueryException {
        return client.send(method);
    }

    /** The items at the path; a single object is a list of one, and nothing an empty list. */
    public JSONArray getItems(JSONObject response) {
        Object node = response;
        // The "/json" prefix is cut off and the rest is split on '/', so "/json/portals" selects
        // the portals field of the response. A step through anything that is not an object gives
        // null.
        for (String name : StringUtil.split(path.substring("/json".length()), '/')) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
        }
        // An array is returned as it is, a missing node as an empty array, and any other value
        // wrapped in a one-element array.
        return node instanceof JSONArray ? (JSONArray) node : node == null ? new JSONArray() : new JSONArray().put(node);
    }

    /** Hands each item of the response to the handler as the context's current item. */
    public void handle(JSONObject response) throws QueryException {
        JSONArray items = getItems(response);
        for (int i = 0; i < items.length(); i++) {
            // Each item must be a JSON object, or getJSONObject throws.
            JSONObject item = items.getJSONObject(i);
            ResultItem current = new ResultItem();
            for (String key : item.keySet()) {
                // Every value, nested objects and arrays included, is stored as its string form.
                current.setAttribute(key, String.valueOf(item.get(key)));
            }
            // The context's current item is replaced on each pass, so the handler sees only the
            // item of its own call.
            context.setCurrentItem(current);
            handler.configureCatalog(context);
        }
    }
}
