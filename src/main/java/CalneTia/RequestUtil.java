/*
 * Request helpers: reading a procedure call's name and rendering parameters as a URL query string.
 */
package CalneTia;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class RequestUtil {
    public static String getProcedureName(ProcedureCall call) {
        return call.getName();
    }

    /** name=value pairs, URL-encoded and joined with '&', after a '?' when prefixed; "" when there are none. */
    public static String toQueryString(List<QueryParameter> params, boolean prefixed) {
        StringBuilder sb = new StringBuilder();
        for (QueryParameter p : params) {
            // The separator follows the builder's length: the first pair gets "?" or nothing,
            // later pairs "&". A null value encodes as empty, e.g. a=1 and b=null give "?a=1&b=".
            sb.append(sb.length() == 0 ? (prefixed ? "?" : "") : "&")
                    .append(URLEncoder.encode(p.name, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(StringUtil.defaultIfEmpty(p.value, ""), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
