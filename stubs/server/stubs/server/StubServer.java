/*
 * Stand-in for the game's and the SDK's remote servers: one small HTTP server on 127.0.0.1. start() sets the
 * system property remote.host, which points the app's and the SDK's remote hosts at it. Each area answers
 * its requests in a <Area>Routes class, from what the request carries.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    /** Answers a request: a String (JSON or HTML), a byte[] (a file), or null to let the next route try. */
    public interface Route {
        Object answer(Call call) throws Exception;
    }

    public static final class Call {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers = new HashMap<>();

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        public String param(String key) {
            return params.get(key);
        }
    }

    private static final Map<String, List<Route>> ROUTES = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;

    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", StubServer::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            registerAll();
        }
        System.setProperty("remote.host", base);
        return base;
    }

    private static void registerAll() {
        LauncherRoutes.register();
        SupportRoutes.register();
        UpgradeRoutes.register();
        PayRoutes.register();
        UiRoutes.register();
        CoreRoutes.register();
        AccountRoutes.register();
    }

    public static void route(String name, Route route) {
        ROUTES.computeIfAbsent(name, k -> new ArrayList<>()).add(route);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        Call call = new Call(path, params);
        exchange.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.get(0)));
        Object answer = null;
        try {
            for (Route route : ROUTES.getOrDefault(path.substring(path.lastIndexOf('/') + 1), new ArrayList<>())) {
                if ((answer = route.answer(call)) != null)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("[server] " + path + " " + params + " -> " + (answer instanceof byte[] ? "file" : answer));
        byte[] body;
        String type;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "application/octet-stream";
        } else {
            String text = answer == null ? "" : answer.toString();
            body = text.getBytes(StandardCharsets.UTF_8);
            type = text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(answer == null ? 404 : 200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty() || query.startsWith("{"))
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
