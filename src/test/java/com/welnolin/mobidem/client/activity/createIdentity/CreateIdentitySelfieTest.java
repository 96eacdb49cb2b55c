/*
 * Drives the selfie step of identity creation under Robolectric against a local REST server and a
 * liveness server that are started before each test and stopped after it. The helpers run in
 * sequence, each taking what the previous one returned. The selfie screen leads to the consent
 * screen, and a consent radio is picked. The capture screen then runs until it finishes, its
 * result code goes back to the consent screen, and the waiting screen is watched until it starts
 * the workflow service or the selfie error screen. The liveness server accepts a token only while
 * the REST server reports it as an open liveness token.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welnolin.idcheckio.sdk.component.CaptureKit;
import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.component.SdkTestState;
import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.error.CreateIdentitySelfieErrorActivity;
import com.welnolin.mobidem.client.activity.error.ErrorActivity;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.service.WorkflowManagerService;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.TokenUtils;

import io.swagger.client.model.TaskError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.liveness.LivenessServer;
import stubs.liveness.SelfiePhone;
import stubs.rest.RestServer;

/** Consent, liveness session, SDK liveness capture with its token, liveness end, task followed. */
@RunWith(RobolectricTestRunner.class)
public class CreateIdentitySelfieTest {

    /**
     * Used as the access token in setUp, and as the key that rest.account(USER) reads the account
     * state by.
     */
    private static final String USER = "selfie-access";

    private RestServer rest;
    private LivenessServer liveness;

    @Before
    public void signedInOnASelfiePhone() throws Exception {
        // Runs first, so the SDK test state is reset before any screen of this test initialises
        // the SDK.
        SdkTestState.reset();
        rest = new RestServer().start();
        // The predicate ties the two servers together: a liveness token counts only while the REST
        // server still lists it as open.
        liveness = new LivenessServer(token -> rest.isOpenLivenessToken(token)).start();
        // Both properties point the app's clients at the local servers; they must be set before
        // any screen is built and are cleared in signedOut.
        System.setProperty("mobidem.rest.url", rest.url());
        System.setProperty("idcheckio.liveness.url", liveness.url());
        TokenUtils.assignToken(new TokenResponseModel(USER, "user-id", "user-refresh", 1800, 300));
        SelfiePhone.setUp();
        // Granted before any screen is built, so the capture screen already holds the camera
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void signedOut() {
        // Runs in reverse order of setUp: the SDK is stopped and the token reset while the servers
        // are still up, and the servers are stopped last.
        Idcheckio.stop();
        TokenUtils.resetToken();
        System.clearProperty("mobidem.rest.url");
        System.clearProperty("idcheckio.liveness.url");
        liveness.stop();
        rest.stop();
    }

    /** The selfie explanation screen (it initialises the SDK; begun behind the licence), Next: the consent screen. */
    private static Activity consentScreen() throws Exception {
        Activity selfie = Robolectric.buildActivity(CreateIdentitySelfieActivity.class).setup().get();
        // Must come before the Next click, which leaves this screen for the consent screen.
        SdkTestState.activatedBehindLicenceCheck(selfie);
        selfie.findViewById(R.id.item_next_button).performClick();
        // getNextStartedActivity consumes the intent the selfie screen started, so a later call
        // sees only newer starts.
        return Robolectric.buildActivity(CreateIdentityConsentActivity.class, shadowOf(selfie).getNextStartedActivity()).setup().get();
    }

    /** A consent radio chosen, then Next: the screen the consent screen starts. */
    private static Intent chooseAndNext(Activity consent, int radio) {
        consent.findViewById(radio).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click a frame
        consent.findViewById(R.id.item_next_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still returns it.
        CaptureKit.waitFor("the consent sent", 100, () -> shadowOf(consent).peekNextStartedActivity() != null);
        return shadowOf(consent).getNextStartedActivity();
    }

    /** The liveness screen the consent screen started, run by the user; its result goes back; the waiting screen. */
    private static ActivityController<CreateIdentitySelfiePoolingActivity> capture(Activity consent, Intent toCapture, boolean phoneMoves) throws Exception {
        ActivityController<CaptureLivenessActivity> controller = Robolectric.buildActivity(CaptureLivenessActivity.class, toCapture).setup();
        CaptureLivenessActivity capture = controller.get();
        // Either the capture ends at once or its tutorial appears; waiting for both avoids
        // clicking a skip view that never shows.
        SdkTestState.await(() -> capture.isFinishing() || shown(capture.findViewById(R.id.idcheckio_sdk_tutorial_skip)));
        if (phoneMoves) {
            // Without this movement the liveness server gives "REJECTED motion", as the second
            // test expects.
            SelfiePhone.move();
        }
        // Skipped only when visible, since the screen may already be finishing.
        if (shown(capture.findViewById(R.id.idcheckio_sdk_tutorial_skip))) {
            capture.findViewById(R.id.idcheckio_sdk_tutorial_skip).performClick();
        }
        // At the wall clock's pace: the SDK measures the screen brightness on a java.util.Timer.
        SdkTestState.await(capture::isFinishing);
        assertTrue(capture.isFinishing());
        // Read before the controller is torn down on the next line.
        int result = shadowOf(capture).getResultCode();
        controller.pause().stop().destroy();

        shadowOf(consent).receiveResult(toCapture, result, null); // for the request code it was started with
        // Returned as a controller, not an activity, so the first test can recreate the waiting
        // screen.
        return Robolectric.buildActivity(CreateIdentitySelfiePoolingActivity.class, shadowOf(consent).getNextStartedActivity()).setup();
    }

    private static Intent next(Activity waiting, boolean service) {
        // A one-element array lets the lambda keep the intent it found; since getNext consumes it,
        // this is the only reference left.
        Intent[] next = new Intent[1];
        // With service true, this watches the services started on the application, where the
        // workflow service appears; otherwise it watches activities started by the waiting screen.
        CaptureKit.waitFor("the task's end", 1000, () -> (next[0] = service
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(waiting).getNextStartedActivity()) != null);
        return next[0];
    }

    private static boolean shown(View view) {
        // Null-tolerant because findViewById can return null for the tutorial view, for example
        // once the capture has moved past it.
        return view != null && view.isShown();
    }

    @Test
    public void aLiveSelfieGoesOnWithTheWorkflow() throws Exception {
        Activity consent = consentScreen();
        // With automatic consent, the consent screen starts the capture with a token the REST
        // server holds as open, and it records the consent as accepted.
        Intent toCapture = chooseAndNext(consent, R.id.radio_automatic);
        assertEquals(CaptureLivenessActivity.class.getName(), toCapture.getComponent().getClassName());
        assertTrue(rest.isOpenLivenessToken(toCapture.getStringExtra("LIVENESS_TOKEN")));
        assertTrue(rest.account(USER).get("consentAccepted").getAsBoolean());

        // Holds the task so it cannot end before the waiting screen is recreated below.
        rest.setProcessingStalled(true);
        ActivityController<CreateIdentitySelfiePoolingActivity> controller = capture(consent, toCapture, true);
        assertEquals(List.of("LIVE"), liveness.verdicts());
        assertTrue(controller.get().getIntent().getBooleanExtra("RESULT_SELFIE_BUNDLE", false));
        // Turned once the session has ended: the restored task is followed, the session is not ended again.
        CaptureKit.waitFor("the liveness end", 100, () -> controller.get().uidTask != null);
        // Recreating the screen checks that the new instance follows the task already in uidTask
        // rather than starting over.
        Activity waiting = controller.recreate().get();
        rest.setProcessingStalled(false);
        // Releasing the stall ends the task, and the waiting screen must then start the workflow
        // service at the SELFIE step.
        Intent workflow = next(waiting, true);
        assertNull(shadowOf(waiting).getNextStartedActivity()); // no server error screen
        assertEquals(WorkflowManagerService.class.getName(), workflow.getComponent().getClassName());
        assertEquals(Step.SELFIE, workflow.getSerializableExtra(IntentUtils.CURRENT_STEP_BUNDLE));
        // The liveness session is closed once the capture has ended.
        assertFalse(rest.account(USER).get("livenessSessionOpen").getAsBoolean());
    }

    @Test
    public void anOpenSessionIsFollowedUpAndAStillPhoneShowsTheSelfieError() throws Exception {
        Activity consent = consentScreen();
        // With manual consent, consent stays unaccepted, but the capture intent is kept for later
        // in this test.
        Intent toCapture = chooseAndNext(consent, R.id.radio_manual);
        assertFalse(rest.account(USER).get("consentAccepted").getAsBoolean());
        assertTrue(consent.findViewById(R.id.item_next_button).isEnabled()); // the choice is still made
        // Next again while that session is open (LIVENESS_PENDING): the waiting screen, no selfie result.
        Intent pending = chooseAndNext(consent, R.id.radio_manual);
        // The second Next finds the session still open and goes straight to the waiting screen.
        assertEquals(CreateIdentitySelfiePoolingActivity.class.getName(), pending.getComponent().getClassName());
        assertFalse(pending.getBooleanExtra("RESULT_SELFIE_BUNDLE", true));

        // The phone does not move, so the liveness server rejects the capture for motion and the
        // waiting screen gets a false selfie result.
        Activity waiting = capture(consent, toCapture, false).get();
        assertEquals(List.of("REJECTED motion"), liveness.verdicts());
        assertFalse(waiting.getIntent().getBooleanExtra("RESULT_SELFIE_BUNDLE", true));
        // The waiting screen starts an activity, not the service.
        Intent error = next(waiting, false);
        assertEquals(CreateIdentitySelfieErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(TaskError.INVALID_SELFIE_ERROR, error.getSerializableExtra(ErrorActivity.ERROR_BUNDLE_TAG));
        // The error screen is built from that intent to check that the invalid-selfie text is what
        // it shows.
        Activity screen = Robolectric.buildActivity(CreateIdentitySelfieErrorActivity.class, error).setup().get();
        assertEquals(screen.getString(R.string.invalid_selfie_error),
                ((TextView) screen.findViewById(R.id.fragment_error_explanations)).getText().toString());
    }
}
