/*
 * Drives the capture screen of a LIVENESS IdcheckioView with StandInEngine in scripted mode. Setup
 * gives the Robolectric phone an ANDROID_ID, a screen brightness and one front camera with
 * 1280x720 outputs. It then calls Idcheckio's startOrRestartSdkApi by reflection, commits the
 * view, starts it and waits until the engine has the camera parameters. Each UI test then pushes
 * messages with engineSends, waits with waitFor for the matching view, clicks its button and looks
 * for the response in the engine's transcript. The last two tests use MaskView and
 * TutorialPagerAdapter directly, and screenshot saves PNGs of the window under target/screenshots.
 */
package com.welnolin.idcheckio.sdk.service.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.protobuf.ByteString;
import com.welnolin.android.sdkapi.ComponentType;
import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Quad;
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters;
import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.component.IdcheckioView;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ConfirmRequest;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Crop;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CustomButton;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.Request;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDialog;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowLivenessTutorial;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIMessage;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Image;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Mask;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.Point;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.ProcessingResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.SmartCropResult;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse.eImageFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.engine.StandInEngine;

/**
 * The capture screen of an IdcheckioView shows what the engine's UI messages ask for, and its
 * buttons answer the engine. The test plays the engine's side (StandInEngine.scripted()), so the
 * screen only changes with the messages the test has the engine send.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class CaptureScreenTest {

    private FragmentActivity activity;
    private IdcheckioView idcheckioView;
    /**
     * Every interaction passed to the listener. Both message tests require it to stay empty,
     * because the screen handles these messages itself.
     */
    private final List<IdcheckioInteraction> interactions = new ArrayList<>();

    @Before
    public void startCapture() throws Exception {
        StandInEngine.reset();
        StandInEngine.scripted();
        Context context = RuntimeEnvironment.getApplication();
        // What a phone has: an id, a screen brightness and a front camera.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCamera = Shadow.extract(camera);
        shadowCamera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // 1280x720 is declared both as a plain output size and for YUV_420_888.
        shadowCamera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .build());
        // The camera is registered with CameraManager under id "1".
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("1", camera);

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The SDK as after a successful activation (the licence check itself is not passed).
        for (Method method : Idcheckio.class.getDeclaredMethods()) {
            // Each declared method whose name starts with startOrRestartSdkApi and that takes two
            // parameters is invoked with the activity and true.
            if (method.getName().startsWith("startOrRestartSdkApi") && method.getParameterCount() == 2) {
                method.setAccessible(true);
                method.invoke(Idcheckio.INSTANCE, activity, true);
            }
        }
        idcheckioView = new IdcheckioView.Builder()
                .docType(DocumentType.LIVENESS)
                .extraParameter(EnumExtraParameters.TOKEN, "token")
                .listener((IdcheckioInteractionInterface) (interaction, data) -> interactions.add(interaction))
                .build();
        // As the app's CaptureActivity does: the fragment is committed, then started at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, idcheckioView).commit();
        idcheckioView.start();
        // The screen is ready only once its main view exists and the engine has received
        // CAMERAPARAMETERS. Tests push messages only after that.
        waitFor(() -> view(R.id.idcheckio_sdk_main_view) != null && transcript().contains("in CAMERA CAMERAPARAMETERS"));
    }

    /** Leaves the capture as the app does, so that no module of this session listens any more. */
    @After
    public void stopCapture() throws InterruptedException {
        idcheckioView.stop(false);
        // Polls for at most 250 rounds of 20 ms, about 5 s. Unlike waitFor, it does not run the
        // main looper.
        for (int i = 0; i < 250 && Idcheckio.getInitStatus() != InitStatus.WAITING_FOR_RESTART; i++) {
            Thread.sleep(20);
        }
        // The engine is reset before the assertion, so it is reset even when the status never
        // arrives.
        StandInEngine.reset();
        assertEquals(InitStatus.WAITING_FOR_RESTART, Idcheckio.getInitStatus());
    }

    @Test
    public void engineUiMessagesAreShown() throws Exception {
        engineSends(ZMQMsg.newBuilder().setDefaultCropMask(Mask.getDefaultInstance())); // the plain mask
        // A crop whose mask is the rectangle (60, 360)-(660, 740).
        engineSends(ZMQMsg.newBuilder().setCrop(Crop.newBuilder().setMask(mask(60, 360, 660, 740))));
        engineSends(uiMessage(UIMessage.Kind.IMAGE_BLUR));
        engineSends(uiMessage(UIMessage.Kind.SHOW_FLASH));
        engineSends(uiMessage(UIMessage.Kind.SHOW_MANUAL_BUTTON));
        // Waits on the manual button, the last message sent. The checks that follow do not wait
        // again.
        waitFor(() -> isShown(R.id.idcheckio_sdk_manual_button));
        // The crop mask is drawn by a MaskView, the first child of the mask container.
        assertTrue(((ViewGroup) view(R.id.idcheckio_sdk_mask_container)).getChildAt(0) instanceof MaskView);
        // IMAGE_BLUR shows the scan_blur text with its icon, and SHOW_FLASH shows the flash
        // button.
        assertEquals(activity.getString(R.string.idcheckio_sdk_scan_blur), this.<TextView>view(R.id.idcheckio_sdk_message_text).getText().toString());
        assertTrue(isShown(R.id.idcheckio_sdk_message_icon) && isShown(R.id.idcheckio_sdk_flash_button));
        screenshot("mask_and_message");
        view(R.id.idcheckio_sdk_flash_button).performClick();
        // A click on the flash button leaves it selected.
        assertTrue(view(R.id.idcheckio_sdk_flash_button).isSelected());
        view(R.id.idcheckio_sdk_manual_button).performClick();
        // The manual button reaches the engine as a CAMERA UIEVENT.
        waitFor(() -> transcript().contains("in CAMERA UIEVENT"));

        engineSends(uiMessage(UIMessage.Kind.SHOW_LOADING_SPINNER));
        waitFor(() -> isShown(R.id.idcheckio_sdk_loading_progress));
        engineSends(uiMessage(UIMessage.Kind.HIDE_LOADING_SPINNER));
        engineSends(uiMessage(UIMessage.Kind.CLEAR));
        engineSends(uiMessage(UIMessage.Kind.HIDE_MASK));
        // After HIDE_LOADING_SPINNER, CLEAR and HIDE_MASK, the mask, the loading spinner and the
        // message view are all hidden.
        waitFor(() -> !isShown(R.id.idcheckio_sdk_mask_container));
        assertTrue(!isShown(R.id.idcheckio_sdk_loading_container) && !isShown(R.id.idcheckio_sdk_message_view));

        // A custom message aligned CENTER and TOP appears in the view with the matching position
        // id.
        engineSends(ZMQMsg.newBuilder().setUiCustom(UICustomMessage.newBuilder().setText("Look at the camera")
                .setHorizontal(UICustomMessage.HorizontalAlign.CENTER).setVertical(UICustomMessage.VerticalAlign.TOP)));
        waitFor(() -> isShown(R.id.custom_message_tv_center_top));
        assertEquals("Look at the camera", this.<TextView>view(R.id.custom_message_tv_center_top).getText().toString());

        engineSends(ZMQMsg.newBuilder().setTutorial(ShowLivenessTutorial.newBuilder().setId("liveness-v2")));
        waitFor(() -> isShown(R.id.idcheckio_sdk_tutorial_view));
        // This tutorial has three pages.
        assertEquals(3, this.<ViewPager>view(R.id.idcheckio_sdk_tutorial_pager).getAdapter().getCount());
        screenshot("tutorial");
        // Skipping the tutorial sends TUTORIALRESPONSE and hides the tutorial view.
        view(R.id.idcheckio_sdk_tutorial_skip).performClick();
        waitFor(() -> transcript().contains("in UI TUTORIALRESPONSE"));
        assertTrue(!isShown(R.id.idcheckio_sdk_tutorial_view) && interactions.isEmpty());
    }

    @Test
    public void popupAndDialogButtonsAnswerTheEngine() throws Exception {
        // One 800x500 JPEG serves as the confirm picture and as the adjust-crop source.
        Image picture = jpeg(800, 500);
        // A confirm request whose crop result has status BLUR shows the cropped image under the
        // status_blur title.
        engineSends(ZMQMsg.newBuilder().setConfirm(ConfirmRequest.newBuilder().setData(ProcessingResult.newBuilder()
                .setCropResult(SmartCropResult.newBuilder().setImage(picture).setImageStatus(SmartCropResult.ImageStatus.BLUR)))));
        waitFor(() -> isShown(R.id.idcheckio_sdk_crop_view_image));
        assertEquals(activity.getString(R.string.idcheckio_sdk_status_blur), this.<TextView>view(R.id.idcheckio_sdk_popup_title).getText().toString());
        screenshot("confirm_popup");
        // Accept sends CONFIRMRESPONSE and closes the popup.
        view(R.id.idcheckio_sdk_button_accept).performClick();
        waitFor(() -> transcript().contains("in UI CONFIRMRESPONSE"));
        assertTrue(!isShown(R.id.idcheckio_sdk_popup_container));

        // The skippable verso prompt is declined, which the engine records as RESPONSE
        // PROMPT_SCAN_VERSO_SKIPABLE KO.
        engineSends(ZMQMsg.newBuilder().setRequest(Request.newBuilder().setKind(Request.Kind.PROMPT_SCAN_VERSO_SKIPABLE)));
        waitFor(() -> isShown(R.id.idcheckio_sdk_verso_view_image));
        screenshot("verso_popup");
        view(R.id.idcheckio_sdk_button_decline).performClick();
        waitFor(() -> transcript().contains("in UI RESPONSE PROMPT_SCAN_VERSO_SKIPABLE KO"));

        // An ERROR dialog shows the engine's text, and its button sends DIALOGRESPONSE and closes
        // it.
        engineSends(ZMQMsg.newBuilder().setDialog(ShowDialog.newBuilder().setDialogType(ShowDialog.Type.ERROR)
                .setText("The document could not be read").setButtonLabel("Retry")));
        waitFor(() -> isShown(R.id.idcheckio_sdk_dialog_view));
        assertEquals("The document could not be read", this.<TextView>view(R.id.idcheckio_sdk_dialog_text).getText().toString());
        screenshot("dialog");
        view(R.id.idcheckio_sdk_dialog_button).performClick();
        waitFor(() -> transcript().contains("in UI DIALOGRESPONSE"));
        assertTrue(!isShown(R.id.idcheckio_sdk_dialog_view));

        // A custom button shows its label, and a click sends CUSTOMBUTTONRESPONSE and hides the
        // button.
        engineSends(ZMQMsg.newBuilder().setCustomButton(CustomButton.newBuilder().setLabel("I am ready").setId(7)));
        waitFor(() -> isShown(R.id.idcheckio_sdk_custom_button));
        assertEquals("I am ready", this.<TextView>view(R.id.idcheckio_sdk_custom_button).getText().toString());
        view(R.id.idcheckio_sdk_custom_button).performClick();
        waitFor(() -> transcript().contains("in UI CUSTOMBUTTONRESPONSE"));
        assertTrue(!isShown(R.id.idcheckio_sdk_custom_button));

        // Adjust crop with the mask (40, 40)-(760, 460) inside the 800x500 source. Accept sends
        // ADJUSTCROPRESPONSE.
        engineSends(ZMQMsg.newBuilder().setAdjustCropRequest(AdjustCropRequest.newBuilder()
                .setCropMask(mask(40, 40, 760, 460)).setSource(picture)));
        waitFor(() -> isShown(R.id.idcheckio_sdk_adjust_crop_view));
        screenshot("adjust_crop");
        view(R.id.idcheckio_sdk_adjust_crop_accept).performClick();
        waitFor(() -> transcript().contains("in UI ADJUSTCROPRESPONSE"));
        assertTrue(!isShown(R.id.idcheckio_sdk_adjust_crop_view) && interactions.isEmpty());
    }

    @Test
    public void aMaskDrawnAgainAfterAZoomShowsOnlyTheZoomedQuad() {
        Mask square = mask(10, 10, 40, 40);
        // A MaskView with the square (10, 10)-(40, 40), drawn once at scale 1 on a 100x100 view.
        MaskView maskView = new MaskView(activity, new Quad(square.getLeftTop(), square.getLeftBottom(), square.getRightTop(), square.getRightBottom()), Color.WHITE);
        maskView.layout(0, 0, 100, 100);
        maskView.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // As the adjust crop screen does: the quad becomes (20, 20)-(80, 80), then the view is drawn again.
        maskView.setViewScale(2f);
        Bitmap redrawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        maskView.draw(new Canvas(redrawn));
        // (60, 60) lies inside the zoomed quad only, so it must be transparent.
        assertEquals(Color.TRANSPARENT, redrawn.getPixel(60, 60));
        // (90, 90) lies outside the zoomed quad, so the mask paints it.
        assertTrue(redrawn.getPixel(90, 90) != Color.TRANSPARENT);
    }

    @Test
    public void theVideoPageReleasesItsPlayerWhenItIsLeftBehind() throws Exception {
        // The motion page's video, addressed as an android.resource URI of the package.
        Uri video = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.liveness_motion);
        // The shadow player needs media info for this source: 1000 ms long, ready with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ViewPager pager = new ViewPager(activity);
        // Three pages with Motion first, so the motion page is the one showing at the start.
        pager.setAdapter(new TutorialPagerAdapter(new Tutorial[] {Tutorial.Motion.INSTANCE, Tutorial.Face.INSTANCE, Tutorial.Colors.INSTANCE}));
        activity.addContentView(pager, new ViewGroup.LayoutParams(720, 1280));
        // Idling lets the pager create its first pages, along with the adapter's player.
        shadowOf(Looper.getMainLooper()).idle();
        Field player = TutorialPagerAdapter.class.getDeclaredField("player");
        player.setAccessible(true);
        // The private player field is read by reflection to reach the motion page's MediaPlayer.
        MediaPlayer motion = (MediaPlayer) player.get(pager.getAdapter());

        // Jumping to page 2 puts page 0 outside ViewPager's default offscreen limit of one page,
        // so the pager destroys it.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A released player is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(motion).getState());
    }

    private void engineSends(ZMQMsg.Builder msg) {
        // Messages go to the UI component, as if the engine had sent them.
        StandInEngine.get().push(ComponentType.UI, msg.build());
    }

    private static ZMQMsg.Builder uiMessage(UIMessage.Kind kind) {
        return ZMQMsg.newBuilder().setUiMessage(UIMessage.newBuilder().setKind(kind));
    }

    /**
     * An axis-aligned rectangle as four corner points.
     */
    private static Mask mask(int left, int top, int right, int bottom) {
        return Mask.newBuilder()
                .setLeftTop(Point.newBuilder().setX(left).setY(top)).setRightTop(Point.newBuilder().setX(right).setY(top))
                .setLeftBottom(Point.newBuilder().setX(left).setY(bottom)).setRightBottom(Point.newBuilder().setX(right).setY(bottom))
                .build();
    }

    /** A picture of a card as the camera gives it: a JPEG. */
    private static Image jpeg(int width, int height) {
        // A solid-colour bitmap compressed at quality 90. The width and height fields repeat the
        // bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(70, 120, 180));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Image.newBuilder().setWidth(width).setHeight(height).setFormat(eImageFormat.ImageFormat.JPEG)
                .setData(ByteString.copyFrom(out.toByteArray())).build();
    }

    private List<String> transcript() {
        return StandInEngine.get().transcript();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails only where the result is used. An id that is
        // not found gives null.
        return (T) activity.findViewById(id);
    }

    private boolean isShown(int id) {
        // A view that is missing counts as not shown, so checks do not fail on null.
        View view = view(id);
        return view != null && view.isShown();
    }

    /** Lets the receiving threads and the main looper run until the condition holds (5 s at most). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps so the SDK's threads can work, then runs main-looper work posted for
        // the next 20 ms. 250 rounds give 5 s at most.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails with the engine transcript in the message, which shows how far the exchange got.
        assertTrue("condition not met; engine transcript: " + transcript(), condition.getAsBoolean());
    }

    private void screenshot(String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size of the window's decor view, so the image shows the whole
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
