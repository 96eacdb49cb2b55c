/*
 * Drives the account creation screens through the SignIn helpers, against a sign-in server and a
 * REST server. It covers phone number and conditions validation, the login page parameters built
 * from the number and SIM, and storing the tokens and starting WorkflowManagerService after a good
 * login. It also covers the locked number after sign-in and its reset. A refused login, or a
 * changed state or nonce, sends the user back to CreateAccountActivity with the connection error
 * message. A failed token exchange opens CreateAccountErrorActivity instead. follow fetches the
 * page itself and hands its redirect to the WebView's client.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import static com.welnolin.mobidem.client.activity.createAccount.SignIn.NUMBER;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.application;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.auth;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.awaitActivity;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.follow;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.loginPage;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.messageOf;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.next;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.openLoginScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.auth0.android.jwt.JWT;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.error.CreateAccountErrorActivity;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.service.WorkflowManagerService;
import com.welnolin.mobidem.client.utils.SdkUtils;
import com.welnolin.mobidem.client.utils.TokenUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Phone number and conditions, explanation, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @Before
    public void setUp() throws Exception {
        // The sign-in server is started only once and reused, while the REST server is new for
        // each test and receives the tokens the sign-in server issues.
        SignIn.startServers();
    }

    @After
    public void tearDown() {
        // Runs pending main looper work first, so a posted click cannot block later tests, then
        // clears the token and stored email.
        SignIn.stopServers();
    }

    @Test
    public void aValidNumberAndAcceptedConditionsLeadToTheLoginScreen() throws Exception {
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        assertTrue(screen.conditionsView.getText().toString().startsWith("J'accepte les conditions générales"));
        // The camera request interrupted (no results): the SDK is not started as if it were granted.
        Field sdkInit = SdkUtils.class.getDeclaredField("isSdkInit");
        sdkInit.setAccessible(true);
        sdkInit.set(SdkUtils.INSTANCE, false);
        // Empty permission and result arrays are what an interrupted request delivers; the flag
        // must stay false afterwards.
        screen.onRequestPermissionsResult(SdkUtils.REQUEST_PERMISSIONS, new String[0], new int[0]);
        assertFalse((Boolean) sdkInit.get(SdkUtils.INSTANCE));
        // This number makes the error view visible, unlike NUMBER further down.
        screen.phoneNumberView.setText("05 12 34 56 78");
        assertEquals(View.VISIBLE, screen.phoneNumberErrorView.getVisibility());
        screen.conditionsCheck.performClick();
        // The conditions are ticked but the number is invalid, so Next stays disabled: both must
        // be valid before it is enabled.
        assertFalse(screen.nextButton.isEnabled());
        screen.phoneNumberView.setText(NUMBER);
        assertEquals(View.INVISIBLE, screen.phoneNumberErrorView.getVisibility());
        assertTrue(screen.nextButton.isEnabled());
        // Unticking the conditions with a valid number disables Next and shows the conditions
        // error; the third click ticks them again before Next.
        screen.conditionsCheck.performClick();
        assertFalse(screen.nextButton.isEnabled());
        assertEquals(View.VISIBLE, screen.conditionsErrorView.getVisibility());
        screen.conditionsCheck.performClick();

        screen.nextButton.performClick();
        // next checks that the started intent names this class, builds that screen and clears the
        // queue of started activities.
        next(CreateAccountExplanationActivity.class).nextButton.performClick();
        next(CreateAccountAuthenticationActivity.class);
    }

    @Test
    public void theLoginKeepsTheTokensAndStartsTheWorkflow() throws Exception {
        // The page's mcc 208 and mnc 01 parameters below are checked against this SIM operator.
        shadowOf((TelephonyManager) application().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("20801");
        CreateAccountAuthenticationActivity login = openLoginScreen(NUMBER);
        Uri page = Uri.parse(loginPage(login));
        assertTrue(page.toString().startsWith(auth.url() + "/auth?"));
        // The typed 06 12 34 56 78 becomes +33612345678: the spaces are removed and the leading 0
        // is replaced with +33.
        assertEquals("+33612345678", page.getQueryParameter("login_hint"));
        assertEquals("208", page.getQueryParameter("mcc"));
        assertEquals("01", page.getQueryParameter("mnc"));
        assertEquals("openid birthdate", page.getQueryParameter("scope"));
        // A picture of the page fails to load: the login goes on.
        WebView web = login.mobileConnectWebView;
        // The failure is for a sub-resource (isForMainFrame false) with a host lookup error, and
        // the screen must not finish because of it.
        shadowOf(web).getWebViewClient().onReceivedError(web, subResource(page + "/logo.png"), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertFalse(login.isFinishing());

        // The page is followed unchanged, so its state and nonce match and the redirect completes
        // the login.
        follow(login, page.toString());
        Intent service = SignIn.awaitService();
        assertEquals(WorkflowManagerService.class.getName(), service.getComponent().getClassName());
        // The nonce sent on the page must come back as the nonce claim of the stored id token.
        assertEquals(page.getQueryParameter("nonce"), new JWT(TokenUtils.getToken().getIdToken()).getClaim("nonce").asString());
        assertTrue(SettingsHelper.retrieveConditionsValidated(application()));
    }

    /**
     * Builds a GET request that is not for the main frame and has no headers, to pass to
     * onReceivedError.
     */
    private static WebResourceRequest subResource(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void aSignedInNumberIsLockedUntilTheUserResetsIt() throws Exception {
        SignIn.runWorkflow(SignIn.signIn(NUMBER));
        // await waits only for a non-null value, so false is mapped to null to keep polling until
        // the push token is marked sent.
        SignIn.await(() -> SettingsHelper.isTokenSent(application()) ? true : null);
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.phoneRemoveLockView.getVisibility());
        assertEquals(View.INVISIBLE, screen.containerConditionsView.getVisibility());
        // The stored number is shown without its spaces, and Next is enabled without ticking the
        // conditions again.
        assertEquals("0612345678", screen.phoneNumberView.getText().toString());
        assertTrue(screen.nextButton.isEnabled());

        // Removing the lock resets the conditions, first launch and token-sent flags and drops the
        // token, so getToken throws.
        screen.phoneRemoveLockView.performClick();
        assertEquals(View.GONE, screen.phoneRemoveLockView.getVisibility());
        assertEquals("", screen.phoneNumberView.getText().toString());
        assertFalse(screen.nextButton.isEnabled());
        assertFalse(SettingsHelper.retrieveConditionsValidated(application()));
        assertTrue(SettingsHelper.isFirstLaunch(application()));
        assertFalse(SettingsHelper.isTokenSent(application()));
        assertThrows(TokenException.class, TokenUtils::getToken);
    }

    @Test
    public void aRefusedLoginOrAMismatchedStateOrNonceRestartsTheAppAndAFailedExchangeShowsTheError() throws Exception {
        String failed = application().getString(R.string.error_url_connexion);
        // The sign-in server refuses this number, which is the +33 form of the 07 number typed
        // below.
        auth.refuse("+33712345678");
        CreateAccountAuthenticationActivity login = openLoginScreen("07 12 34 56 78");
        follow(login, loginPage(login));
        // After the refusal the app starts CreateAccountActivity again, carrying the connection
        // error in MESSAGE_BUNDLE.
        assertEquals(failed, messageOf(awaitActivity()));

        login = openLoginScreen(NUMBER);
        String page = loginPage(login);
        String state = Uri.parse(page).getQueryParameter("state");
        // Replacing the state value in the URL makes the redirect carry a state the screen did not
        // send.
        follow(login, page.replace(state, "another-state"));
        assertEquals(failed, messageOf(awaitActivity()));

        login = openLoginScreen(NUMBER);
        page = loginPage(login);
        follow(login, page.replace(Uri.parse(page).getQueryParameter("nonce"), "another-nonce"));
        assertEquals(failed, messageOf(awaitActivity()));
        // None of the rejected logins above may leave a token behind.
        assertThrows(TokenException.class, TokenUtils::getToken);

        login = openLoginScreen(NUMBER);
        // Another client id lets the login through but makes the token exchange fail, which opens
        // the error screen rather than a message.
        follow(login, loginPage(login).replace("client_id=YOUR_CLIENT_ID", "client_id=another-client"));
        CreateAccountErrorActivity error = next(CreateAccountErrorActivity.class);
        assertThrows(TokenException.class, TokenUtils::getToken);
        // Try again leads back to CreateAccountActivity without any message.
        error.tryAgainLinkTextView.performClick();
        assertNull(messageOf(awaitActivity()));
    }
}
