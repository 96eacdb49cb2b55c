package com.welnolin.mobidem.client.activity.createAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.welnolin.mobidem.client.service.WorkflowManagerService;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.TokenUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.auth.SignInServer;
import stubs.rest.RestServer;

/**
 * Shared by the sign-in, workflow and token tests: the REST and sign-in stand-ins, and the user's
 * way through the real screens from CreateAccountActivity to the started WorkflowManagerService.
 */
public final class SignIn {

    public static final String NUMBER = "06 12 34 56 78";

    /** One per run: KeyCloakUtils reads mobidem.auth.url once. */
    public static SignInServer auth;
    public static RestServer rest;

    private SignIn() {
    }

    public static void startServers() throws IOException {
        if (auth == null) {
            auth = new SignInServer().start();
            System.setProperty("mobidem.auth.url", auth.url());
        }
        rest = new RestServer().start();
        System.setProperty("mobidem.rest.url", rest.url());
        auth.onTokens(rest::bindToken);
    }

    /** Also runs what the last click posted: ButterKnife takes no click until then, in any later test. */
    public static void stopServers() {
        shadowOf(Looper.getMainLooper()).idle();
        rest.stop();
        TokenUtils.resetToken();
        ConstUtils.deleteCurrentConnectedAccountEmail();
    }

    /** Types the number, accepts the conditions, Next, Next: the login screen. */
    public static CreateAccountAuthenticationActivity openLoginScreen(String number) {
        CreateAccountActivity account = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        shadowOf(application()).clearNextStartedActivities();
        account.phoneNumberView.setText(number);
        account.conditionsCheck.performClick();
        account.nextButton.performClick();
        next(CreateAccountExplanationActivity.class).nextButton.performClick();
        return next(CreateAccountAuthenticationActivity.class);
    }

    /** The whole sign-in; returns the intent that starts WorkflowManagerService. */
    public static Intent signIn(String number) throws IOException {
        CreateAccountAuthenticationActivity login = openLoginScreen(number);
        follow(login, loginPage(login));
        return awaitService();
    }

    public static String loginPage(CreateAccountAuthenticationActivity login) {
        return shadowOf(login.mobileConnectWebView).getLastLoadedUrl();
    }

    /** Opens the page at the sign-in stand-in and hands its redirect to the page's WebViewClient. */
    public static void follow(CreateAccountAuthenticationActivity login, String page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        WebView webView = login.mobileConnectWebView;
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }

    /** Starts the activity the app asked for and checks it is of this class. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = awaitActivity();
        assertEquals(type.getName(), String.valueOf(intent.getComponent() == null ? intent : intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(application()).clearNextStartedActivities();
        return activity;
    }

    /** Runs the workflow service as started with this intent (null: a sticky restart); returns the screen it opens. */
    public static Intent runWorkflow(Intent service) {
        WorkflowManagerService workflow = Robolectric.buildService(WorkflowManagerService.class).create().get();
        workflow.onStartCommand(service, 0, 1);
        return awaitActivity();
    }

    public static Intent awaitActivity() {
        return await(() -> shadowOf(application()).getNextStartedActivity());
    }

    public static Intent awaitService() {
        return await(() -> shadowOf(application()).getNextStartedService());
    }

    /** Runs the main looper until the value comes (the app's calls answer on other threads). */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("nothing came");
        return null;
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    public static String messageOf(Intent createAccount) {
        assertEquals(CreateAccountActivity.class.getName(), String.valueOf(createAccount.getComponent() == null ? createAccount : createAccount.getComponent().getClassName()));
        return createAccount.getStringExtra("MESSAGE_BUNDLE");
    }
}
