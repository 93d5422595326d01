/*
 * Stand-in for the servers the app talks to, which can't be had here: one small HTTPS server on
 * loopback (the sign-in service, the sync server that replication pulls from, and the other
 * endpoints the app's settings name). Its certificate comes from the key store named by the
 * system property stubserver.keystore, which the start command and the tests also trust.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String SESSION_COOKIE = "SyncGatewaySession";
    static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    /** Session id to user name. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** What the configuration endpoint answers, from configuration.properties of the data folder. */
    public final Properties configuration = new Properties();

    private StubServer(File dataDir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        try (InputStream in = new FileInputStream(new File(dataDir, "configuration.properties"))) {
            configuration.load(in);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/pg/session/", this::session);
        server.createContext("/pg/data/", new SyncHandler(new File(dataDir, "sync"), id -> id != null && sessions.containsKey(id)));
        server.createContext("/service/configuration", this::configuration);
        server.createContext("/service/tiles/", new TileHandler(new File(dataDir, "tiles")));
        server.createContext("/oauth/token", this::passwordGrant);
        server.createContext("/service/token/present", this::tokenPresent);
        server.createContext("/service/token/refresh", this::tokenRefresh);
        loadQueueTarget(dataDir);
        server.createContext("/queue/", this::queueTarget);
        server.createContext("/service/logs/v1/", this::logUpload);
        server.start();
    }

    public static StubServer start(File dataDir) throws Exception {
        return new StubServer(dataDir);
    }

    /** The value for the app's setting server_hostname. */
    public String authority() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sign-in: create (form, then cookie and redirect to the grant URL), active, logout. */
    private void session(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String session = cookie(exchange, SESSION_COOKIE);
        String user = session == null ? null : sessions.get(session);
        if (path.endsWith("/create")) {
            String name = query(exchange).get("username");
            if (name == null || name.isEmpty()) {
                send(exchange, 200, "text/html", "<html><body><form method=\"get\">"
                        + "<input name=\"username\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>");
                return;
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, name);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
            exchange.getResponseHeaders().add("Location", "gepredixgo://authorization_grant");
            send(exchange, 302, "text/plain", "");
        } else if (path.endsWith("/active")) {
            if (user == null) {
                send(exchange, 401, "application/json", "{\"ok\":false}");
            } else {
                send(exchange, 200, "application/json", "{\"ok\":true,\"name\":\"" + user + "\"}");
            }
        } else if (path.endsWith("/logout")) {
            if (session != null) {
                sessions.remove(session);
            }
            send(exchange, 200, "application/json", "{\"ok\":true}");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    /** The configuration endpoint: the value of ?key as JSON, 404 for a key it doesn't hold. */
    private void configuration(HttpExchange exchange) throws IOException {
        String value = configuration.getProperty(String.valueOf(query(exchange).get("key")));
        if (value == null) {
            send(exchange, 404, "text/plain", "");
        } else {
            send(exchange, 200, "application/json", value);
        }
    }

    /** Token to user name, for the tokens the password grant and the refresh gave out. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** The password grant (form body): a new token for a user with a password, as cookies and JSON. */
    private void passwordGrant(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.get("username");
        if (!"POST".equals(exchange.getRequestMethod()) || !"password".equals(form.get("grant_type"))) {
            send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
        } else if (isBlank(form.get("client_id")) || isBlank(form.get("client_secret"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
        } else if (isBlank(user) || isBlank(form.get("password"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}");
        } else {
            String token = grant(exchange, user);
            send(exchange, 200, "application/json", "{\"access_token\":\"" + token
                    + "\",\"token_type\":\"bearer\",\"expires_in\":" + TOKEN_SECONDS + "}");
        }
    }

    /** Whether the request carries a token this server gave out (cookie or bearer header). */
    private void tokenPresent(HttpExchange exchange) throws IOException {
        send(exchange, 200, "application/json", "{\"tokenIsPresent\":" + (token(exchange) != null) + "}");
    }

    /** Swaps a known token for a new one: 307 to ?uri with the new cookies; 401 without a token. */
    private void tokenRefresh(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        if (token == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        grant(exchange, tokens.remove(token));
        String uri = query(exchange).get("uri");
        exchange.getResponseHeaders().add("Location", isBlank(uri) ? "/" : uri);
        send(exchange, 307, "text/plain", "");
    }

    static final long TOKEN_SECONDS = 3600;

    /** Records a new token for the user and sets it and its expiry (epoch ms) as cookies. */
    private String grant(HttpExchange exchange, String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "access_token=" + token + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "oauth-expiry="
                + (System.currentTimeMillis() + TOKEN_SECONDS * 1000) + "; Path=/");
        return token;
    }

    private String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : cookie(exchange, "access_token");
        return token != null && tokens.containsKey(token) ? token : null;
    }

    /** A form-encoded body as a map. */
    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String part : body.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Each request the rest queue target received, in order: method, path, query, body, authorization, time. */
    public final List<Map<String, String>> queueRequests = new CopyOnWriteArrayList<>();
    /** The status the target answers for a path, from queue.properties of the data folder. */
    private final Properties queueStatus = new Properties();
    /** Each log upload received (PUT /service/logs/v1/<user>/<device>), in order, as the target records them. */
    public final List<Map<String, String>> logUploads = new CopyOnWriteArrayList<>();

    private void loadQueueTarget(File dataDir) throws IOException {
        try (InputStream in = new FileInputStream(new File(dataDir, "queue.properties"))) {
            queueStatus.load(in);
        }
    }

    /** The rest queue target: records the request, answers the status its data names (a 307 points at the token refresh) or 200 with the body. */
    private void queueTarget(HttpExchange exchange) throws IOException {
        Map<String, String> request = record(exchange);
        queueRequests.add(request);
        int status = Integer.parseInt(queueStatus.getProperty(request.get("path"), "200"));
        String body = request.get("body");
        if (status == 307) {
            exchange.getResponseHeaders().add("Location", "https://" + authority() + "/service/token/refresh?uri=" + request.get("path"));
        }
        send(exchange, status, "application/json", status == 200 && !body.isEmpty() ? body : "");
    }

    /** The log upload endpoint: keeps each PUT to <user>/<device>. */
    private void logUpload(HttpExchange exchange) throws IOException {
        Map<String, String> request = record(exchange);
        if (!request.get("method").equals("PUT")) {
            send(exchange, 405, "text/plain", "");
        } else if (!request.get("path").matches("/service/logs/v1/[^/]+/[^/]+")) {
            send(exchange, 404, "text/plain", "");
        } else {
            logUploads.add(request);
            send(exchange, 200, "application/json", "");
        }
    }

    private static Map<String, String> record(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        request.put("method", exchange.getRequestMethod());
        request.put("path", exchange.getRequestURI().getPath());
        request.put("query", exchange.getRequestURI().getQuery());
        request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        request.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
        request.put("time", String.valueOf(System.currentTimeMillis()));
        return request;
    }

    static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
