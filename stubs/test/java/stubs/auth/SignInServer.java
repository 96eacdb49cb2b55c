/*
 * Stands in for the operator's OpenID Connect sign-in (a KeyCloak realm, the app's
 * mobidem.auth.url ".../protocol/openid-connect"): the login page the app opens in its WebView
 * (/auth) and the token endpoint KeyCloakAuth posts to (/token), which are not reachable from here.
 *
 * A JDK HttpServer on 127.0.0.1 (free port); url() is the base to give as mobidem.auth.url.
 * - GET /auth checks the authorization request and answers as the page does once the user has
 *   signed in with the number given as login_hint: a 302 to redirect_uri?code=...&state=... The
 *   code is single use, lives 60 s and is bound to the client_id, redirect_uri, nonce and number
 *   of the request. A number refused with refuse() gets error=access_denied instead, a request
 *   without state, nonce or a French mobile login_hint error=invalid_request, a response_type
 *   other than code error=unsupported_response_type; without a redirect_uri the answer is 400.
 * - POST /token (form): grant_type=authorization_code turns a code (same client_id and
 *   redirect_uri) into tokens, grant_type=refresh_token a live refresh token (same client_id;
 *   the old refresh token is spent). The answer is KeyCloak's JSON: access_token, expires_in,
 *   refresh_token, refresh_expires_in, id_token, token_type. The id_token is a JWT (HS256, key
 *   made at start) with iss, aud, sub, iat, exp, nonce and phone_number. Anything else gets 400
 *   {"error":"invalid_grant"} (or unsupported_grant_type). The client secret is not checked: the
 *   repository holds none.
 * - Access tokens live 300 s, refresh tokens 1800 s. onTokens is told (access token, number) for
 *   every token issued, e.g. RestServer::bindToken, so that both stand-ins see the same account.
 */
package stubs.auth;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInServer {
    private static final long CODE_LIFETIME_MS = 60_000;
    private static final long ACCESS_LIFETIME = 300;
    private static final long REFRESH_LIFETIME = 1800;
    private static final String FRENCH_MOBILE = "\\+33[67][0-9]{8}";

    private final byte[] key = new byte[32];
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Set<String> refused = new HashSet<>();
    private BiConsumer<String, String> onTokens = (accessToken, number) -> { };
    private HttpServer server;
    private ExecutorService executor;

    public synchronized SignInServer start() throws IOException {
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "sign-in-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/auth", this::authorize);
        server.createContext("/token", this::token);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Base for mobidem.auth.url, e.g. http://127.0.0.1:41234 (then /auth and /token). */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- what a test arranges ----

    /** The sign-in of this number (international form) fails with access_denied. */
    public synchronized void refuse(String number) {
        refused.add(number);
    }

    public synchronized void onTokens(BiConsumer<String, String> listener) {
        onTokens = listener;
    }

    // ---- HTTP ----

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (!exchange.getRequestMethod().equals("GET") || redirectUri == null || !redirectUri.contains("://")) {
            send(exchange, 400, "text/plain", "Invalid redirect_uri");
            return;
        }
        String number = query.get("login_hint");
        Map<String, String> answer = new HashMap<>();
        synchronized (this) {
            if (!"code".equals(query.get("response_type"))) {
                answer.put("error", "unsupported_response_type");
            } else if (query.get("client_id") == null || query.get("state") == null || query.get("nonce") == null
                    || number == null || !number.matches(FRENCH_MOBILE)) {
                answer.put("error", "invalid_request");
            } else if (refused.contains(number)) {
                answer.put("error", "access_denied");
            } else {
                String code = UUID.randomUUID().toString();
                codes.put(code, new Grant(query.get("client_id"), redirectUri, query.get("nonce"), number,
                        System.currentTimeMillis() + CODE_LIFETIME_MS));
                answer.put("code", code);
            }
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            location.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        if (query.get("state") != null) {
            location.append("state=").append(URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "");
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        int status = 400;
        synchronized (this) {
            String grantType = form.get("grant_type");
            Grant grant = null;
            if ("authorization_code".equals(grantType)) {
                grant = codes.remove(String.valueOf(form.get("code")));
                if (grant != null && !grant.redirectUri.equals(form.get("redirect_uri"))) {
                    grant = null;
                }
            } else if ("refresh_token".equals(grantType)) {
                grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            } else {
                reply.addProperty("error", "unsupported_grant_type");
            }
            if (grant != null && grant.clientId.equals(form.get("client_id")) && System.currentTimeMillis() < grant.expiresAt) {
                issue(grant, reply);
                status = 200;
            } else if (!reply.has("error")) {
                reply.addProperty("error", "invalid_grant");
            }
        }
        if (status == 200) {
            onTokens.accept(reply.get("access_token").getAsString(), reply.get("number").getAsString());
            reply.remove("number");
        }
        send(exchange, status, "application/json", reply.toString());
    }

    /** New access, refresh and id tokens for the grant's number and nonce. */
    private void issue(Grant grant, JsonObject reply) {
        long now = System.currentTimeMillis();
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new Grant(grant.clientId, grant.redirectUri, grant.nonce, grant.number,
                now + REFRESH_LIFETIME * 1000));
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", url());
        claims.addProperty("aud", grant.clientId);
        claims.addProperty("sub", grant.number);
        claims.addProperty("iat", now / 1000);
        claims.addProperty("exp", now / 1000 + ACCESS_LIFETIME);
        claims.addProperty("nonce", grant.nonce);
        claims.addProperty("phone_number", grant.number);
        reply.addProperty("access_token", accessToken);
        reply.addProperty("expires_in", ACCESS_LIFETIME);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("refresh_expires_in", REFRESH_LIFETIME);
        reply.addProperty("id_token", jwt(claims));
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("number", grant.number);
    }

    private String jwt(JsonObject claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String content = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return content + "." + base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static final class Grant {
        final String clientId;
        final String redirectUri;
        final String nonce;
        final String number;
        final long expiresAt;

        Grant(String clientId, String redirectUri, String nonce, String number, long expiresAt) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.nonce = nonce;
            this.number = number;
            this.expiresAt = expiresAt;
        }
    }
}
