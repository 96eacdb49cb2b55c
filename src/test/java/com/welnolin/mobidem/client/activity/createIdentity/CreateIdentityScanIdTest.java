/*
 * Runs the ID scan through the capture SDK in landscape, with camera and preview display shadows,
 * then uploads the picture and follows the check task on a test REST server. scanAndUpload opens
 * the scan screen, lets CaptureKit accept the capture's popups and waits for the engine to stop.
 * It then feeds the OK result back and returns the polling screen. What that screen starts next
 * gives the outcome: a JPEG leads to WorkflowManagerService with Step.ID. Bytes that are not a
 * picture lead to the invalid ID error, and a stalled server leads to the error screen without an
 * error extra.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welnolin.idcheckio.sdk.component.CaptureKit;
import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.welnolin.idcheckio.sdk.interfaces.InitStatus;
import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.error.CreateIdentityScanIdErrorActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import stubs.device.ShadowCameraDevice;
import stubs.device.ShadowPreviewDisplay;
import stubs.rest.RestServer;

/** Scan the ID document with the SDK, upload it, follow the check task to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {ShadowCameraDevice.class, ShadowPreviewDisplay.class})
public class CreateIdentityScanIdTest {

    private RestServer rest;

    @Before
    public void signedIn() throws Exception {
        // Each test starts its own server and assigns a user token, so the screens' API calls
        // reach this server as a signed-in user.
        rest = new RestServer().start();
        System.setProperty("mobidem.rest.url", rest.url());
        TokenUtils.assignToken(new TokenResponseModel("user-access", "user-id", "user-refresh", 1800, 300));
    }

    @After
    public void signedOut() throws Exception {
        // Resets the capture SDK state that phoneWithCamera and activateBehindLicence set up, so
        // the next test starts from scratch.
        CaptureKit.reset();
        TokenUtils.resetToken();
        System.clearProperty("mobidem.rest.url");
        rest.stop();
    }

    /** Next on the scan screen, the capture accepted side by side, then the upload screen. */
    private ActivityController<CreateIdentityScanIdPoolingActivity> scanAndUpload(byte[] picture) throws Exception {
        CaptureKit.phoneWithCamera(picture);
        Activity scan = Robolectric.buildActivity(CreateIdentityScanIdActivity.class).setup().get();
        CaptureKit.activateBehindLicence(scan);
        scan.findViewById(R.id.item_next_button).performClick();
        // The capture is started for a result; its intent is kept both to build CaptureActivity
        // and to return the result further down.
        ShadowActivity.IntentForResult toCapture = shadowOf(scan).getNextStartedActivityForResult();
        shadowOf(scan).clearNextStartedActivities(); // the same start, also kept as a plain one

        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, toCapture.intent).setup();
        // Accepts popups until the capture activity finishes itself, then requires that it ended
        // with RESULT_OK.
        CaptureKit.acceptPopupsUntil(capture.get(), "the captured ID", () -> capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        capture.pause().stop().destroy();
        // After destroy the engine must reach WAITING_FOR_RESTART, so a second capture in the same
        // test can start it again.
        CaptureKit.waitFor("engine stopped", () -> Idcheckio.getInitStatus() == InitStatus.WAITING_FOR_RESTART);

        // Delivers the OK result to the scan screen, which then starts the polling screen that is
        // built here.
        shadowOf(scan).receiveResult(toCapture.intent, Activity.RESULT_OK, null);
        return Robolectric.buildActivity(CreateIdentityScanIdPoolingActivity.class, shadowOf(scan).getNextStartedActivity()).setup();
    }

    private static Intent next(Activity waiting, String what, boolean service) {
        // A one-element array lets the lambda keep the intent it found for the return.
        Intent[] next = new Intent[1];
        // service picks between the application's started services and the waiting activity's
        // started activities, polled with the limit 1000 passed to waitFor.
        CaptureKit.waitFor(what, 1000, () -> (next[0] = service
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(waiting).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void anAcceptedIdGoesOnWithTheWorkflow() throws Exception {
        Activity waiting = scanAndUpload(CaptureKit.jpeg()).get();

        Intent workflow = next(waiting, "the workflow", true);
        assertEquals(WorkflowManagerService.class.getName(), workflow.getComponent().getClassName());
        assertEquals(Step.ID, workflow.getSerializableExtra(IntentUtils.CURRENT_STEP_BUNDLE));
    }

    @Test
    public void aRejectedIdShowsTheTaskErrorAndAStalledCheckTimesOut() throws Exception {
        // The uploaded bytes are not an image, and the task ends with INVALID_ID_ERROR.
        ActivityController<CreateIdentityScanIdPoolingActivity> rejected = scanAndUpload("no picture at all".getBytes(StandardCharsets.UTF_8));

        Intent error = next(rejected.get(), "the error screen", false);
        // The polling screen is destroyed before the next upload, as the error screen's launch
        // would clear the task.
        rejected.pause().stop().destroy(); // as the error screen's CLEAR_TASK does
        assertEquals(CreateIdentityScanIdErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(TaskError.INVALID_ID_ERROR, error.getSerializableExtra(ErrorActivity.ERROR_BUNDLE_TAG));
        Activity screen = Robolectric.buildActivity(CreateIdentityScanIdErrorActivity.class, error).setup().get();
        assertEquals(screen.getString(R.string.invalid_id_error),
                ((TextView) screen.findViewById(R.id.fragment_error_explanations)).getText().toString());

        // With processing stalled the check never ends, so the polling screen opens the error
        // screen without any task error.
        rest.setProcessingStalled(true);
        Activity stalled = scanAndUpload(CaptureKit.jpeg()).get();
        Intent timeout = next(stalled, "the timeout screen", false);
        assertEquals(CreateIdentityScanIdErrorActivity.class.getName(), timeout.getComponent().getClassName());
        assertFalse(timeout.hasExtra(ErrorActivity.ERROR_BUNDLE_TAG));
        // The error screen must still open when the error extra is missing.
        assertNotNull(Robolectric.buildActivity(CreateIdentityScanIdErrorActivity.class, timeout).setup().get());
    }
}
