/*
 * Makes one bodiless HTTP call per send on the connection's shared HttpClient and parses the reply
 * as a JSON object. create binds a connection and a URL. send upper-cases the method, so "get" and
 * "GET" make the same call.
 */
package CalneTia;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.json.JSONObject;

/**
 * Sends requests to one URL of the service over the connection's HTTP client.
 */
public class ApiClients {
    private final CoreConnection connection;
    private final String url;

    private ApiClients(CoreConnection connection, String url) {
        this.connection = connection;
        this.url = url;
    }

    public static ApiClients create(CoreConnection connection, String url) {
        return new ApiClients(connection, url);
    }

    /** The response's JSON object; an error status becomes a QueryException with the service's message. */
    public JSONObject send(String method) throws QueryException {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .method(method.toUpperCase(), HttpRequest.BodyPublishers.noBody()).build();
            HttpResponse<String> response = connection.getHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // A blank body is read as an empty object, so a reply without content still yields a
            // JSONObject. A body that is not a JSON object throws and becomes the 500 failure
            // below.
            JSONObject json = new JSONObject(StringUtil.defaultIfEmpty(response.body().trim(), "{}"));
            if (response.statusCode() >= 400) {
                JSONObject error = json.optJSONObject("error");
                // The HTTP status, for example 404, becomes the exception's code, and the message
                // is error.message when the body has it, else the raw body.
                throw new QueryException(String.valueOf(response.statusCode()), error != null ? error.optString("message") : response.body());
            }
            return json;
        } catch (QueryException e) {
            throw e;
        } catch (Exception e) {
            // Network, interrupt and parse failures all become code 500, with the upper-cased
            // method and the URL in the message.
            throw new QueryException("500", method.toUpperCase() + " " + url + " failed", e);
        }
    }
}
