/*
 * Drives whole captures through IdcheckioView against StandInEngine, in landscape. CaptureKit sets
 * up a phone whose camera returns the picture JPEG, and ShadowCameraDevice and
 * ShadowPreviewDisplay replace the platform camera device and preview. Each capture test builds a
 * view, attaches it to a new FragmentActivity, activates behind the licence check and starts. It
 * then waits on a Caller, whose interactions list and last(kind) hold what the listener received.
 * Capture tests end by waiting for WAITING_FOR_RESTART, so the engine is stopped before
 * CaptureKit.reset runs. The last test checks ImageUtils' YUV_420_888 to NV21 conversion on
 * hand-built frames.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.fragment.app.FragmentActivity;

import com.welnolin.idcheckio.sdk.bean.ConfirmationType;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Forceable;
import com.welnolin.idcheckio.sdk.component.CaptureKit.Caller;
import com.welnolin.idcheckio.sdk.interfaces.AvailableCamerasMsg;
import com.welnolin.idcheckio.sdk.interfaces.DataMsg;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;
import com.welnolin.idcheckio.sdk.interfaces.UIMsg;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult;
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand;
import com.welnolin.idcheckio.sdk.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import stubs.device.ShadowCameraDevice;
import stubs.device.ShadowPreviewDisplay;
import stubs.engine.StandInEngine;

/** Offline capture from IdcheckioView.Builder, and interactions, against the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {ShadowCameraDevice.class, ShadowPreviewDisplay.class})
public class IdcheckioViewTest {

    // One JPEG serves as the camera's picture. The result images are compared byte for byte
    // against it.
    private final byte[] picture = CaptureKit.jpeg();

    @Before
    public void phone() {
        // Before each test, the phone's camera is set up to return picture.
        CaptureKit.phoneWithCamera(picture);
    }

    @After
    public void forget() throws Exception {
        // Undoes CaptureKit's setup, so nothing from this test's phone carries into the next one.
        CaptureKit.reset();
    }

    // An ID capture with DATA_OR_PICTURE confirmation. With FORCED the result holds two images.
    // With ENABLED the verso prompt can be skipped, and the third test gets a single image.
    private static IdcheckioView.Builder idCapture(Caller caller, Forceable bothSides) {
        return new IdcheckioView.Builder().docType(DocumentType.ID).scanBothSides(bothSides)
                .confirmType(ConfirmationType.DATA_OR_PICTURE).listener(caller);
    }

    // commitNow attaches the fragment at once, so start can follow directly. The host is returned
    // for activation and popups.
    private static FragmentActivity show(IdcheckioView view) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        return host;
    }

    @Test
    public void startCapturesBothSidesAndGivesTheirImagesAsResult() throws Exception {
        // The listener does nothing, because only what Caller records is checked.
        Caller caller = new Caller((interaction, data) -> { });
        IdcheckioView view = idCapture(caller, Forceable.FORCED).build();
        FragmentActivity host = show(view);
        CaptureKit.activateBehindLicence(host);
        view.start();

        // Keeps answering the capture's popups until the caller has received anything. The next
        // assertion requires that anything to be RESULT alone.
        CaptureKit.acceptPopupsUntil(host, "the end", () -> !caller.interactions.isEmpty());
        assertEquals(Collections.singletonList(IdcheckioInteraction.RESULT), caller.interactions);
        List<ImageResult> images = ((IdcheckioResult) caller.last(IdcheckioInteraction.RESULT)).getImages();
        // One image per side, since FORCED makes the verso compulsory.
        assertEquals(2, images.size());
        for (ImageResult image : images) {
            // getSource is a file path, and the file holds exactly the camera's JPEG bytes.
            assertArrayEquals(picture, Files.readAllBytes(Paths.get(image.getSource())));
        }
        // The finished capture stops the engine. Waiting for that lets the @After reset run on a
        // stopped SDK.
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
    }

    @Test
    public void startRefusesWhenNotActivatedIncompatibleOrAlreadyRunning() throws Exception {
        Caller early = new Caller((interaction, data) -> { });
        IdcheckioView view = idCapture(early, Forceable.FORCED).build();
        FragmentActivity host = show(view);
        // No activation has happened yet, so start must report NOT_ACTIVATED.
        view.start();
        CaptureKit.waitFor("NOT_ACTIVATED", () -> early.last(IdcheckioInteraction.ERROR) != null);
        assertEquals(IdcheckioError.NOT_ACTIVATED, ((ErrorMsg) early.last(IdcheckioInteraction.ERROR)).getType());

        // The same host is now activated, so the refusals that follow come from later checks.
        CaptureKit.activateBehindLicence(host);
        Caller mismatched = new Caller((interaction, data) -> { });
        // CREDIT_CARD with both sides forced is refused. The message names the offending value as
        // SCAN_BOTH_SIDES(FORCED).
        IdcheckioView creditCard = new IdcheckioView.Builder().docType(DocumentType.CREDIT_CARD)
                .scanBothSides(Forceable.FORCED).listener(mismatched).build();
        show(creditCard);
        creditCard.start();
        CaptureKit.waitFor("INCOMPATIBLE_PARAMETERS", () -> mismatched.last(IdcheckioInteraction.ERROR) != null);
        ErrorMsg incompatible = (ErrorMsg) mismatched.last(IdcheckioInteraction.ERROR);
        assertEquals(IdcheckioError.INCOMPATIBLE_PARAMETERS, incompatible.getType());
        assertTrue(incompatible.getMessage(), incompatible.getMessage().contains("SCAN_BOTH_SIDES(FORCED)"));
        // The refused start still stops the engine. Waiting here makes sure the next view starts
        // from WAITING_FOR_RESTART.
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);

        Caller twice = new Caller((interaction, data) -> { });
        IdcheckioView running = idCapture(twice, Forceable.FORCED).build();
        show(running);
        running.start();
        // The engine's camera request in the transcript shows that a capture is under way. The
        // second start then finds a running session.
        CaptureKit.waitFor("the engine's camera request", () -> StandInEngine.get().transcript().contains("out CAMERA CAMERAREQUEST"));
        running.start();
        // This is checked without waiting, so ALREADY_RUNNING must reach the listener before the
        // second start returns.
        assertEquals(IdcheckioError.ALREADY_RUNNING, ((ErrorMsg) twice.last(IdcheckioInteraction.ERROR)).getType());
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
    }

    @Test
    public void registeredInteractionsReachTheCallerAndItsCommandsReachTheEngine() throws Exception {
        // Single-element arrays let the lambda reach the view and the counters, which plain locals
        // would not allow because they must be effectively final.
        IdcheckioView[] view = new IdcheckioView[1];
        int[] quads = new int[1];
        boolean[] declined = new boolean[1];
        BiConsumer<IdcheckioInteraction, Object> answers = (interaction, data) -> {
            switch (interaction) {
                case QUAD:
                    quads[0]++;
                    // Removing QUAD inside its own callback means only the first QUAD is counted,
                    // so quads ends at 1.
                    view[0].removeInteraction(IdcheckioInteraction.QUAD);
                    break;
                // The first DATA is declined and every later one accepted. This
                // decline-then-accept pair gives the two CONFIRMRESPONSE lines expected in the
                // transcript.
                case DATA:
                    ((DataMsg) data).getCommands().get(declined[0] ? EnumCommand.AcceptResults : EnumCommand.DeclineResults).execute();
                    declined[0] = true;
                    break;
                case UI:
                    UIMsg ui = (UIMsg) data;
                    // SHOW_FLASH gets StartFlash (the torch is checked at the end), and
                    // SHOW_MANUAL_BUTTON gets TakePicture (the CAMERA UIEVENT). The skippable
                    // verso prompt gets SkipVerso, recorded as RESPONSE ... KO. Other UI messages
                    // get no answer.
                    EnumCommand answer = ui.getMsg() == IdcheckioUIMsg.SHOW_FLASH ? EnumCommand.StartFlash
                            : ui.getMsg() == IdcheckioUIMsg.SHOW_MANUAL_BUTTON ? EnumCommand.TakePicture
                            : ui.getMsg() == IdcheckioUIMsg.PROMPT_SCAN_VERSO_SKIPABLE ? EnumCommand.SkipVerso : null;
                    if (answer != null) {
                        ui.getCommands().get(answer).execute();
                    }
                    break;
                default:
                    break;
            }
        };
        Caller caller = new Caller(answers);
        // ENABLED rather than FORCED makes the verso prompt skippable, so the result holds one
        // image.
        view[0] = idCapture(caller, Forceable.ENABLED).build();
        // These four kinds are registered before start. RESULT and ERROR reach callers without
        // registration in the other tests.
        for (IdcheckioInteraction interaction : new IdcheckioInteraction[] {IdcheckioInteraction.DATA,
                IdcheckioInteraction.QUAD, IdcheckioInteraction.UI, IdcheckioInteraction.UPDATE_CAMERA_LIST}) {
            view[0].registerInteraction(interaction, null);
        }
        FragmentActivity host = show(view[0]);
        CaptureKit.activateBehindLicence(host);
        view[0].start();

        // Stops on either outcome, so an ERROR fails the next assertion instead of running to a
        // timeout.
        CaptureKit.waitFor("the end", () -> caller.last(IdcheckioInteraction.RESULT) != null || caller.last(IdcheckioInteraction.ERROR) != null);
        assertEquals(null, caller.last(IdcheckioInteraction.ERROR));
        // The CaptureKit phone has one camera.
        assertEquals(1, ((AvailableCamerasMsg) caller.last(IdcheckioInteraction.UPDATE_CAMERA_LIST)).getCameras().size());
        assertEquals(1, quads[0]);
        assertEquals(1, ((IdcheckioResult) caller.last(IdcheckioInteraction.RESULT)).getImages().size());
        List<String> engine = StandInEngine.get().transcript();
        // In transcript lines, "out" is what the engine sent and "in" is what it received. On
        // failure the whole transcript is the message.
        assertTrue(engine.toString(), Collections.frequency(engine, "out UI DEFAULTCROPMASK") >= 2);
        assertTrue(engine.toString(), engine.contains("in CAMERA UIEVENT"));
        assertEquals(engine.toString(), 2, Collections.frequency(engine, "in UI CONFIRMRESPONSE"));
        assertTrue(engine.toString(), engine.contains("in UI RESPONSE PROMPT_SCAN_VERSO_SKIPABLE KO"));
        // StartFlash left camera 0's flash in torch mode.
        assertEquals("torch", android.hardware.Camera.open(0).getParameters().getFlashMode());
        view[0].removeInteraction(IdcheckioInteraction.UI);
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
    }

    /**
     * A camera's 4x2 YUV_420_888 frame (Y 10..13 / 20..23; one chroma row, V 100, 101 and U 50, 51
     * interleaved as V,U in memory) whose rows are {@code rowStride} bytes apart, the last one
     * unpadded, as camera2 hands them out.
     */
    private static Image frame(int rowStride) {
        // Y plane: two rows of 4 pixels, and only the first is padded to rowStride. For rowStride
        // 8 that is 10..13, four padding bytes, then 20..23, which is 12 bytes.
        byte[] y = new byte[rowStride + 4];
        byte[] vu = new byte[rowStride];
        for (int col = 0; col < 4; col++) {
            y[col] = (byte) (10 + col);
            y[rowStride + col] = (byte) (20 + col);
        }
        vu[0] = 100;
        vu[1] = 50;
        vu[2] = 101;
        vu[3] = 51;
        // In YUV_420_888 order Y, U, V, the U plane starts at offset 1 (50, 101, 51) and the V
        // plane at offset 0 (100, 50, 101). Both have pixel stride 2 in the shared buffer, and the
        // last sample has no trailing byte, hence length 3.
        Image.Plane[] planes = {plane(y, 0, rowStride + 4, rowStride, 1), plane(vu, 1, 3, rowStride, 2), plane(vu, 0, 3, rowStride, 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 4; }
            @Override public int getHeight() { return 2; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(byte[] memory, int offset, int length, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            // slice makes position 0 the plane's first byte, so offset views into one array behave
            // as separate planes.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(memory, offset, length).slice(); }
        };
    }

    @Test
    public void cameraFramesTurnIntoNv21() {
        // Padded rows: width x height Y, then V,U.
        assertArrayEquals(new byte[] {10, 11, 12, 13, 20, 21, 22, 23, 100, 50, 101, 51},
                ImageUtils.INSTANCE.ImageToBytes(frame(8)));
        // Turned by 180 degrees: Y reversed, then the V,U pairs reversed right after it, grey after.
        byte[] turned = ImageUtils.INSTANCE.convertYUV420ToN21(frame(4), false).array();
        // frame(4) has no padding. The reversed Y bytes 23..10 come first, then the pairs 101,51
        // and 100,50 in reversed pair order. The 16-byte result holds 12 bytes of data, and the
        // remaining 4 are 127.
        assertArrayEquals(new byte[] {23, 22, 21, 20, 13, 12, 11, 10, 101, 51, 100, 50, 127, 127, 127, 127}, turned);
    }
}
