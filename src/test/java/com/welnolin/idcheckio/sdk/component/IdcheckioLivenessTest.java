/*
 * Runs liveness captures through an IdcheckioView against a LivenessServer that accepts a single
 * token, and checks that a moving phone with that token ends in RESULT while a wrong token or a
 * still phone ends in the same LIVENESS_FINALIZE_FAILED error. capture builds a fresh activity and
 * view on each run, collects RESULT and ERROR into interactions and returns the only one.
 * server.verdicts lists the server's decisions in run order. setUp points the SDK at the server
 * through a system property, and tearDown stops the SDK and the server and clears that property.
 */
package com.welnolin.idcheckio.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.welnolin.idcheckio.sdk.R;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.EnumInternalError;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.liveness.LivenessServer;
import stubs.liveness.SelfiePhone;

/**
 * An IdcheckioView with DocumentType.LIVENESS and a token, on a phone with a front camera and
 * an accelerometer. Begins behind the licence check (SdkTestState).
 */
@RunWith(RobolectricTestRunner.class)
public class IdcheckioLivenessTest {

    /**
     * The accepting predicate is equals on "known-token", so any other token is refused.
     */
    private final LivenessServer server = new LivenessServer("known-token"::equals);
    private final List<Object[]> interactions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        // The server is started first so that its url exists when the property is set.
        System.setProperty("idcheckio.liveness.url", server.start().url());
        SelfiePhone.setUp();
    }

    @After
    public void tearDown() {
        // The SDK is stopped before its server goes away.
        Idcheckio.stop();
        server.stop();
        System.clearProperty("idcheckio.liveness.url");
    }

    @Test
    public void livenessSessionWithTheServerEndsInAnEmptyResult() throws Exception {
        Object[] end = capture("known-token", true);

        assertEquals(IdcheckioInteraction.RESULT, end[0]);
        assertTrue(end[1] instanceof IdcheckioResult);
        assertEquals(List.of("LIVE"), server.verdicts());
    }

    @Test
    public void refusedTokenOrStillPhoneEndsInLivenessFinalizeFailed() throws Exception {
        // Both failures must give this same error, built with the internal code for a failed
        // finalize.
        ErrorMsg expected = new ErrorMsg(IdcheckioError.INTERNAL_ERROR, EnumInternalError.LIVENESS_FINALIZE_FAILED.getCode(), "");

        // Two runs in one test; the second activates the SDK only if the first left it in a state
        // other than WAITING_FOR_RESTART.
        assertEquals(List.of(IdcheckioInteraction.ERROR, expected), List.of(capture("other-token", true)));
        assertEquals(List.of(IdcheckioInteraction.ERROR, expected), List.of(capture("known-token", false)));
        // One verdict per run, in order: refused token, then a session rejected for motion.
        assertEquals(List.of("UNAUTHORIZED", "REJECTED motion"), server.verdicts());
    }

    /** Runs one liveness capture as a user would (tutorial left, colours watched); returns RESULT or ERROR. */
    private Object[] capture(String token, boolean phoneMoves) throws Exception {
        interactions.clear();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // After a finished run the SDK can be WAITING_FOR_RESTART; activating again is skipped
        // then.
        if (Idcheckio.getInitStatus() != com.welnolin.idcheckio.sdk.interfaces.InitStatus.WAITING_FOR_RESTART) {
            SdkTestState.activatedBehindLicenceCheck(activity);
        }
        IdcheckioView view = new IdcheckioView.Builder().docType(DocumentType.LIVENESS).token(token)
                .listener((interaction, data) -> {
                    if (interaction == IdcheckioInteraction.RESULT || interaction == IdcheckioInteraction.ERROR) {
                        interactions.add(new Object[]{interaction, data});
                    }
                }).build();
        // commit rather than commitNow, so the fragment is attached asynchronously after this
        // call.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commit();
        view.start();

        // Waits for an end, or for the tutorial's skip button to be shown.
        SdkTestState.await(() -> !interactions.isEmpty() || shown(activity.findViewById(R.id.idcheckio_sdk_tutorial_skip)));
        View tutorialSkip = activity.findViewById(R.id.idcheckio_sdk_tutorial_skip);
        // The phone is moved before the tutorial is left, or not at all for the still-phone run.
        if (phoneMoves) {
            SelfiePhone.move();
        }
        if (shown(tutorialSkip)) {
            tutorialSkip.performClick();
        }
        SdkTestState.await(() -> !interactions.isEmpty());
        // The engine's transcript is the failure message if more than one end, or none, was seen.
        assertEquals(stubs.engine.StandInEngine.get().transcript().toString(), 1, interactions.size());
        return interactions.get(0);
    }

    /**
     * Tells whether a view is present and shown; a null view counts as not shown.
     */
    private static boolean shown(View view) {
        return view != null && view.isShown();
    }

}
