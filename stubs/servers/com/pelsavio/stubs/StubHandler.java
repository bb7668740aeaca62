// Stand-in support: the common part of every stand-in server handler (StubServers). It records each
// request it is sent (method, path, query, content type, body) in a small in-memory log the tests read,
// and hands the parsed request to the backend's serve method.
package com.pelsavio.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request is handled in a fixed order: the bound prefix and any leading slashes are stripped
 * from the raw path, the path is decoded, the whole body is read, the entry is logged, and only
 * then is serve called. A RuntimeException thrown from serve is answered as a 500 JSON error, and
 * the exchange is closed in finally whatever happens. Subclasses answer only through the send
 * helpers.
 */
public abstract class StubHandler implements HttpHandler {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The path prefix the handler is bound to, e.g. "/omega/". */
    public final String prefix;
    /** One map per request: method, path, query, contentType, body. JDK types only, so any class loader can read it. */
    final List<Map<String, String>> log = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    protected StubHandler(String prefix) {
        this.prefix = prefix;
    }

    /** One request as the handler sees it. */
    protected static final class Request {
        public final HttpExchange exchange;
        public final String method;
        /** The path after the prefix, without a leading "/". */
        public final String path;
        public final Map<String, String> query;
        public final byte[] bytes;
        public final String body;

        Request(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] bytes) {
            this.exchange = exchange;
            this.method = method;
            this.path = path;
            this.query = query;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The JSON object of the body; an empty object when the body is no JSON object. */
        public JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(body);
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() {
            return parseQuery(body);
        }

        /** scheme://host:port of this request, as the client addressed it. */
        public String origin() {
            String host = header("Host");
            if (host == null) {
                host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
            }
            return (exchange instanceof HttpsExchange ? "https://" : "http://") + host;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String path = rawPath.length() > prefix.length() ? rawPath.substring(prefix.length()) : "";
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            // The '+' is escaped to %2B first because URLDecoder turns '+' into a space. This way
            // a path "a+b" stays "a+b", while "%20" still decodes to a space.
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            byte[] bytes = readAll(exchange.getRequestBody());
            Request request = new Request(exchange, exchange.getRequestMethod(), path,
                    parseQuery(exchange.getRequestURI().getRawQuery()), bytes);
            Map<String, String> entry = new LinkedHashMap<String, String>();
            entry.put("method", request.method);
            entry.put("path", rawPath);
            entry.put("query", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
            String contentType = request.header("Content-Type");
            entry.put("contentType", contentType == null ? "" : contentType);
            entry.put("body", request.body);
            log.add(entry);
            try {
                serve(request);
            } catch (RuntimeException e) {
                send(exchange, 500, "application/json", error("server_error", String.valueOf(e)).toString());
            }
        } finally {
            exchange.close();
        }
    }

    protected abstract void serve(Request request) throws IOException;

    public List<Map<String, String>> requests() {
        synchronized (log) {
            return new ArrayList<Map<String, String>>(log);
        }
    }

    // ---- helpers ----

    protected static void sendJson(Request request, int status, JsonElement json) throws IOException {
        send(request.exchange, status, "application/json; charset=utf-8", json.toString());
    }

    protected static void sendText(Request request, int status, String contentType, String text) throws IOException {
        send(request.exchange, status, contentType, text);
    }

    protected static void sendEmpty(Request request, int status) throws IOException {
        request.exchange.sendResponseHeaders(status, -1);
    }

    protected static void redirect(Request request, String location) throws IOException {
        request.exchange.getResponseHeaders().set("Location", location);
        request.exchange.sendResponseHeaders(302, -1);
    }

    protected static void notFound(Request request) throws IOException {
        sendJson(request, 404, error("not_found", request.method + " " + request.exchange.getRequestURI().getPath()));
    }

    static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // In the JDK HttpServer a length of -1 means no response body, while 0 would start a
        // chunked body. An empty text is therefore sent as -1, and no output stream is opened for
        // it.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    protected static JsonObject error(String code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        json.addProperty("message", message);
        return json;
    }

    protected static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    protected static String str(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                key = URLDecoder.decode(key, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IOException | IllegalArgumentException e) {
                // kept as sent
            }
            // A repeated key keeps its values joined by commas.
            map.merge(key, value, (a, b) -> a + "," + b);
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
