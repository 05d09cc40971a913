package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the SDK talks to (the IM server, the customer-service REST server, the
 * media server and the agent's desk), which can't be had here. An HTTP server on 127.0.0.1 with an
 * ephemeral port; it keeps its state in memory and computes every answer from it. The example and
 * the tests start it and hand {@link #url()} to the SDK's settings.
 *
 * Each area of the stand-in registers its routes with {@link #route}: a method and a path pattern
 * (a regular expression matched against the whole path, groups readable from the request). A
 * route's {@link ImService.Failure} becomes an error reply {"error", "code"} with its HTTP status.
 */
public class StandinServer {

    /** One handled request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;
        Matcher match;

        Request(String method, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** A group of the route's path pattern. */
        public String group(int i) {
            return match.group(i);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The body as a JSON object; an empty body gives an empty object. */
        public JSONObject json() throws Exception {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8",
                    String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(Object json) {
            return json(200, json);
        }

        /** The customer-service REST form: {"status": "OK", key: value}. */
        public static Reply ok(String key, Object value) throws Exception {
            return ok(new JSONObject().put("status", "OK").put(key, value));
        }

        /** An error reply whose JSON carries the text under "error". */
        public static Reply error(int status, String text) {
            return json(status, new JSONObject(Map.of("error", text)));
        }
    }

    private static class Entry {
        final String method;
        final Pattern path;
        final Route route;

        Entry(String method, Pattern path, Route route) {
            this.method = method;
            this.path = path;
            this.route = route;
        }
    }

    private final List<Entry> routes = new CopyOnWriteArrayList<>();
    /** The media server's conferences. */
    public final MediaService media = new MediaService(this);
    private HttpServer http;
    private ExecutorService executor;
    /** The IM server and the IM side of the customer-service system. */
    public final ImService im = new ImService(this);
    /** The customer-service REST server (after im, whose state it uses). */
    public final KefuRestService kefu = new KefuRestService(this);
    /** The video-session side of the customer-service REST server (after im and kefu). */
    public final VecRestService vec = new VecRestService(this);
    /** The agent's side of video calls (after im and media, whose state it uses). */
    public final AgentDesk desk = new AgentDesk(this);

    /** Registers a route; the first registered match wins. */
    public void route(String method, String pathRegex, Route route) {
        routes.add(new Entry(method, Pattern.compile(pathRegex), route));
    }

    public StandinServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** scheme://host:port, no trailing slash. */
    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            reply = handle(request);
        } catch (ImService.Failure f) {
            reply = Reply.json(f.status, new JSONObject(Map.of("error", f.getMessage(), "code", f.code)));
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply handle(Request request) throws Exception {
        boolean pathKnown = false;
        for (Entry entry : routes) {
            Matcher m = entry.path.matcher(request.path);
            if (m.matches()) {
                pathKnown = true;
                if (entry.method.equalsIgnoreCase(request.method)) {
                    request.match = m;
                    return entry.route.handle(request);
                }
            }
        }
        return Reply.error(pathKnown ? 405 : 404, request.method + " " + request.path);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
