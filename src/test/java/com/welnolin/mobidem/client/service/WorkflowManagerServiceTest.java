/*
 * Checks how the workflow service routes a signed-in user to a screen. The SignIn helpers start
 * and stop the shared servers around each test, sign in, and run the service. runWorkflow returns
 * the intent the service started, or one that messageOf turns into an error text. The routing test
 * builds a separate account on the local REST server for each case: a random bearer, an account
 * status, an email with its verified flag, and proof summaries. It then assigns that bearer as the
 * current token and checks which activity the service opens and with which extras.
 */
package com.welnolin.mobidem.client.service;

import static com.welnolin.mobidem.client.activity.createAccount.SignIn.NUMBER;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.application;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.await;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.messageOf;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.rest;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.runWorkflow;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.DeleteActivity;
import com.welnolin.mobidem.client.activity.HomeIdentityActivity;
import com.welnolin.mobidem.client.activity.ManualValidationActivity;
import com.welnolin.mobidem.client.activity.MergedActivity;
import com.welnolin.mobidem.client.activity.createAccount.SignIn;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailPoolingActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityExplanationActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityScanIdActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentitySelfieActivity;
import com.welnolin.mobidem.client.activity.error.InfoActivity;
import com.welnolin.mobidem.client.activity.error.ManualValidationErrorActivity;
import com.welnolin.mobidem.client.activity.error.NoBirthPlaceActivity;
import com.welnolin.mobidem.client.activity.selectBirthCity.SelectBirthCityActivity;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.TokenUtils;

import io.swagger.client.model.AccountStatus;
import io.swagger.client.model.SuspensionReason;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The workflow after sign-in, and its routing table. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowManagerServiceTest {

    @Before
    public void setUp() throws Exception {
        SignIn.startServers();
    }

    @After
    public void tearDown() {
        SignIn.stopServers();
    }

    @Test
    public void afterSignInTheAccountIsFetchedThePushTokenAndDeviceSentOnceAndTheNextStepOpened() throws Exception {
        // signIn returns the workflow intent, and running it yields the first screen after
        // sign-in.
        Intent screen = runWorkflow(signIn(NUMBER));
        assertEquals(CreateIdentityExplanationActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(CreateIdentityExplanationActivity.class, screen).setup();
        // The lambda yields null until the push token is marked as sent, then true, which is what
        // await is given to stop on.
        await(() -> SettingsHelper.isTokenSent(application()) ? true : null);
        JsonObject account = rest.account(TokenUtils.getToken().getAccessToken());
        // The account on the REST server now holds the push token and the device's OS release.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), account.get("pushToken").getAsString());
        assertEquals(Build.VERSION.RELEASE, account.getAsJsonObject("device").get("version").getAsString());
        assertFalse(SettingsHelper.isFirstLaunch(application()));

        // The system restarts the sticky service with no intent.
        assertEquals(CreateIdentityExplanationActivity.class.getName(), runWorkflow(null).getComponent().getClassName());
    }

    @Test
    public void everyAccountStatusAndStepOpensItsScreen() throws Exception {
        // The three statuses below all route to the manual validation error, even with no email
        // and no proofs.
        for (AccountStatus status : new AccountStatus[] {AccountStatus.ERROR, AccountStatus.OWNER_CHANGE, AccountStatus.SIM_TERMINATION}) {
            assertRoute(ManualValidationErrorActivity.class, account(status, null, false));
        }
        for (AccountStatus status : new AccountStatus[] {AccountStatus.PIN_LOCKED, AccountStatus.PIN_RESET,
                AccountStatus.PIN_UNLOCKED, AccountStatus.SIM_SWAP, AccountStatus.MSISDN_CHANGE}) {
            assertRoute(InfoActivity.class, account(status, null, false));
        }
        // MERGED routes to its own screen even when the email is verified and both proofs are OK.
        assertRoute(MergedActivity.class, account(AccountStatus.MERGED, "a@b.fr", true, "ID", "OK", "SELFIE", "OK"));

        // Deleting a PENDING account through the API routes it to the delete screen with 30 days
        // left and a user-request reason.
        String deleted = account(AccountStatus.PENDING, "a@b.fr", true);
        call("DELETE", deleted, "/account", null);
        Intent delete = assertRoute(DeleteActivity.class, deleted);
        assertEquals(30, delete.getIntExtra(IntentUtils.DAY_DELETE_BUNDLE, 0));
        assertEquals(SuspensionReason.USER_REQUEST, delete.getSerializableExtra(IntentUtils.SUSPENSION_REASON));

        // Without an email, ID OK still leads back to the explanation screen.
        assertRoute(CreateIdentityExplanationActivity.class, account(AccountStatus.PENDING, null, false, "ID", "OK"));
        // With an email, a missing, ERROR or PENDING ID proof leads to the ID scan.
        assertRoute(CreateIdentityScanIdActivity.class, account(AccountStatus.PENDING, "a@b.fr", false));
        assertRoute(CreateIdentityScanIdActivity.class, account(AccountStatus.PENDING, "a@b.fr", false, "ID", "ERROR"));
        assertRoute(CreateIdentityScanIdActivity.class, account(AccountStatus.PENDING, "a@b.fr", false, "ID", "PENDING"));
        // A verified email with ID OK leads to the selfie, and so does a PENDING selfie.
        assertRoute(CreateIdentitySelfieActivity.class, account(AccountStatus.PENDING, "a@b.fr", true, "ID", "OK"));
        assertRoute(CreateIdentitySelfieActivity.class, account(AccountStatus.PENDING, "a@b.fr", true, "ID", "OK", "SELFIE", "PENDING"));
        // Both proofs OK with an unverified email lead to the email waiting screen, which is given
        // the email.
        Intent checkMail = assertRoute(CreateIdentityEmailPoolingActivity.class,
                account(AccountStatus.PENDING, "a@b.fr", false, "ID", "OK", "SELFIE", "OK"));
        assertEquals("a@b.fr", checkMail.getStringExtra(IntentUtils.EMAIL_BUNDLE));
        // WARN, and PENDING with everything done, both lead to manual validation.
        assertRoute(ManualValidationActivity.class, account(AccountStatus.WARN, "a@b.fr", true, "ID", "OK", "SELFIE", "OK"));
        assertRoute(ManualValidationActivity.class, account(AccountStatus.PENDING, "a@b.fr", true, "ID", "OK", "SELFIE", "OK"));
        // TO_FINALIZE with no candidate birthplace leads to NoBirthPlaceActivity; once one
        // candidate is added to the same kind of account, it leads to the city choice.
        assertRoute(NoBirthPlaceActivity.class, account(AccountStatus.TO_FINALIZE, "a@b.fr", true, "ID", "OK", "SELFIE", "OK"));
        String finalize = account(AccountStatus.TO_FINALIZE, "a@b.fr", true, "ID", "OK", "SELFIE", "OK");
        rest.addCandidateBirthplace(finalize, "75056", "Paris");
        assertRoute(SelectBirthCityActivity.class, finalize);
        // Status OK leads home even while the ID is WILL_EXPIRE.
        assertRoute(HomeIdentityActivity.class, account(AccountStatus.OK, "a@b.fr", true, "ID", "WILL_EXPIRE", "SELFIE", "OK"));
        // EXPIRED does not start a screen but gives the account creation error text.
        assertEquals(application().getString(R.string.account_create_error),
                messageOf(route(account(AccountStatus.EXPIRED, "a@b.fr", true, "ID", "OK", "SELFIE", "OK"))));

        // Kept last: with the REST server down, any bearer gives the explanations error text for
        // the rest of the test.
        rest.stop();
        assertEquals(application().getString(R.string.identity_create_explanations_error), messageOf(route("any")));
    }

    /** A signed-in account with this status, email and proofs (type, status pairs); returns its bearer. */
    private static String account(AccountStatus status, String email, boolean verified, String... proofs) throws IOException {
        // A random bearer keeps each case's account apart on the shared server.
        String bearer = UUID.randomUUID().toString();
        rest.setAccountStatus(bearer, status);
        rest.setEmail(bearer, email, verified);
        // Proofs are read in pairs, so ("ID", "OK", "SELFIE", "PENDING") posts two summaries; an
        // odd count throws ArrayIndexOutOfBoundsException at proofs[i + 1].
        for (int i = 0; i < proofs.length; i += 2) {
            call("POST", bearer, "/proofs/summary", "{\"type\":\"" + proofs[i] + "\",\"status\":\"" + proofs[i + 1] + "\"}");
        }
        return bearer;
    }

    private static Intent route(String bearer) {
        // Only the bearer matters to the route; the other token fields are left empty.
        TokenUtils.assignToken(new TokenResponseModel(bearer, "", "", 1800, 300));
        return runWorkflow(new Intent(application(), WorkflowManagerService.class));
    }

    /**
     * Returns the intent so callers can also check its extras.
     */
    private static Intent assertRoute(Class<? extends Activity> screen, String bearer) {
        Intent intent = route(bearer);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void call(String method, String bearer, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(rest.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        // A body and its JSON content type are sent only when json is not null.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status below 300 counts as success; anything else fails the test.
        assertTrue(connection.getResponseCode() < 300);
        connection.disconnect();
    }
}
