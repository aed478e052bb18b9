package stubs;

// Stand-in for the project-management REST service (tests, README runs): java stubs/ProjectsServer.java <port>

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

public class ProjectsServer {
    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>(); // METHOD path?query (decoded)
    private final Map<String, Map<String, String>> store = new LinkedHashMap<>();
    private final HttpServer server;
    private static boolean echo;
    private long nextId = 1000;
    private String s; // read() state (one request at a time)
    private int i;

    private ProjectsServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static ProjectsServer start(int port) { return new ProjectsServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) {
        echo = true;
        System.out.println("listening on port " + start(Integer.parseInt(args[0])).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
        String line = m + " " + path + (q == null ? "" : "?" + dec(q));
        log.add(line);
        if (echo) System.out.println(line);
        int code = 400;
        Object out;
        try {
            var p = parse(q);
            var item = store.get(path = path.replaceAll("/+$", ""));
            String name = path.replaceAll(item == null ? ".*/(.*)" : ".*/(.*)/.*", "$1");
            if (m.equals("POST") && item == null && path.matches(".*/\\d+")) m = "DELETE"; // an unknown id: not found
            if (m.equals("POST") && item == null)
                store.put(path + "/" + p.computeIfAbsent("id", k -> "" + nextId++), item = new LinkedHashMap<>());
            if (m.equals("POST")) item.putAll(p);
            out = !m.equals("DELETE") ? Map.of(name, item != null ? List.of(item) : select(path, p))
                    : store.remove(path) == null ? "not found: " + path : Map.of("response", "deleted");
            code = out instanceof String ? 404 : 200;
        } catch (RuntimeException e) {
            out = e.getMessage();
        }
        if (code > 200) out = Map.of("error", Map.of("message", "" + out));
        byte[] b = json(out).getBytes(UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private List<Map<String, String>> select(String path, Map<String, String> p) {
        var all = store.keySet().stream().filter(k -> k.replaceAll("/[^/]*$", "").equals(path)).map(store::get).toList();
        var f = new ArrayList<Map<?, ?>>(List.of((Map<?, ?>) read(p.getOrDefault("custom_fields", "{}"))));
        if (((Map<?, ?>) read(p.getOrDefault("json_string", "{}"))).get("filter") instanceof Map<?, ?> m) f.add(m);
        p.forEach((k, v) -> {
            if (!k.matches("index|range|sort_.*|json_string|custom_fields") && all.stream().anyMatch(it -> it.containsKey(k)))
                f.add(Map.of(k, v.startsWith("[") ? read(v) : Arrays.asList(v.split(",", -1))));
        });
        String col = p.get("sort_column");
        int sign = "descending".equals(p.get("sort_order")) ? -1 : 1;
        return all.stream()
                .filter(it -> f.stream().allMatch(m -> m.keySet().stream()
                        .allMatch(k -> (m.get(k) instanceof List<?> l ? l : Arrays.asList(m.get(k))).contains(it.get(k)))))
                .sorted((a, b) -> sign * a.getOrDefault(col, "").compareTo(b.getOrDefault(col, "")))
                .skip(Long.parseLong(p.getOrDefault("index", "1")) - 1)
                .limit(Long.parseLong(p.getOrDefault("range", "" + all.size()))).toList();
    }

    private static String dec(String x) { return URLDecoder.decode(x, UTF_8); }

    private static Map<String, String> parse(String q) {
        var m = new LinkedHashMap<String, String>();
        if (q != null) for (String kv : q.split("&"))
            if (!kv.isEmpty()) m.put(dec(kv.replaceFirst("=.*", "")), dec(kv.replaceFirst("[^=]*=?", "")));
        return m;
    }

    private static String json(Object v) {
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(joining(",", "{", "}"));
        if (v instanceof List<?> l) return l.stream().map(ProjectsServer::json).collect(joining(",", "[", "]"));
        return v.toString().chars().mapToObj(c -> c < 32 || c == '"' || c == '\\' ? String.format("\\u%04x", c) : "" + (char) c)
                .collect(joining("", "\"", "\""));
    }

    // Tiny JSON reader over s from i; scalars (null too) come back as their text.
    private Object read(String json) {
        s = json;
        i = 0;
        try {
            Object v = value();
            if (s.substring(i).isBlank()) return v;
        } catch (RuntimeException e) {
        }
        throw new IllegalArgumentException("malformed JSON: " + json);
    }

    private char peek() { while (s.charAt(i) <= ' ') i++; return s.charAt(i); }

    private char next() { peek(); return s.charAt(i++); }

    private Object value() {
        char c = next(), end = c == '{' ? '}' : ']';
        if (c == '{' || c == '[') {
            var m = new LinkedHashMap<String, Object>();
            var l = new ArrayList<>();
            for (char d = peek() == end ? next() : ','; d != end; d = next())
                if (d == ',' && c == '[') l.add(value());
                else if (d == ',' && value() instanceof String k && next() == ':') m.put(k, value());
                else throw new RuntimeException();
            return c == '{' ? m : l;
        }
        if (c == '"') {
            var b = new StringBuilder();
            while ((c = s.charAt(i++)) != '"')
                b.append(c != '\\' ? c : (c = s.charAt(i++)) == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16)
                        : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c)));
            return b.toString();
        }
        String t = s.substring(--i).split("[\\s,:}\\]]", 2)[0];
        if (!t.matches("true|false|null|-?\\d[\\d.eE+-]*")) throw new RuntimeException();
        i += t.length();
        return t;
    }
}
