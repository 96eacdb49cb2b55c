package com.welnolin.idcheckio.sdk.component;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal;
import com.welnolin.idcheckio.sdk.handler.MsgHandler;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.engine.StandInEngine;
import stubs.gateway.GatewayServer;

/** The SDK tests' shared state: the Idcheckio object lives as long as the test JVM. */
public final class SdkTestState {

    private SdkTestState() {}

    /** Puts Idcheckio back as the class loaded it and gives the stand-in engine a fresh start. */
    public static void reset() throws ReflectiveOperationException {
        StandInEngine.reset();
        for (Field field : Idcheckio.class.getDeclaredFields()) {
            // The constants and INSTANCE stay (Robolectric drops their final modifier).
            if (!Modifier.isStatic(field.getModifiers())
                    || List.of("INSTANCE", "TAG", "REQUEST_ID_MULTIPLE_PERMISSIONS").contains(field.getName())) continue;
            Class<?> type = field.getType();
            set(field.getName(), type == boolean.class ? Boolean.FALSE
                    : type == InitStatus.class ? InitStatus.NOT_STARTED
                    : type == SdkEnvironmentInternal.class ? SdkEnvironmentInternal.PROD
                    : type == MsgHandler.class ? new MsgHandler() : null);
        }
    }

    /**
     * Test code only, behind the licence check (the stand-in licence module always refuses): sets the
     * flag a successful activation sets (Idcheckio.kt startInit) and lets the SDK's own continuation
     * run (copy done, earlyInit, pipes, SdkApi.start), which leaves initStatus SUCCESS.
     */
    public static void activatedBehindLicenceCheck(Activity activity) throws ReflectiveOperationException {
        set("startOnPreloadDone", Boolean.TRUE);
        Idcheckio.INSTANCE.onCopyDone(activity);
    }

    static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = Idcheckio.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (work posted from the SDK's threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static final String REALM = "test-realm";
    static final String KEY = "test-key";
    private static GatewayServer gateway;

    /**
     * The gateway stand-in, started once (the SDK's clients keep the URL they were built with) and
     * given the client REALM/KEY; the setting points the SDK at it. The phone gets an ANDROID_ID, as
     * real ones have (the gateway client sends it).
     */
    static GatewayServer gateway(Activity activity) throws IOException {
        if (gateway == null) {
            gateway = new GatewayServer().start();
            gateway.addClient(REALM, KEY);
            System.setProperty("idcheckio.gateway.url", gateway.url());
        }
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return gateway;
    }

    /** A w x h JPEG file in the activity's cache folder. */
    static File jpeg(Activity activity, String name, int w, int h) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
