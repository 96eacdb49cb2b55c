/*
 * Checks the token states that TokenUtils.getToken reports and how the workflow service reacts to
 * them. An access token that has expired is renewed and the route goes on to the same screen. A
 * missing token, a refresh the sign-in server rejects, or an expired refresh token makes the
 * service show the session error instead.
 */
package com.welnolin.mobidem.client.utils;

import static com.welnolin.mobidem.client.activity.createAccount.SignIn.NUMBER;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.application;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.messageOf;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.rest;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.runWorkflow;
import static com.welnolin.mobidem.client.activity.createAccount.SignIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import com.welnolin.mobidem.authentication.model.TokenModel;
import com.welnolin.mobidem.authentication.model.TokenResponseModel;
import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.createAccount.SignIn;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityScanIdActivity;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.service.WorkflowManagerService;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bearer token of the API calls, its refresh, and the session error. */
@RunWith(RobolectricTestRunner.class)
public class TokenUtilsTest {

    @Before
    public void setUp() throws Exception {
        SignIn.startServers();
    }

    @After
    public void tearDown() {
        SignIn.stopServers();
    }

    @Test
    public void anExpiredAccessTokenIsRenewedAndAnExpiredSessionRestartsTheApp() throws Exception {
        Intent workflow = signIn(NUMBER);
        TokenModel signedIn = TokenUtils.getToken();
        // An unverified email makes the route land on the ID scan, giving a fixed screen to
        // compare after renewal.
        rest.setEmail(signedIn.getAccessToken(), "a@b.fr", false);
        assertEquals(CreateIdentityScanIdActivity.class.getName(), runWorkflow(workflow).getComponent().getClassName());

        // An expiry of now makes the access token expired; the service renews it, so the same
        // screen follows under a new access token.
        signedIn.setExpirationDate(new Date());
        assertEquals(CreateIdentityScanIdActivity.class.getName(), runWorkflow(workflow).getComponent().getClassName());
        TokenModel refreshed = TokenUtils.getToken();
        assertNotEquals(signedIn.getAccessToken(), refreshed.getAccessToken());

        refreshed.setRefreshExpirationDate(new Date());
        // Once the refresh token has expired too, no renewal is possible and the session error
        // follows.
        assertEquals(application().getString(R.string.error_session), messageOf(runWorkflow(workflow)));
    }

    @Test
    public void aTokenThatCannotBeUsedOrRenewedEndsTheSession() {
        String sessionError = application().getString(R.string.error_session);
        Intent workflow = new Intent(application(), WorkflowManagerService.class);
        // Before any token is assigned, getToken throws with TOKEN_UNDEFINED.
        assertEquals(TokenState.TOKEN_UNDEFINED, assertThrows(TokenException.class, TokenUtils::getToken).getTokenState());
        assertEquals(sessionError, messageOf(runWorkflow(workflow)));

        // With a last argument of zero, the test expects the access token to count as already
        // expired.
        TokenUtils.assignToken(new TokenResponseModel("access", "", "refresh", 1800, 0));
        assertEquals(TokenState.ACCESS_TOKEN_EXPIRED, assertThrows(TokenException.class, TokenUtils::getToken).getTokenState());
        assertEquals(sessionError, messageOf(runWorkflow(workflow)));
        // A refresh token the sign-in does not know.
        ConstUtils.temporarilySaveCurrentConnectedAccountEmail("a@b.fr");
        assertEquals(sessionError, messageOf(runWorkflow(workflow)));
        // After the failed refresh, the saved account email is cleared.
        assertNull(ConstUtils.getCurrentConnectedAccountEmail());

        // With both trailing arguments zero, the test expects the refresh token to count as
        // expired as well.
        TokenUtils.assignToken(new TokenResponseModel("access", "", "refresh", 0, 0));
        assertEquals(TokenState.REFRESH_TOKEN_EXPIRED, assertThrows(TokenException.class, TokenUtils::getToken).getTokenState());
        assertEquals(sessionError, messageOf(runWorkflow(workflow)));
    }
}
