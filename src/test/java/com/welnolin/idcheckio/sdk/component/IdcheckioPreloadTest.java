/*
 * Checks that Idcheckio.preload works in two stages. The call itself returns with the status
 * PRELOADING. Once the SDK's background work ends, the status is PRELOAD_DONE, the engine has the
 * idcheckiosdk folder under the app's files directory as its resources path, and the SdkApi
 * handler is still STOPPED. A second preload after that does not move the status back.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welnolin.android.sdkapi.SdkApi;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.engine.StandInEngine;

/** Idcheckio.preload prepares the native side before any activation. */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioPreloadTest {

    @Before
    public void setUp() throws Exception {
        // Idcheckio's static fields live as long as the test JVM, so they go back to their
        // starting values before each test.
        SdkTestState.reset();
    }

    @Test
    public void preloadCopiesAssetsThenInitialisesTheEngineEarly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Idcheckio.preload(activity, true);
        assertEquals(InitStatus.PRELOADING, Idcheckio.getInitStatus());
        // await gives up quietly after 500 rounds of about 20 ms each, so the next line is the
        // real check.
        SdkTestState.await(() -> Idcheckio.getInitStatus() == InitStatus.PRELOAD_DONE);

        assertEquals(InitStatus.PRELOAD_DONE, Idcheckio.getInitStatus());
        assertEquals(new File(activity.getFilesDir(), "idcheckiosdk").getPath(), StandInEngine.get().resourcesPath());
        assertEquals("STOPPED", SdkApi.handlerStateName());

        // Done once: a second preload leaves the status alone.
        Idcheckio.preload(activity, true);
        assertEquals(InitStatus.PRELOAD_DONE, Idcheckio.getInitStatus());
    }
}
