/*
 * Stand-in for the residency portal server (api2, content_api, the media host and the chat socket).
 * A small working replacement for runs and tests: the JDK's HTTP server, its state in memory, seeded
 * from stubs/portal/seed.json. Each area's URLs live in a *Routes class beside this one.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> query = new HashMap<>();
        public Headers headers;
        public byte[] body;
        /** The signed-in account (an element of seed "users"), or null on open routes. */
        public JsonObject user;

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }

        public String query(String name) {
            return query.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            return body.length == 0 ? new JsonObject() : JsonParser.parseString(text()).getAsJsonObject();
        }
    }

    public static class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body;

        public static Response json(JsonElement element) {
            Response r = new Response();
            r.body = element.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response bytes(String contentType, byte[] body) {
            Response r = new Response();
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        public static Response fail(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", message);
            Response r = json(o);
            r.status = status;
            return r;
        }
    }

    /** {"success":true} plus one member. */
    public static Response ok(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (key != null) {
            o.add(key, value);
        }
        return Response.json(o);
    }

    private static class Route {
        String method;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        boolean auth;
        Handler handler;
    }

    public static final Gson GSON = new Gson();

    /** The whole state, seeded from seed.json; routes read and change it under the server's lock. */
    public final JsonObject data;
    public final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    public final List<AutoCloseable> closeables = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    public int httpPort;
    public int socketPort;

    public PortalServer(JsonObject seed) {
        data = seed;
    }

    public static JsonObject readSeed() throws IOException {
        String file = System.getProperty("portal.seed", "stubs/portal/seed.json");
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * Adds a route. The pattern is a path such as "/api2/chats/{guid}/messages"; {name} matches one segment.
     */
    public void on(String method, String pattern, boolean auth, Handler handler) {
        Route route = new Route();
        route.method = method;
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            route.names.add(m.group(1));
            m.appendReplacement(regex, "([^/]+)");
        }
        m.appendTail(regex);
        route.pattern = Pattern.compile(regex.toString());
        route.auth = auth;
        route.handler = handler;
        routes.add(route);
    }

    /** Starts on the given ports (0 picks a free one) and registers every area's routes. */
    public static PortalServer start(int httpPort, int socketPort) throws Exception {
        PortalServer server = new PortalServer(readSeed());
        server.socketPort = socketPort;
        ShellRoutes.register(server);
        NewsRoutes.register(server);
        RotationRoutes.register(server);
        ContentRoutes.register(server);
        GlossaryCalculatorRoutes.register(server);
        ContactRoutes.register(server);
        MessagingRoutes.register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        server.httpPort = server.http.getAddress().getPort();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + httpPort + "/";
    }

    /** Points the app's URL getters (MessagingApi, NchContentApi) at this server. */
    public void pointAppHere() {
        System.setProperty("residency.base_url", url() + "api2/");
        System.setProperty("residency.content_url", url() + "content_api/");
        System.setProperty("residency.media_url", url());
        System.setProperty("residency.chat_url", "http://127.0.0.1:" + socketPort + "/");
    }

    public void stop() {
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        http.stop(0);
    }

    /** The account that the Authorization header's token belongs to, or null. */
    public JsonObject account(String token) {
        return token == null ? null : tokens.get(token);
    }

    public String issueToken(JsonObject account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath();
            request.headers = exchange.getRequestHeaders();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    request.query.put(decode(key), decode(value));
                }
            }
            request.body = exchange.getRequestBody().readAllBytes();
            response = dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.fail(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response dispatch(Request request) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                request.params.put(route.names.get(i), decode(m.group(i + 1)));
            }
            if (route.auth) {
                request.user = account(request.headers.getFirst("Authorization"));
                if (request.user == null) {
                    return Response.fail(401, "Invalid Authorization Token.");
                }
            }
            synchronized (this) {
                return route.handler.handle(request);
            }
        }
        return Response.fail(pathKnown ? 405 : 404, "No route for " + request.method + " " + request.path);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
