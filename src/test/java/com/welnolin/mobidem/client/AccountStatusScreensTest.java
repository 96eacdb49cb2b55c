/*
 * Opens the account screens of the client app under Robolectric and checks their text and where
 * their buttons lead. Each test sets an account status or proof state through ScreensSupport and
 * builds the routing intent with runWorkflow. It then opens the resulting activity with open,
 * clicks a button and compares the next started activity or service by class name. State set
 * through support persists within a test, so later steps in a test depend on earlier ones.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.nextActivity;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.runWorkflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welnolin.mobidem.client.activity.CongratulationActivity;
import com.welnolin.mobidem.client.activity.DeleteActivity;
import com.welnolin.mobidem.client.activity.ManualValidationActivity;
import com.welnolin.mobidem.client.activity.MergedActivity;
import com.welnolin.mobidem.client.activity.createAccount.CreateAccountActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailPoolingActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityExplanationActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityScanIdActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentitySelfieActivity;
import com.welnolin.mobidem.client.activity.error.DeleteErrorActivity;
import com.welnolin.mobidem.client.activity.error.ErrorActivity;
import com.welnolin.mobidem.client.activity.error.InfoActivity;
import com.welnolin.mobidem.client.activity.error.ManualValidationErrorActivity;
import com.welnolin.mobidem.client.activity.error.ServerErrorActivity;
import com.welnolin.mobidem.client.activity.error.SessionErrorActivity;
import com.welnolin.mobidem.client.service.WorkflowManagerService;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.AccountStatus;
import io.swagger.client.model.ProofStatus;
import io.swagger.client.model.ProofType;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp, where construction may throw IOException, and closed in tearDown after
     * every test.
     */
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
    public void workflowOpensTheScreenOfEachAccountStatusAndItsButtonGoesOn() throws Exception {
        // ERROR routes to the manual validation error screen, whose contact link mentions the
        // client service.
        ManualValidationErrorActivity manualError = open(ManualValidationErrorActivity.class, routeWith(AccountStatus.ERROR));
        assertTrue(manualError.contactLinkView.getText().toString().contains("service client"));

        InfoActivity info = open(InfoActivity.class, routeWith(AccountStatus.SIM_SWAP));
        assertEquals(context.getString(R.string.title_sim_swap), info.titleTextView.getText().toString());
        // At this point next on the info screen leads to the identity explanation screen; the
        // second test shows the target shifting with identity and proof state.
        info.nextButton.performClick();
        assertNext(CreateIdentityExplanationActivity.class);

        MergedActivity merged = open(MergedActivity.class, routeWith(AccountStatus.MERGED));
        assertEquals(context.getString(R.string.merged_title), text(merged, R.id.fragment_account_status_title));
        merged.findViewById(R.id.item_next_button).performClick();
        assertNext(CreateAccountActivity.class);

        // Marks identity done before WARN; the manual validation button then starts
        // WorkflowManagerService rather than an activity.
        support.identityDone(true);
        ManualValidationActivity manual = open(ManualValidationActivity.class, routeWith(AccountStatus.WARN));
        assertEquals(context.getString(R.string.manual_validation_explanation), text(manual, R.id.fragment_account_status_explanations));
        manual.findViewById(R.id.item_next_button).performClick();
        assertEquals(WorkflowManagerService.class.getName(), ScreensSupport.nextService().getComponent().getClassName());

        // Issues a DELETE on /account through the client, after which routing opens the delete
        // screen with its delay and reason text.
        support.client().execute("DELETE", "/account", null, null, null);
        DeleteActivity delete = open(DeleteActivity.class, runWorkflow(new Intent()));
        assertEquals("Votre compte sera supprimé dans 30 jour(s).\nMotif : USER_REQUEST", text(delete, R.id.fragment_account_status_explanations));
        delete.findViewById(R.id.item_next_button).performClick();
        assertNext(CreateIdentitySelfieActivity.class);
    }

    @Test
    public void infoScreenTextFollowsTheStatusAndNextTheFirstUnfinishedStep() throws Exception {
        assertInfo(AccountStatus.MSISDN_CHANGE, R.string.title_msisdn_changed, R.string.explanation_msisdn_changed);
        assertInfo(AccountStatus.PIN_RESET, R.string.title_pin_reset, R.string.explanation_pin_reset);
        assertInfo(AccountStatus.PIN_UNLOCKED, R.string.title_pin_reset, R.string.explanation_pin_reset);
        // PIN_UNLOCKED reuses the PIN_RESET texts, and PIN_LOCKED replaces the next button with a
        // link.
        InfoActivity locked = assertInfo(AccountStatus.PIN_LOCKED, R.string.title_pin_locked, R.string.explanation_pin_locked);
        assertEquals(View.GONE, locked.nextButton.getVisibility());
        assertEquals(View.VISIBLE, locked.linkText.getVisibility());

        // The steps below build on each other: each proof change adds to the state the previous
        // lines left, and next goes to the first step still to do.
        support.identityDone(false);
        assertInfoNext(CreateIdentityEmailPoolingActivity.class);
        support.proof(ProofType.ID, ProofStatus.ERROR);
        assertInfoNext(CreateIdentityScanIdActivity.class);
        // An ID proof in WILL_EXPIRE does not lead back to the scan, and the selfie in ERROR sends
        // next to the selfie screen.
        support.proof(ProofType.ID, ProofStatus.WILL_EXPIRE);
        support.proof(ProofType.SELFIE, ProofStatus.ERROR);
        assertInfoNext(CreateIdentitySelfieActivity.class);
        support.identityDone(true);
        // With identity done, the remaining target is account creation.
        assertInfoNext(CreateAccountActivity.class);
    }

    @Test
    public void screensOpenedDirectlyShowTheirMessageAndTheirButtonsGoWhereTheCodeSays() throws Exception {
        IntentUtils.openCongratulationActivity(context, support.account());
        CongratulationActivity congratulation = open(CongratulationActivity.class, nextActivity());
        assertTrue(text(congratulation, R.id.fragment_account_status_explanations).contains(support.account().getPhoneNumber()));
        congratulation.findViewById(R.id.item_next_button).performClick();
        assertEquals(WorkflowManagerService.class.getName(), ScreensSupport.nextService().getComponent().getClassName());

        IntentUtils.openServerErrorActivity(congratulation);
        ServerErrorActivity serverError = open(ServerErrorActivity.class, nextActivity());
        assertError(serverError, R.string.fragment_server_error, R.string.fragment_server_error_button);
        // assertError has already clicked try again, which leaves the server error screen
        // finishing.
        assertTrue(serverError.isFinishing());

        // The session and delete error screens also open from a bare Intent; their try again links
        // go to account creation and to the selfie screen.
        assertError(open(SessionErrorActivity.class, new Intent()), R.string.fragment_manual_validation_session_error, R.string.fragment_manual_validation_session_error_button);
        assertNext(CreateAccountActivity.class);
        assertError(open(DeleteErrorActivity.class, new Intent()), R.string.delete_error, R.string.try_again);
        assertNext(CreateIdentitySelfieActivity.class);
    }

    private Intent routeWith(AccountStatus status) {
        // Sets the status for TOKEN, then returns the intent runWorkflow builds, which open then
        // starts.
        support.server.setAccountStatus(TOKEN, status);
        return runWorkflow(new Intent());
    }

    /**
     * Returns the screen so the caller can check more of its views, as the PIN_LOCKED case does.
     */
    private InfoActivity assertInfo(AccountStatus status, int title, int explanation) {
        InfoActivity info = open(InfoActivity.class, routeWith(status));
        assertEquals(context.getString(title), info.titleTextView.getText().toString());
        assertEquals(context.getString(explanation), info.explanationsTextView.getText().toString());
        return info;
    }

    private void assertInfoNext(Class<?> screen) {
        // SIM_SWAP only serves to reach the info screen; the destination comes from the identity
        // and proof state set beforehand.
        open(InfoActivity.class, routeWith(AccountStatus.SIM_SWAP)).nextButton.performClick();
        assertNext(screen);
    }

    /** Shows the message, labels try again, and clicks it. */
    private void assertError(ErrorActivity screen, int message, int tryAgain) {
        assertEquals(context.getString(message), screen.errorExplanationsTextView.getText().toString());
        assertEquals(context.getString(tryAgain), screen.tryAgainLinkTextView.getText().toString());
        // The click comes last so the caller's next assertion sees where try again led.
        screen.tryAgainLinkTextView.performClick();
    }

    private static void assertNext(Class<?> screen) {
        // Compares only the class name of the intent's component, not its extras.
        assertEquals(screen.getName(), nextActivity().getComponent().getClassName());
    }

    private static String text(Activity screen, int id) {
        // The id must name a TextView in the screen, or the cast fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
