package com.welnolin.idcheckio.sdk.component;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal;
import com.welnolin.idcheckio.sdk.handler.MsgHandler;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.engine.StandInEngine;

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
}
