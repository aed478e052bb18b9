/*
 * Mutable state handed to a ResultWriter: prepare reads the tab-separated parameters in
 * requestUri's query, and rows are written to output.
 */
package CalneTia;

import java.io.OutputStream;
import java.util.*;

/** A request a ResultWriter answers: what was asked, the output, feed properties, named objects. */
public class RequestContext {
    /** The query holds decoded name=value parameters separated by tabs. */
    public static class Uri {
        public String format, query;
    }

    public final Uri requestUri = new Uri();
    public OutputStream output;
    /** E.g. the response headers under "_httpheaders". */
    public final Map<String, MultiValueMap> objects = new HashMap<>();
    private final Properties feed = new Properties();

    public RequestContext(String format, String query, OutputStream output) {
        requestUri.format = format;
        requestUri.query = query;
        // Not final, so callers may replace the stream after construction.
        this.output = output;
    }

    public Properties getFeed() { return feed; }

    public MultiValueMap getObject(String name) { return objects.get(name); }
}
