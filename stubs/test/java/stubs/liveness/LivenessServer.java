/*
 * Stands in for the liveness server, the websocket the SDK's NetworkService opens at
 * FalconEnvironmentInternal.<env>.wss (setting idcheckio.liveness.url) on the engine's request,
 * which is not reachable from here.
 *
 * A plain websocket server (RFC 6455, JDK sockets only) on 127.0.0.1 (free port); url() is the
 * value to give the setting. The upgrade request must carry "Authorization: Bearer <token>" with a
 * token the server knows (as the REST back end issued it); any other request gets 401. Per session
 * it holds this conversation with the engine, whose frames the SDK relays unchanged (text, UTF-8):
 * - on open the server sends "CHALLENGE c1,c2,c3": three colours (#RRGGBB) picked at random, which
 *   the screen must show;
 * - the engine answers "CAPTURE colors=<shown>;brightness=<b1,b2,..>;motion=<n>" once the screen has
 *   shown them: the colours shown, the screen brightness measurements and the number of motion
 *   samples taken during the session;
 * - the server answers "VERDICT LIVE" when the colours shown are the challenge, the screen ended at
 *   full brightness and the phone moved (motion > 0); otherwise "VERDICT REJECTED <reason>". Then it
 *   closes the socket.
 */
package stubs.liveness;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class LivenessServer {
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final String[] PALETTE = {"#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF", "#FFFFFF"};

    private final Predicate<String> validToken;
    private final SecureRandom random = new SecureRandom();
    private final List<String> verdicts = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket serverSocket;

    /** @param validToken says whether a bearer token opens a session */
    public LivenessServer(Predicate<String> validToken) {
        this.validToken = validToken;
    }

    public synchronized LivenessServer start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "liveness-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** For the setting idcheckio.liveness.url, e.g. ws://127.0.0.1:41234/ws */
    public synchronized String url() {
        return "ws://127.0.0.1:" + serverSocket.getLocalPort() + "/ws";
    }

    /** The verdicts given so far ("LIVE", "REJECTED ..."), and "UNAUTHORIZED" per refused upgrade. */
    public List<String> verdicts() {
        synchronized (verdicts) {
            return new ArrayList<>(verdicts);
        }
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // stopped
            }
            Thread session = new Thread(() -> serve(socket), "liveness-stub-session");
            session.setDaemon(true);
            session.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = readRequestHeaders(in);
            String authorization = headers.getOrDefault("authorization", "");
            String token = authorization.startsWith("Bearer ") ? authorization.substring("Bearer ".length()) : null;
            String key = headers.get("sec-websocket-key");
            if (key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (token == null || !validToken.test(token)) {
                verdicts.add("UNAUTHORIZED");
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            converse(in, out);
        } catch (IOException e) {
            // the client went away
        }
    }

    private void converse(DataInputStream in, OutputStream out) throws IOException {
        List<String> challenge = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            challenge.add(PALETTE[random.nextInt(PALETTE.length)]);
        }
        sendText(out, "CHALLENGE " + String.join(",", challenge));
        boolean closeSent = false;
        while (true) {
            Frame frame = readFrame(in);
            if (frame.opcode == 0x8) { // close: answered unless the server closed first
                if (!closeSent) {
                    sendFrame(out, 0x8, new byte[0]);
                }
                return;
            }
            if (frame.opcode == 0x9) { // ping
                sendFrame(out, 0xA, frame.payload);
                continue;
            }
            if (frame.opcode != 0x1 && frame.opcode != 0x2) {
                continue;
            }
            String text = new String(frame.payload, StandardCharsets.UTF_8);
            if (text.startsWith("CAPTURE ")) {
                String verdict = judge(challenge, text.substring("CAPTURE ".length()));
                verdicts.add(verdict);
                sendText(out, "VERDICT " + verdict);
                sendFrame(out, 0x8, new byte[]{0x03, (byte) 0xE8}); // 1000, normal closure
                closeSent = true;
            }
        }
    }

    /** "LIVE", or "REJECTED <reason>" for the first rule the capture breaks. */
    private static String judge(List<String> challenge, String capture) {
        Map<String, String> fields = new HashMap<>();
        for (String part : capture.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        if (!String.join(",", challenge).equalsIgnoreCase(fields.getOrDefault("colors", ""))) {
            return "REJECTED colors";
        }
        String[] brightness = fields.getOrDefault("brightness", "").split(",");
        float last;
        try {
            last = Float.parseFloat(brightness[brightness.length - 1]);
        } catch (NumberFormatException e) {
            return "REJECTED brightness";
        }
        if (last < 1f) {
            return "REJECTED brightness";
        }
        int motion;
        try {
            motion = Integer.parseInt(fields.getOrDefault("motion", "0"));
        } catch (NumberFormatException e) {
            motion = 0;
        }
        return motion > 0 ? "LIVE" : "REJECTED motion";
    }

    // ---- websocket plumbing ----

    private static Map<String, String> readRequestHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line = readLine(in); // request line
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            throw new IOException("connection closed");
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static String accept(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Frame {
        final int opcode;
        final byte[] payload;

        Frame(int opcode, byte[] payload) {
            this.opcode = opcode;
            this.payload = payload;
        }
    }

    /** One client frame (clients always mask); fragments are joined. */
    private static Frame readFrame(DataInputStream in) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int opcode = -1;
        boolean fin;
        do {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            fin = (b0 & 0x80) != 0;
            if (opcode == -1 || (b0 & 0x0F) != 0) {
                opcode = b0 & 0x0F;
            }
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] data = new byte[(int) length];
            in.readFully(data);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= mask[i % 4];
            }
            payload.write(data);
        } while (!fin);
        return new Frame(opcode, payload.toByteArray());
    }

    private static void sendText(OutputStream out, String text) throws IOException {
        sendFrame(out, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** One unmasked server frame. */
    private static synchronized void sendFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift) & 0xFF);
            }
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }
}
