// Stands in for the native engine (libidcheckiosdk.so): its liveness conversation with the SDK and,
// through the SDK's websocket (NetworkModule / NetworkService), with the liveness server. It reads
// no frames: the face is "found" in the middle of the view as soon as the colours are to be shown.
package stubs.engine;

import com.welnolin.android.sdkapi.ComponentType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Camera;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraParameters;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraViewTransform;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.FaceLocation;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Network;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NetworkEvent;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NetworkMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.NetworkRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Request;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowColorSequence;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowLivenessTutorial;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIEvent;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.eDocumentType.DocumentType;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Mask;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Point;

import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts once a LIVENESS Configuration (DEVICE) and the CameraParameters (CAMERA) have come; needs a
 * FRONT camera. Starts the motion sensor and asks the SDK to open the websocket; once it is open,
 * shows the tutorial. When the tutorial is left and the server's colour challenge has come: the
 * face target and location, START_COLORS, the colour sequence (ShowColorSequence), END_COLORS. Then
 * it reports the colours shown, the screen brightness measurements and the motion samples taken in
 * to the server, and ends with FINALIZE on the server's LIVE verdict, FINALIZE_FAILED on a
 * rejection or when the websocket fails or closes first. Called with the engine's lock held.
 */
final class LivenessCapture {

    enum State {
        WAITING_CONFIGURATION, CONNECTING, TUTORIAL, COLORS_STARTING, SHOWING_COLORS, COLORS_ENDING,
        WAITING_VERDICT, FINISHED, FAILED
    }

    private final StandInEngine engine;
    private State state = State.WAITING_CONFIGURATION;
    private boolean liveness;
    private CameraParameters cameraParameters;
    private boolean tutorialDone;
    private List<String> challenge;
    private final List<Float> brightness = new ArrayList<>();
    private int motionSamples;

    LivenessCapture(StandInEngine engine) {
        this.engine = engine;
    }

    String stateName() {
        return state.name();
    }

    void onMessage(ZMQMsg msg) {
        switch (msg.getMsgCase()) {
            case CONFIGURATION:
                liveness = msg.getConfiguration().getDocumentType() == DocumentType.LIVENESS;
                startWhenReady();
                break;
            case CAMERAPARAMETERS:
                cameraParameters = msg.getCameraParameters();
                startWhenReady();
                break;
            case MEASUREMENT:
                if (msg.getMeasurement().hasSensor()) {
                    break; // camera exposure, not the screen
                }
                brightness.add(msg.getMeasurement().getScreenBrightness());
                break;
            case DEVICEMOTION:
                motionSamples++;
                break;
            case NETWORK:
                if (msg.getNetwork().hasEvent()) {
                    onNetworkEvent(msg.getNetwork().getEvent());
                } else if (msg.getNetwork().hasMsg()) {
                    onServerFrame(msg.getNetwork().getMsg().getData().toString(StandardCharsets.UTF_8));
                }
                break;
            case TUTORIALRESPONSE:
                if (state == State.TUTORIAL) {
                    tutorialDone = true;
                    startColorsWhenReady();
                }
                break;
            case UIEVENT:
                onUiEvent(msg.getUievent().getKind());
                break;
            case SHOWCOLORRESPONSE:
                if (state == State.SHOWING_COLORS) {
                    state = State.COLORS_ENDING;
                    toUi(uiMessage(UIMessage.Kind.END_COLORS));
                }
                break;
            default:
                break;
        }
    }

    private void startWhenReady() {
        if (state != State.WAITING_CONFIGURATION || !liveness || cameraParameters == null) {
            return;
        }
        boolean front = false;
        for (Camera camera : cameraParameters.getCamerasList()) {
            front |= camera.getTagsList().contains(Camera.Tag.FRONT);
        }
        if (!front) {
            fail();
            return;
        }
        state = State.CONNECTING;
        engine.send(ComponentType.SENSOR, ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.START_SENSOR)));
        toNetwork(Network.newBuilder().setRequest(NetworkRequest.newBuilder().setKind(NetworkRequest.Kind.OPEN)));
    }

    private void onNetworkEvent(NetworkEvent event) {
        if (event.getKind() == NetworkEvent.Kind.OPENED) {
            if (state == State.CONNECTING) {
                state = State.TUTORIAL;
                toUi(ZMQMsg.newBuilder().setTutorial(ShowLivenessTutorial.newBuilder().setId("liveness-v2")));
            }
        } else if (state != State.FINISHED && state != State.FAILED) {
            fail(); // the websocket failed or closed before the verdict
        }
    }

    private void onServerFrame(String frame) {
        if (frame.startsWith("CHALLENGE ") && challenge == null) {
            challenge = Arrays.asList(frame.substring("CHALLENGE ".length()).split(","));
            startColorsWhenReady();
        } else if (frame.startsWith("VERDICT ") && state == State.WAITING_VERDICT) {
            if (frame.equals("VERDICT LIVE")) {
                state = State.FINISHED;
                toNetwork(Network.newBuilder().setRequest(NetworkRequest.newBuilder().setKind(NetworkRequest.Kind.CLOSE)));
                toUi(ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.FINALIZE)));
            } else {
                fail();
            }
        }
    }

    private void startColorsWhenReady() {
        if (state != State.TUTORIAL || !tutorialDone || challenge == null) {
            return;
        }
        state = State.COLORS_STARTING;
        Mask centre = square(250, 350, 750, 850);
        toUi(ZMQMsg.newBuilder().setCameraViewTransform(CameraViewTransform.newBuilder().setZoomFactor(1.0).setLivenessFaceTarget(centre)));
        toUi(ZMQMsg.newBuilder().setFace(FaceLocation.newBuilder().setWholeFace(centre).setFaceOK(true)));
        toUi(uiMessage(UIMessage.Kind.START_COLORS));
    }

    private void onUiEvent(UIEvent.Kind kind) {
        if (kind == UIEvent.Kind.COLORS_STARTED && state == State.COLORS_STARTING) {
            state = State.SHOWING_COLORS;
            toUi(ZMQMsg.newBuilder().setShowColorSeq(ShowColorSequence.newBuilder().addAllColors(challenge)));
        } else if (kind == UIEvent.Kind.COLORS_ENDED && state == State.COLORS_ENDING) {
            state = State.WAITING_VERDICT;
            StringBuilder measured = new StringBuilder();
            for (Float value : brightness) {
                measured.append(measured.length() == 0 ? "" : ",").append(value);
            }
            String capture = "CAPTURE colors=" + String.join(",", challenge) + ";brightness=" + measured + ";motion=" + motionSamples;
            toNetwork(Network.newBuilder().setMsg(NetworkMessage.newBuilder().setData(ByteString.copyFrom(capture, StandardCharsets.UTF_8))));
        }
    }

    private void fail() {
        state = State.FAILED;
        toNetwork(Network.newBuilder().setRequest(NetworkRequest.newBuilder().setKind(NetworkRequest.Kind.CLOSE)));
        toUi(ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.FINALIZE_FAILED)));
    }

    private static Mask square(int left, int top, int right, int bottom) {
        return Mask.newBuilder()
                .setLeftTop(Point.newBuilder().setX(left).setY(top))
                .setRightTop(Point.newBuilder().setX(right).setY(top))
                .setLeftBottom(Point.newBuilder().setX(left).setY(bottom))
                .setRightBottom(Point.newBuilder().setX(right).setY(bottom))
                .build();
    }

    private static ZMQMsg.Builder uiMessage(UIMessage.Kind kind) {
        return ZMQMsg.newBuilder().setUiMessage(UIMessage.newBuilder().setKind(kind));
    }

    private void toUi(ZMQMsg.Builder msg) {
        engine.send(ComponentType.UI, msg);
    }

    private void toNetwork(Network.Builder network) {
        engine.send(ComponentType.NETWORK, ZMQMsg.newBuilder().setNetwork(network));
    }
}
