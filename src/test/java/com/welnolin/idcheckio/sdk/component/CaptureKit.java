package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.device.ShadowCameraDevice;
import stubs.engine.StandInEngine;

/** The device, the licence state and the waiting that capture tests share. */
public final class CaptureKit {

    private CaptureKit() {
    }

    /** A phone (its id, screen brightness) with a back camera that shoots {@code picture}, camera allowed. */
    public static void phoneWithCamera(byte[] picture) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c3a9b7d2e48");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        ShadowCameraDevice.install(0, Camera.CameraInfo.CAMERA_FACING_BACK, true, picture);
    }

    /** A small real JPEG, as a camera sensor gives. */
    public static byte[] jpeg() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff8040);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /**
     * Behind the licence: what Idcheckio does once MSSecurity has accepted it (engine pipes
     * registered, engine started, status SUCCESS), run by reflection, as the licence server
     * stand-in always refuses.
     */
    public static void activateBehindLicence(Activity activity) throws Exception {
        Method afterActivation = Idcheckio.class.getDeclaredMethod("startSdkApi", Activity.class);
        afterActivation.setAccessible(true);
        afterActivation.invoke(Idcheckio.INSTANCE, activity);
    }

    /** Engine stopped and forgotten, SDK back to never activated. */
    public static void reset() throws Exception {
        Idcheckio.INSTANCE.getMsgHandler$mobidem_client().stop();
        StandInEngine.reset();
        Field status = Idcheckio.class.getDeclaredField("initStatus");
        status.setAccessible(true);
        status.set(null, InitStatus.NOT_STARTED);
    }

    /** Runs the main looper (the SDK's receive tasks post to it) until {@code done}, within bounds. */
    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 20, done);
    }

    /** The same, the clock moving {@code stepMillis} per round. */
    public static void waitFor(String what, long stepMillis, BooleanSupplier done) {
        for (int round = 0; !done.getAsBoolean(); round++) {
            if (round > 3000) {
                fail("Timed out waiting for " + what + "; engine: " + StandInEngine.get().transcript());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The user: accepts each confirm or verso popup the capture screen shows, until {@code done}. */
    public static void acceptPopupsUntil(Activity activity, String what, BooleanSupplier done) {
        View[] clicked = new View[1];
        waitFor(what, () -> {
            View accept = activity.findViewById(R.id.idcheckio_sdk_button_accept);
            if (accept != null && accept != clicked[0] && accept.isShown()) {
                clicked[0] = accept;
                accept.performClick();
            }
            return done.getAsBoolean();
        });
    }

    /** The caller's listener: keeps every interaction and may answer it. */
    public static final class Caller implements IdcheckioInteractionInterface {
        public final List<IdcheckioInteraction> interactions = new ArrayList<>();
        public final List<Object> data = new ArrayList<>();
        private final transient BiConsumer<IdcheckioInteraction, Object> answer;

        public Caller(BiConsumer<IdcheckioInteraction, Object> answer) {
            this.answer = answer;
        }

        @Override
        public void onIdcheckioInteraction(IdcheckioInteraction interaction, Object obj) {
            interactions.add(interaction);
            data.add(obj);
            answer.accept(interaction, obj);
        }

        /** The last data received with {@code interaction}, or null. */
        public Object last(IdcheckioInteraction interaction) {
            int at = interactions.lastIndexOf(interaction);
            return at < 0 ? null : data.get(at);
        }
    }
}
