/*
 * Sends one "get" call through the client and hands whatever it returns straight to the request's
 * handle method; each run sends again.
 */
package CalneTia;

/**
 * Fetches a portal's projects and hands them to the request's handler.
 */
public class ProjectsFetcher {
    private final ApiClients client;
    private final ApiRequest request;

    public ProjectsFetcher(ApiClients client, ApiRequest request) {
        this.client = client;
        this.request = request;
    }

    public void run() throws QueryException {
        request.handle(client.send("get"));
    }
}
