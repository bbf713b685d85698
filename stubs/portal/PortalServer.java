package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal server (https://portal.fleet.example), for the two API paths the app
 * posts to. It serves TLS with the key store named by javax.net.ssl.keyStore, refuses (419) a
 * request whose X-XSRF-TOKEN header is not its URL-decoded XSRF-TOKEN cookie, and prints each
 * request it took.
 * POST /api/v1/driver/commands: one result per commandId, rejected without a type or a tourId.
 * POST /api/v1/driver/events/{assignment}/points: 422 without an id and a kind; each id taken once.
 */
public final class PortalServer {
    private final HttpsServer server;
    private final Set<String> pointIds = ConcurrentHashMap.newKeySet();

    private PortalServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/v1/driver/", this::handle);
        server.start();
    }

    public static PortalServer start(int port) throws Exception {
        return new PortalServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("portal stand-in listening on 127.0.0.1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String[] parts = path.split("/");
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{}");
            } else if (!xsrfMatches(exchange)) {
                answer(exchange, 419, "{\"message\":\"CSRF token mismatch.\"}");
            } else if (path.equals("/api/v1/driver/commands")) {
                answer(exchange, 200, commands(new JSONObject(body)).toString());
            } else if (parts.length == 7 && path.startsWith("/api/v1/driver/events/") && parts[6].equals("points")) {
                JSONObject point = new JSONObject(body);
                if (point.optString("id").isEmpty() || point.optString("kind").isEmpty()) {
                    answer(exchange, 422, "{\"message\":\"id and kind are required.\"}");
                } else {
                    boolean taken = pointIds.add(point.getString("id"));
                    if (taken) System.out.println("portal: point " + parts[5] + " " + point.getString("kind") + " " + point.getString("id"));
                    answer(exchange, taken ? 201 : 200, new JSONObject().put("id", point.getString("id")).toString());
                }
            } else {
                answer(exchange, 404, "{}");
            }
        } catch (Exception e) {
            answer(exchange, 400, "{}");
        }
    }

    private static JSONObject commands(JSONObject batch) throws Exception {
        JSONArray commands = batch.getJSONArray("commands");
        JSONArray results = new JSONArray();
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            JSONObject payload = command.optJSONObject("payload");
            boolean takes = !command.optString("type").isEmpty() && payload != null && !payload.optString("tourId").isEmpty();
            String outcome = takes ? "accepted" : "rejected";
            System.out.println("portal: command " + batch.optString("deviceId") + " " + command.optString("type") + " " + command.optString("commandId") + " " + outcome);
            results.put(new JSONObject().put("commandId", command.optString("commandId")).put("outcome", outcome));
        }
        return new JSONObject().put("results", results);
    }

    private static boolean xsrfMatches(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null || cookies == null) return false;
        for (String part : cookies.split(";")) {
            String cookie = part.trim();
            if (cookie.startsWith("XSRF-TOKEN=")) {
                return header.equals(URLDecoder.decode(cookie.substring("XSRF-TOKEN=".length()), StandardCharsets.UTF_8));
            }
        }
        return false;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
