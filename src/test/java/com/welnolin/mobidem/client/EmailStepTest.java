/*
 * Robolectric tests of the e-mail step of identity creation. The first test follows the
 * explanation screen to the e-mail form and checks its local validation. It then checks that a
 * valid address goes to WorkflowManagerService and is stored on the server unverified, and that it
 * later shows on the pooling screen once the ID and selfie proofs are OK. The other tests cover an
 * address the server refuses, and the pooling screen's outcomes for a task uid: finished, failed
 * with an error code, or unknown. Proof tasks are created by real uploads through the support's
 * API client.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.nextActivity;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.runWorkflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailPoolingActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityExplanationActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityScanIdActivity;
import com.welnolin.mobidem.client.activity.error.CreateIdentityEmailErrorActivity;
import com.welnolin.mobidem.client.activity.error.ErrorActivity;
import com.welnolin.mobidem.client.activity.error.ServerErrorActivity;
import com.welnolin.mobidem.client.service.WorkflowManagerService;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.Account;
import io.swagger.client.model.ProofStatus;
import io.swagger.client.model.ProofType;
import io.swagger.client.model.Task;
import io.swagger.client.model.TaskError;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailStepTest {
    private ScreensSupport support;

    @Before
    public void setUp() throws IOException {
        support = new ScreensSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void emailEnteredIsSentUnconfirmedAndTheWorkflowThenWaitsForItsCheck() throws Exception {
        CreateIdentityExplanationActivity explanation = open(CreateIdentityExplanationActivity.class, new Intent());
        explanation.nextButton.performClick();
        Intent emailIntent = nextActivity();
        assertEquals(CreateIdentityEmailActivity.class.getName(), emailIntent.getComponent().getClassName());

        CreateIdentityEmailActivity email = open(CreateIdentityEmailActivity.class, emailIntent);
        // An address with nothing after the at sign keeps next disabled and shows the error view,
        // and the same check clears once it is complete.
        email.emailView.setText("marie@");
        assertFalse(email.nextButton.isEnabled());
        assertEquals(View.VISIBLE, email.emailErrorView.getVisibility());
        email.emailView.setText("marie@example.com");
        assertTrue(email.nextButton.isEnabled());
        email.nextButton.performClick();

        // The click passes the address to the workflow service as an intent extra and also sends
        // it to the server, where it stays unverified.
        Intent workflow = ScreensSupport.nextService();
        assertEquals(WorkflowManagerService.class.getName(), workflow.getComponent().getClassName());
        assertEquals("marie@example.com", workflow.getStringExtra(IntentUtils.EMAIL_BUNDLE));
        Account onServer = support.account();
        assertEquals("marie@example.com", onServer.getEmail());
        assertFalse(onServer.isEmailVerified());
        // Running that service intent moves on to the ID scan and records the address as the
        // connected account's e-mail.
        assertEquals(CreateIdentityScanIdActivity.class.getName(), runWorkflow(workflow).getComponent().getClassName());
        assertEquals("marie@example.com", ConstUtils.getCurrentConnectedAccountEmail());

        // A later run reads the address from the server: with ID and selfie OK it waits for the mail check.
        support.proof(ProofType.ID, ProofStatus.OK);
        support.proof(ProofType.SELFIE, ProofStatus.OK);
        Intent pooling = runWorkflow(new Intent());
        assertEquals(CreateIdentityEmailPoolingActivity.class.getName(), pooling.getComponent().getClassName());
        CreateIdentityEmailPoolingActivity waiting = open(CreateIdentityEmailPoolingActivity.class, pooling);
        // The pooling title embeds the address whose check it is waiting on.
        assertTrue(waiting.titleTextView.getText().toString().contains("marie@example.com"));
    }

    @Test
    public void emailRefusedByTheServerOpensTheEmailErrorScreen() throws Exception {
        CreateIdentityEmailActivity email = open(CreateIdentityEmailActivity.class, new Intent());
        // The server refuses this address, so the e-mail error screen opens and nothing is stored,
        // leaving getEmail null.
        email.emailView.setText("marie.@example.com");
        email.nextButton.performClick();
        assertEquals(CreateIdentityEmailErrorActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(support.account().getEmail());
    }

    @Test
    public void emailCheckTaskEndsFailsOrIsUnknownAndTheErrorScreenRetries() throws Exception {
        // The task for this upload is one the pooling screen treats as done, so it hands control
        // back to the workflow service.
        openCheckMail(upload(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1}));
        assertEquals(WorkflowManagerService.class.getName(), ScreensSupport.nextService().getComponent().getClassName());

        // A text body sent as the recto gives a task that fails with INVALID_ID_ERROR, and the
        // pooling screen passes that code on to the error screen, which shows the matching string.
        openCheckMail(upload("not an image".getBytes()));
        Intent error = nextActivity();
        assertEquals(CreateIdentityEmailErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(TaskError.INVALID_ID_ERROR, error.getSerializableExtra(ErrorActivity.ERROR_BUNDLE_TAG));
        CreateIdentityEmailErrorActivity errorScreen = open(CreateIdentityEmailErrorActivity.class, error);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_id_error), errorScreen.errorExplanationsTextView.getText().toString());
        // Try again leads back to the e-mail form.
        errorScreen.tryAgainLinkTextView.performClick();
        assertEquals(CreateIdentityEmailActivity.class.getName(), nextActivity().getComponent().getClassName());

        // A uid the server has no task for ends on the generic server error screen.
        openCheckMail("unknown-task");
        assertEquals(ServerErrorActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * Posts a one-file ID proof form through the API client and returns the uid of the task the
     * server creates. The temporary file is deleted when the JVM exits, and LinkedHashMap keeps
     * the form parts in insertion order, type before recto.
     */
    private String upload(byte[] recto) throws Exception {
        File file = File.createTempFile("recto", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), recto);
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("type", "ID");
        form.put("recto", file);
        return support.client().<Task>execute("POST", "/proofs/file", null, form, Task.class).getUid();
    }

    /** The email pooling screen waiting on a task, as openCheckMailActivity opens it. */
    private static void openCheckMail(String uidTask) {
        // The intent this call starts is taken with nextActivity and launched with open, so the
        // pooling screen is created with that task uid.
        IntentUtils.openCheckMailActivity(RuntimeEnvironment.getApplication(), "marie@example.com", uidTask);
        open(CreateIdentityEmailPoolingActivity.class, nextActivity());
    }
}
