/*
 * The HTTP side the JSON server stand-ins share (stubs.gateway.GatewayServer, stubs.rest.RestServer):
 * a JDK HttpServer on 127.0.0.1 (free port, kept across a stop) that hands each request, one at a
 * time under the stand-in's lock, to its route and sends the Reply as JSON. A request the route
 * cannot read (bad JSON, a field missing or of the wrong type) gets 400 BAD_REQUEST.
 */
package stubs.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JsonServer {
    protected final Gson gson;
    private final String base;
    private final String threadName;
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    protected JsonServer(String base, String threadName, Gson gson) {
        this.base = base;
        this.threadName = threadName;
        this.gson = gson;
    }

    /** The answer to one request. */
    protected abstract Reply route(HttpExchange exchange) throws IOException;

    /** Starts listening; after a stop, on the port it had, so clients built for it reach it again. */
    protected synchronized void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext(base, this::handle);
        server.start();
    }

    /** Stops listening (connections are refused); the state is kept. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The base URL, e.g. http://127.0.0.1:41234/rest */
    public synchronized String url() {
        return "http://127.0.0.1:" + port + base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | UnsupportedOperationException
                | ClassCastException | NullPointerException e) {
            reply = error(400, "BAD_REQUEST");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "INTERNAL_ERROR");
        }
        byte[] body = reply.body == null ? new byte[0] : gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        if (reply.body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The path after the base. */
    protected String path(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().substring(base.length());
    }

    protected JsonObject json(byte[] body) {
        JsonObject object = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (object == null) {
            throw new JsonParseException("empty body");
        }
        return object;
    }

    protected static Reply error(int status, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        return new Reply(status, body);
    }

    /** Form or query pairs (a=1&b=2), decoded. */
    protected static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A status and a body sent as JSON (none when null). */
    protected static final class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }
}
