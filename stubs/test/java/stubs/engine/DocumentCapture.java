// Stands in for the native engine (libidcheckiosdk.so): its document-capture conversation with the
// SDK, one side after the other, as the SDK's modules, MsgHandler and commands expect it. It reads
// no text (no OCR) and crops nothing: the results are the pictures the SDK took, saved as files.
package stubs.engine;

import com.google.protobuf.ByteString;
import com.welnolin.android.sdkapi.ComponentType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropResponse;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Camera;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraParameters;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CameraRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Configuration;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ConfirmRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Request;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Response;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Size;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIEvent;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.eDisplayResult.DisplayResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.eDocumentType.DocumentType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.eForceable.Forceable;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.FinalProcessingResults;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Image;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Mask;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Point;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.ProcessingResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.SmartCropResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.eImageFormat.ImageFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts once both the capture Configuration (DEVICE) and the CameraParameters (CAMERA) have come,
 * for every document type but LIVENESS and EMRTD. Per side: camera, preview, picture, then the
 * optional adjust-crop and confirm steps; after side 1 the verso prompt when scanRV asks for it;
 * then the FinalProcessingResults and FINALIZE. Declined crops and confirmations retake the side.
 * Called with the engine's lock held.
 */
final class DocumentCapture {

    enum State {
        WAITING_CONFIGURATION, OPENING_CAMERA, PREVIEW, TAKING_PICTURE, ADJUSTING_CROP, CONFIRMING,
        PROMPTING_VERSO, FINISHED, FAILED
    }

    private final StandInEngine engine;
    private State state = State.WAITING_CONFIGURATION;
    private Configuration configuration;
    private CameraParameters cameraParameters;
    private Camera camera;
    private int side = 1;
    private Image picture;              // the side's picture as taken, data included
    private ProcessingResult sideResult; // the side's result, file paths only
    private Request.Kind versoPrompt;
    private final List<ProcessingResult> results = new ArrayList<>();

    DocumentCapture(StandInEngine engine) {
        this.engine = engine;
    }

    String stateName() {
        return state.name();
    }

    void onMessage(ZMQMsg msg) {
        switch (msg.getMsgCase()) {
            case CONFIGURATION:
                configuration = msg.getConfiguration();
                openCameraWhenReady();
                break;
            case CAMERAPARAMETERS:
                cameraParameters = msg.getCameraParameters();
                openCameraWhenReady();
                break;
            case CAMERARESPONSE:
                if (state == State.OPENING_CAMERA) {
                    if (msg.getCameraResponse().getOk()) {
                        toUi(uiMessage(UIMessage.Kind.HIDE_INITIALIZATION_SPINNER));
                        if (camera.getFlash()) {
                            toUi(uiMessage(UIMessage.Kind.SHOW_FLASH));
                        }
                        preview();
                    } else {
                        state = State.FAILED;
                        toUi(ZMQMsg.newBuilder().setRequest(request(Request.Kind.FINALIZE_FAILED)));
                    }
                }
                break;
            case UIEVENT:
                // The manual shutter (TakePicture command).
                if (state == State.PREVIEW && msg.getUievent().getKind() == UIEvent.Kind.TAKE_PICTURE) {
                    takePicture();
                }
                break;
            case HDSHOOTING:
                if (state == State.TAKING_PICTURE) {
                    onPicture(msg.getHdShooting());
                }
                break;
            case ADJUSTCROPRESPONSE:
                if (state == State.ADJUSTING_CROP) {
                    if (msg.getAdjustCropResponse().getVerdict() == AdjustCropResponse.Verdict.ACCEPTED) {
                        confirmOrAccept();
                    } else {
                        preview();
                    }
                }
                break;
            case CONFIRMRESPONSE:
                if (state == State.CONFIRMING) {
                    if (msg.getConfirmResponse().getAccepted()) {
                        sideAccepted();
                    } else {
                        preview();
                    }
                }
                break;
            case RESPONSE:
                onResponse(msg.getResponse());
                break;
            default:
                // DeviceParameters, UIParameters, SensorParameters, ViewSize, measurements, motion:
                // facts a stand-in that analyses nothing does not need.
                break;
        }
    }

    /** A preview frame: the stand-in "finds" the document in the first one it is shown. */
    void onPreviewFrame() {
        if (state == State.PREVIEW) {
            takePicture();
        }
    }

    private void openCameraWhenReady() {
        if (state != State.WAITING_CONFIGURATION || configuration == null || cameraParameters == null) {
            return;
        }
        DocumentType type = configuration.getDocumentType();
        if (type == DocumentType.LIVENESS || type == DocumentType.EMRTD) {
            return; // not a document capture
        }
        camera = pickCamera(type == DocumentType.SELFIE ? Camera.Tag.FRONT : Camera.Tag.BACK);
        state = State.OPENING_CAMERA;
        toUi(uiMessage(UIMessage.Kind.SHOW_INITIALIZATION_SPINNER));
        toCamera(ZMQMsg.newBuilder().setCameraRequest(CameraRequest.newBuilder()
                .setId(camera.getId())
                .setPictureSize(largest(camera.getPictureSizeListList(), Integer.MAX_VALUE, 1920, 1080))
                .setPreviewSize(largest(camera.getPreviewSizeListList(), 1920 * 1080, 1280, 720))));
    }

    /** (Re)starts the preview of the current side and offers the manual shutter. */
    private void preview() {
        state = State.PREVIEW;
        toUi(ZMQMsg.newBuilder().setDefaultCropMask(Mask.getDefaultInstance())); // all-zero: the plain mask
        toUi(uiMessage(UIMessage.Kind.SHOW_MANUAL_BUTTON));
        toCamera(ZMQMsg.newBuilder().setRequest(request(Request.Kind.START_PREVIEW)));
        toCamera(ZMQMsg.newBuilder().setRequest(request(Request.Kind.SEND_PREVIEW_FRAME)));
    }

    private void takePicture() {
        state = State.TAKING_PICTURE;
        toUi(uiMessage(UIMessage.Kind.HIDE_MANUAL_BUTTON));
        toUi(uiMessage(UIMessage.Kind.PICTURE_IN_PROGRESS));
        toCamera(ZMQMsg.newBuilder().setRequest(request(Request.Kind.TAKE_PICTURE)));
    }

    private void onPicture(Image shot) {
        picture = shot;
        String extension = shot.getFormat() == ImageFormat.JPEG ? ".jpg" : ".raw";
        sideResult = ProcessingResult.newBuilder()
                .setSource(stored(shot, save(folder(), "side" + side + "_source" + extension, shot.getData())))
                .setCropResult(SmartCropResult.newBuilder()
                        .setImage(stored(shot, save(folder(), "side" + side + "_cropped" + extension, shot.getData())))
                        .setImageStatus(SmartCropResult.ImageStatus.OK))
                .build();
        toUi(uiMessage(UIMessage.Kind.CLEAR));
        if (configuration.getAdjustCrop()) {
            state = State.ADJUSTING_CROP;
            toUi(ZMQMsg.newBuilder().setAdjustCropRequest(AdjustCropRequest.newBuilder()
                    .setCropMask(wholeImage(shot))
                    .setSource(sideResult.getSource().toBuilder().setData(shot.getData()))));
        } else {
            confirmOrAccept();
        }
    }

    private void confirmOrAccept() {
        DisplayResult display = configuration.getDisplayResult();
        if (display == DisplayResult.CROPPED_PICTURE || display == DisplayResult.DATA_OR_PICTURE) {
            state = State.CONFIRMING;
            // The confirm popup shows the crop result's image, so that one carries the pixels.
            ProcessingResult shown = sideResult.toBuilder()
                    .setCropResult(sideResult.getCropResult().toBuilder()
                            .setImage(sideResult.getCropResult().getImage().toBuilder().setData(picture.getData())))
                    .build();
            toUi(ZMQMsg.newBuilder().setConfirm(ConfirmRequest.newBuilder().setData(shown)));
        } else {
            sideAccepted();
        }
    }

    private void sideAccepted() {
        while (results.size() >= side) {
            results.remove(results.size() - 1);
        }
        results.add(sideResult);
        if (side == 1 && configuration.getScanRV() != Forceable.DISABLED) {
            versoPrompt = configuration.getScanRV() == Forceable.FORCED
                    ? Request.Kind.PROMPT_SCAN_VERSO_NON_SKIPABLE
                    : Request.Kind.PROMPT_SCAN_VERSO_SKIPABLE;
            state = State.PROMPTING_VERSO;
            toUi(ZMQMsg.newBuilder().setRequest(request(versoPrompt)));
        } else {
            finish();
        }
    }

    /**
     * ScanVerso answers OK (with either prompt kind, whatever was asked), SkipVerso answers KO; a
     * non-skippable prompt is asked again after a KO.
     */
    private void onResponse(Response response) {
        boolean versoAnswer = response.getRequest() == Request.Kind.PROMPT_SCAN_VERSO_SKIPABLE
                || response.getRequest() == Request.Kind.PROMPT_SCAN_VERSO_NON_SKIPABLE;
        if (state != State.PROMPTING_VERSO || !versoAnswer) {
            return; // LOCK/UNLOCK AE/AWB and START_SENSOR answers: nothing waits for them here
        }
        if (response.getStatus() == Response.Status.OK) {
            side = 2;
            preview();
        } else if (versoPrompt == Request.Kind.PROMPT_SCAN_VERSO_SKIPABLE) {
            finish();
        } else {
            toUi(ZMQMsg.newBuilder().setRequest(request(versoPrompt))); // the verso cannot be skipped
        }
    }

    private void finish() {
        state = State.FINISHED;
        toUi(ZMQMsg.newBuilder().setProcessingResult(FinalProcessingResults.newBuilder().addAllResults(results)));
        toUi(ZMQMsg.newBuilder().setRequest(request(Request.Kind.FINALIZE)));
    }

    // Helpers


    private Camera pickCamera(Camera.Tag facing) {
        for (Camera candidate : cameraParameters.getCamerasList()) {
            if (candidate.getTagsList().contains(facing)) {
                return candidate;
            }
        }
        return cameraParameters.getCameras(0); // CameraModule sends the parameters only with a camera
    }

    /** The largest offered size whose area is at most maxArea, or w x h when none is offered. */
    private static Size largest(List<Size> offered, int maxArea, int w, int h) {
        Size best = null;
        for (Size size : offered) {
            long area = (long) size.getW() * size.getH();
            if (area <= maxArea && (best == null || area > (long) best.getW() * best.getH())) {
                best = size;
            }
        }
        return best != null ? best : Size.newBuilder().setW(w).setH(h).build();
    }

    private String folder() {
        return configuration.getImageOutput().getOutputFolder();
    }

    /** Writes a picture to an output folder; returns its path ("" if none). Also used by ShadowSdkSyncApi. */
    static String save(String folder, String name, ByteString data) {
        if (folder.isEmpty()) {
            return "";
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            data.writeTo(out);
        } catch (IOException e) {
            return "";
        }
        return file.getAbsolutePath();
    }

    static Image stored(Image shot, String path) {
        return Image.newBuilder()
                .setWidth(shot.getWidth())
                .setHeight(shot.getHeight())
                .setFormat(shot.getFormat())
                .setPath(path)
                .build();
    }

    private static Mask wholeImage(Image shot) {
        int w = shot.getWidth();
        int h = shot.getHeight();
        return Mask.newBuilder()
                .setLeftTop(Point.newBuilder().setX(0).setY(0))
                .setRightTop(Point.newBuilder().setX(w).setY(0))
                .setLeftBottom(Point.newBuilder().setX(0).setY(h))
                .setRightBottom(Point.newBuilder().setX(w).setY(h))
                .build();
    }

    private static Request request(Request.Kind kind) {
        return Request.newBuilder().setKind(kind).build();
    }

    private static ZMQMsg.Builder uiMessage(UIMessage.Kind kind) {
        return ZMQMsg.newBuilder().setUiMessage(UIMessage.newBuilder().setKind(kind));
    }

    private void toUi(ZMQMsg.Builder msg) {
        engine.send(ComponentType.UI, msg);
    }

    private void toCamera(ZMQMsg.Builder msg) {
        engine.send(ComponentType.CAMERA, msg);
    }
}
