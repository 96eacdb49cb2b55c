package com.welnolin.mobidem.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.service.WorkflowManagerService;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.TokenUtils;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.Account;
import io.swagger.client.model.ProofStatus;
import io.swagger.client.model.ProofSummary;
import io.swagger.client.model.ProofType;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.rest.RestServer;

/**
 * Shared set-up of the screen tests: the REST stand-in started, the app's client pointed at it
 * (mobidem.rest.url) and a signed-in user's token kept by TokenUtils.
 */
final class ScreensSupport {
    static final String TOKEN = "screens-access-token";

    final RestServer server;

    ScreensSupport() throws IOException {
        server = new RestServer().start();
        System.setProperty("mobidem.rest.url", server.url());
        TokenUtils.assignToken(new TokenResponseModel(TOKEN, "id-token", "refresh-token", 3600, 600));
    }

    void close() {
        server.stop();
        System.clearProperty("mobidem.rest.url");
        TokenUtils.resetToken();
        ConstUtils.deleteCurrentConnectedAccountEmail();
    }

    /** The app's client with the user's token, for what a test arranges on the server. */
    ApiClient client() {
        return ApiUtils.getPublicApiClient().addDefaultHeader("Authorization", "Bearer " + TOKEN);
    }

    Account account() throws ApiException {
        return client().execute("GET", "/account", null, null, Account.class);
    }

    void proof(ProofType type, ProofStatus status) throws ApiException {
        ProofSummary summary = new ProofSummary();
        summary.setType(type);
        summary.setStatus(status);
        client().execute("POST", "/proofs/summary", summary, null, null);
    }

    /** Email given (checked or not), ID and selfie proofs OK. */
    void identityDone(boolean emailChecked) throws ApiException {
        server.setEmail(TOKEN, "marie@example.com", emailChecked);
        proof(ProofType.ID, ProofStatus.OK);
        proof(ProofType.SELFIE, ProofStatus.OK);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs WorkflowManagerService as startService does and returns the screen it opens. */
    static Intent runWorkflow(Intent serviceIntent) {
        Robolectric.buildService(WorkflowManagerService.class, serviceIntent).create().startCommand(0, 1);
        return nextActivity();
    }

    static Intent nextActivity() {
        waitUntil(() -> app().peekNextStartedActivity() != null);
        return app().getNextStartedActivity();
    }

    static Intent nextService() {
        waitUntil(() -> app().peekNextStartedService() != null);
        return app().getNextStartedService();
    }

    /** Runs the main looper (and its clock) until the condition holds; API answers come from other threads. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }
}
