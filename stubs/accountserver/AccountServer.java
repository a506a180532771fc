// Plain stand-in for the game's account server behind fv_config's URLs, which can't be had here. It
// listens on localhost (port 4000 unless told another), keeps its users, tokens, orders and activity
// reports in memory, and prints each request it served.
//   java -cp target/classes accountserver.AccountServer [port]
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountServer {
    public static final int DEFAULT_PORT = 4000;
    private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 3600;

    private final HttpServer server;
    /** UC user id to platform user id. */
    private final Map<String, String> ucUsers = new HashMap<>();
    /** Platform user id to UC user id. */
    private final Map<String, String> userBindings = new HashMap<>();
    /** Access token to platform user id. */
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> orders = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AccountServer accountServer = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        accountServer.start();
        System.out.println("account server listening on localhost:" + accountServer.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        synchronized (this) {
            body = answer(path, query);
        }
        System.out.println("[account server] " + exchange.getRequestMethod() + " " + path + " " + query + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> query) {
        String userId = tokens.get(query.get("access_token"));
        switch (path) {
            case "/api/auth/bind_token": {
                String sdk = query.get("sdk");
                String ucToken = query.get("uc_access_token");
                if (isEmpty(sdk) || isEmpty(ucToken)) {
                    return error("sdk and uc_access_token are required");
                }
                // The stand-in UC session id is "account.nonce": its account part names the UC user.
                String ucUserId = ucToken.contains(".") ? ucToken.substring(0, ucToken.indexOf('.')) : ucToken;
                String platformUserId = ucUsers.get(ucUserId);
                if (platformUserId == null) {
                    platformUserId = String.valueOf(100001 + ucUsers.size());
                    ucUsers.put(ucUserId, platformUserId);
                    userBindings.put(platformUserId, ucUserId);
                }
                return login(platformUserId, sdk);
            }
            case "/api/auth/update_token":
                if (userId == null || !userId.equals(query.get("user_id"))) {
                    return error("invalid access token");
                }
                tokens.remove(query.get("access_token"));
                return login(userId, isEmpty(query.get("sdk")) ? "uc" : query.get("sdk"));
            case "/api/sdkpay/add_channel_order": {
                if (userId == null) {
                    return error("invalid access token");
                }
                String orderId = "order-" + (orders.size() + 1);
                orders.add(orderId);
                return "{\"success\":true,\"order_id\":" + quote(orderId) + "}";
            }
            case "/api/stat/report_activity":
                if (userId == null) {
                    return error("invalid access token");
                }
                reports.add(query);
                return "{\"success\":true,\"counter\":" + quote(query.get("counter")) + "}";
            default:
                return error("unknown path " + path);
        }
    }

    private String login(String userId, String sdk) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
        return "{\"success\":true,\"user_id\":" + quote(userId)
                + ",\"nick_name\":" + quote("player" + userId)
                + ",\"user_email\":" + quote("player" + userId + "@localhost")
                + ",\"access_token\":" + quote(token)
                + ",\"expires_at\":" + expiresAt
                + ",\"is_guest\":false"
                + ",\"sdk\":" + quote(sdk)
                + ",\"bindings\":{\"uc\":{\"user_id\":" + quote(userBindings.get(userId)) + "}}}";
    }

    private static String error(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
