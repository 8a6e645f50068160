// Stand-in for the app's HTTP API server: token refresh with rotation, peer registration and removal.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.KeyPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class ApiServer {
    private final HttpServer server;
    private final String relayUrl;
    private final String targetUdp;
    private final BiConsumer<String, String> relayAccess;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> liveRefresh = new HashSet<>();
    private final Set<String> retiredRefresh = new HashSet<>();
    private final Set<String> liveAccess = new HashSet<>();
    private final Map<String, String> peers = new LinkedHashMap<>();
    private final String serverPublicKey = new KeyPair().getPublicKey().toBase64();
    private int lastHost = 1; // 10.8.0.1 is the server's own address (and DNS)

    public ApiServer(String relayUrl, String targetUdp, BiConsumer<String, String> relayAccess) throws IOException {
        this.relayUrl = relayUrl;
        this.targetUdp = targetUdp;
        this.relayAccess = relayAccess;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** A fresh refresh token, as a login would give. */
    public synchronized String issueRefreshToken() {
        String token = token();
        liveRefresh.add(token);
        return token;
    }

    /** Every access token issued so far expires; later use answers 401. */
    public synchronized void expireAccessTokens() {
        liveAccess.clear();
    }

    /** Peer id -> registered public key. */
    public synchronized Map<String, String> peers() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(peers));
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return bytes;
    }

    private String token() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!validClient(ex)) {
                send(ex, 400, error("BAD_CLIENT", "X-NS-Contract 1.0.0, platform android and a version code are required"));
            } else if (method.equals("POST") && path.equals("/v1/auth/token/refresh")) {
                refresh(ex, new JSONObject(body(ex)).optString("refreshToken"));
            } else if (!path.equals("/v1/nexus/peers") && !path.startsWith("/v1/nexus/peers/")) {
                send(ex, 404, error("NOT_FOUND", "no such route"));
            } else if (!authorized(ex)) {
                send(ex, 401, error("UNAUTHORIZED", "access token missing, unknown or expired"));
            } else if (method.equals("POST") && path.equals("/v1/nexus/peers")) {
                register(ex, new JSONObject(body(ex)).optString("publicKey"));
            } else if (method.equals("DELETE") && path.length() > "/v1/nexus/peers/".length()) {
                String id = path.substring("/v1/nexus/peers/".length());
                if (peers.remove(id) == null) send(ex, 404, error("NOT_FOUND", "no such peer"));
                else send(ex, 204, null);
            } else {
                send(ex, 404, error("NOT_FOUND", "no such route"));
            }
        } catch (JSONException e) {
            send(ex, 400, error("BAD_REQUEST", e.getMessage()));
        }
    }

    private static boolean validClient(HttpExchange ex) {
        String code = ex.getRequestHeaders().getFirst("X-NS-Client-Version-Code");
        try {
            if (code == null || Integer.parseInt(code) < 1) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        return "1.0.0".equals(ex.getRequestHeaders().getFirst("X-NS-Contract"))
                && "android".equals(ex.getRequestHeaders().getFirst("X-NS-Client-Platform"));
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && liveAccess.contains(auth.substring(7));
    }

    private void refresh(HttpExchange ex, String refreshToken) throws IOException, JSONException {
        if (retiredRefresh.contains(refreshToken)) {
            send(ex, 401, error("TOKEN_REUSED", "refresh token was already used"));
        } else if (!liveRefresh.remove(refreshToken)) {
            send(ex, 401, error("UNAUTHORIZED", "unknown refresh token"));
        } else {
            retiredRefresh.add(refreshToken);
            String access = token();
            liveAccess.add(access);
            send(ex, 200, new JSONObject().put("accessToken", access).put("refreshToken", issueRefreshToken()).toString());
        }
    }

    private void register(HttpExchange ex, String publicKey) throws IOException, JSONException {
        String id = UUID.randomUUID().toString();
        String relayToken = token();
        peers.put(id, publicKey);
        relayAccess.accept(id, relayToken);
        JSONObject wireguard = new JSONObject()
                .put("addressCidr", "10.8.0." + (++lastHost) + "/32")
                .put("dns", new JSONArray().put("10.8.0.1"))
                .put("mtu", 1280)
                .put("serverPublicKey", serverPublicKey)
                .put("presharedKey", Base64.getEncoder().encodeToString(randomBytes()))
                .put("endpoint", "127.0.0.1:51820")
                .put("allowedIps", new JSONArray().put("0.0.0.0/0"))
                .put("persistentKeepaliveSec", 25);
        JSONObject stealth = new JSONObject()
                .put("url", relayUrl)
                .put("vlessUuid", UUID.randomUUID().toString())
                .put("authHeaderPeerId", id)
                .put("authHeaderToken", relayToken)
                .put("targetUdp", targetUdp);
        send(ex, 200, new JSONObject().put("peer", new JSONObject().put("id", id))
                .put("wireguard", wireguard).put("stealth", stealth).toString());
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String error(String code, String message) {
        return "{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
