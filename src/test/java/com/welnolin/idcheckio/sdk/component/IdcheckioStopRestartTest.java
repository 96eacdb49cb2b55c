/*
 * Checks the stop and restart cycle. After Idcheckio.stop the status is WAITING_FOR_RESTART and
 * the SdkApi handler is STOPPED. A new IdcheckioView is then attached and started, and its
 * listener records the status and handler state at the moment the camera list is reported. At that
 * moment the engine must run again: the status is SUCCESS and the handler is not STOPPED. Stopping
 * the view afterwards brings the SDK back to WAITING_FOR_RESTART with a stopped handler.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.welnolin.android.sdkapi.SdkApi;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Orientation;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Idcheckio.stop, then a new IdcheckioView start. The licence module always refuses here, so
 * the test begins behind the check: SdkTestState sets Idcheckio's state as a successful activation
 * leaves it (reflection, test code only).
 */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioStopRestartTest {

    /**
     * The listener adds one "status handlerState" string for each UPDATE_CAMERA_LIST interaction.
     * This records the state during the capture, not after it.
     */
    private final List<String> atCaptureStart = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
    }

    @Test
    public void stopWaitsForRestartAndTheNextStartRestartsThePipes() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The status must start at SUCCESS, so that stop has a running session to end.
        SdkTestState.activatedBehindLicenceCheck(activity);
        assertEquals(InitStatus.SUCCESS, Idcheckio.getInitStatus());

        Idcheckio.stop();
        assertEquals(InitStatus.WAITING_FOR_RESTART, Idcheckio.getInitStatus());
        assertEquals("STOPPED", SdkApi.handlerStateName());

        IdcheckioView view = new IdcheckioView.Builder().docType(DocumentType.ID).orientation(Orientation.PORTRAIT)
                .listener((interaction, data) -> {
                    if (interaction == IdcheckioInteraction.UPDATE_CAMERA_LIST) {
                        atCaptureStart.add(Idcheckio.getInitStatus() + " " + SdkApi.handlerStateName());
                    }
                }).build();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commitNow();
        // This is registered before start, so that the camera list of this capture is passed to
        // the listener.
        view.registerInteraction(IdcheckioInteraction.UPDATE_CAMERA_LIST, null);
        view.start();
        SdkTestState.await(() -> !atCaptureStart.isEmpty());

        // The camera module starts with the engine running again on new pipes.
        assertEquals(1, atCaptureStart.size());
        // A prefix check, with the recorded string as the message when it fails.
        assertTrue(atCaptureStart.get(0), atCaptureStart.get(0).startsWith("SUCCESS "));
        // The handler-state part after "SUCCESS " must name a state other than STOPPED. That shows
        // new pipes and a running engine.
        assertNotEquals("SUCCESS STOPPED", atCaptureStart.get(0));

        // The session is stopped from the view this time, and the status is reached
        // asynchronously, hence the wait.
        view.stop(false);
        SdkTestState.await(() -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);
        assertEquals(InitStatus.WAITING_FOR_RESTART, Idcheckio.getInitStatus());
        assertEquals("STOPPED", SdkApi.handlerStateName());
    }
}
