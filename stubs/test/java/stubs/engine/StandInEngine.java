// Stands in for the native engine (libidcheckiosdk.so): its lifecycle, its pipes and the
// conversations it holds with the SDK. It is reached only through the Robolectric shadows of
// com.welnolin.android.sdkapi (ShadowSdkApi, ShadowSdkPipe, ShadowSdkPipeWithImagePublisher,
// ShadowSdkMessage), which take the place of the JNI functions.
package stubs.engine;

import android.os.SystemClock;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.sdkapi.ComponentType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One engine per process, as the native library has. Pipes can be registered while it is stopped
 * (the SDK registers them before start); start() begins a fresh conversation and keeps them;
 * stop() closes every pipe, which ends the SDK's blocked receive() calls, and drops the
 * conversation. Each ZMQMsg the SDK publishes is handled at once on the publishing thread; the
 * answers are queued on the pipe registered for their component.
 */
public final class StandInEngine {

    private static final AtomicLong HANDLES = new AtomicLong();
    private static StandInEngine instance = new StandInEngine();

    private final Map<Long, Pipe> pipes = new HashMap<>();
    private final Map<ComponentType, Pipe> routes = new EnumMap<>(ComponentType.class);
    private final List<String> transcript = new ArrayList<>();
    private String resourcesPath;
    private boolean running;
    private DocumentCapture capture;
    private NfcSession nfc;
    private LivenessCapture liveness;
    private boolean scripted;

    public static synchronized StandInEngine get() {
        return instance;
    }

    /** For tests: stops the engine (closing its pipes) and forgets everything, earlyInit included. */
    public static synchronized void reset() {
        instance.stop();
        instance = new StandInEngine();
    }

    /** For tests that play the engine's side themselves: its own conversations stay silent until reset. */
    public static synchronized void scripted() {
        instance.scripted = true;
    }

    /** Non-zero handle, as the native side puts in native_obj. */
    static long nextHandle() {
        return HANDLES.incrementAndGet();
    }

    /** The engine's clock: monotonic milliseconds (Robolectric's clock). */
    static long time() {
        return SystemClock.elapsedRealtime();
    }

    // Lifecycle (SdkApi)

    synchronized void earlyInit(String fullPath) {
        resourcesPath = fullPath;
    }

    synchronized long register(ComponentType[] types) {
        Pipe pipe = new Pipe(nextHandle(), types);
        pipes.put(pipe.handle, pipe);
        for (ComponentType type : types) {
            routes.put(type, pipe);
        }
        return pipe.handle;
    }

    synchronized boolean start() {
        running = true;
        capture = new DocumentCapture(this);
        nfc = new NfcSession(this);
        liveness = new LivenessCapture(this);
        return true;
    }

    synchronized boolean stop() {
        boolean wasRunning = running;
        running = false;
        capture = null;
        liveness = null;
        for (Pipe pipe : pipes.values()) {
            pipe.close();
        }
        pipes.clear();
        routes.clear();
        return wasRunning;
    }

    synchronized String stateName() {
        return running ? capture.stateName() : "STOPPED";
    }

    // Pipes (SdkPipe, SdkPipeWithImagePublisher)

    synchronized Pipe pipe(long handle) {
        Pipe pipe = pipes.get(handle);
        if (pipe == null) {
            throw new NativeException("No open pipe with handle " + handle);
        }
        return pipe;
    }

    synchronized void closePipe(long handle) {
        Pipe pipe = pipes.remove(handle);
        if (pipe != null) {
            pipe.close();
            routes.values().removeIf(routed -> routed == pipe);
        }
    }

    synchronized void publish(long handle, String topic, byte[] data) {
        Pipe pipe = pipe(handle);
        ZMQMsg msg;
        try {
            msg = ZMQMsg.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Not a ZMQMsg on topic " + topic);
        }
        if (!running) {
            transcript.add("dropped (stopped) " + pipe.component() + " " + describe(msg));
            return;
        }
        transcript.add("in " + pipe.component() + " " + describe(msg));
        if (scripted) {
            return;
        }
        capture.onMessage(msg);
        nfc.onMessage(msg);
        liveness.onMessage(msg);
    }

    synchronized void previewFrame(long handle, int width, int height) {
        Pipe pipe = pipe(handle);
        if (running) {
            transcript.add("in " + pipe.component() + " preview frame " + width + "x" + height);
            capture.onPreviewFrame();
        }
    }

    synchronized boolean isRunning() {
        return running;
    }

    // Towards the SDK (used by the conversations)

    synchronized void send(ComponentType to, ZMQMsg.Builder msg) {
        ZMQMsg built = msg.build();
        Pipe pipe = routes.get(to);
        if (pipe == null) {
            transcript.add("undeliverable " + to + " " + describe(built));
            return;
        }
        transcript.add("out " + to + " " + describe(built));
        pipe.queue.add(new Queued(built.toByteArray(), time()));
    }

    /** For tests: the engine sends msg to the SDK on the pipe registered for the component to. */
    public void push(ComponentType to, ZMQMsg msg) {
        send(to, msg.toBuilder());
    }

    // What tests may look at

    public synchronized String resourcesPath() {
        return resourcesPath;
    }

    /** The chip files (by file id) the last eMRTD session read, in reading order. */
    public synchronized Map<Integer, byte[]> chipFiles() {
        return nfc != null ? new java.util.LinkedHashMap<>(nfc.files()) : new HashMap<>();
    }

    /** Lines "in|out COMPONENT MSGCASE [kind]" in the order they happened. */
    public synchronized List<String> transcript() {
        return new ArrayList<>(transcript);
    }

    private static String describe(ZMQMsg msg) {
        switch (msg.getMsgCase()) {
            case UIMESSAGE: return "UIMESSAGE " + msg.getUiMessage().getKind();
            case REQUEST: return "REQUEST " + msg.getRequest().getKind();
            case RESPONSE: return "RESPONSE " + msg.getResponse().getRequest() + " " + msg.getResponse().getStatus();
            default: return msg.getMsgCase().name();
        }
    }

    /** A message waiting in a pipe, with the engine time it was queued at. */
    static final class Queued {
        final byte[] data;
        final long sendDate;

        Queued(byte[] data, long sendDate) {
            this.data = data;
            this.sendDate = sendDate;
        }
    }

    /** The queue behind one registered SdkPipe. */
    static final class Pipe {
        private static final Queued CLOSED = new Queued(new byte[0], 0L);

        final long handle;
        final ComponentType[] types;
        final BlockingQueue<Queued> queue = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        Pipe(long handle, ComponentType[] types) {
            this.handle = handle;
            this.types = types.clone();
        }

        ComponentType component() {
            return types.length > 0 ? types[0] : null;
        }

        /** Blocks until the engine has a message for this pipe; a closed pipe throws. */
        Queued take() {
            if (closed) {
                throw new NativeException("Pipe closed");
            }
            Queued next;
            try {
                next = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NativeException("Receive interrupted");
            }
            if (next == CLOSED) {
                queue.add(CLOSED); // every other receiver blocked on this pipe wakes up too
                throw new NativeException("Pipe closed");
            }
            return next;
        }

        void close() {
            if (!closed) {
                closed = true;
                queue.add(CLOSED);
            }
        }
    }
}
