/*
 * Checks the Firebase push path against the test REST server, with three cases. A token refresh
 * event must reach the account's pushToken. A data message with click action "finalization" must
 * move the workflow on from the email polling screen. A message with a title and body must post a
 * notification whose tap starts the workflow again. Each service is run directly through
 * Robolectric, and waitUntil then drives the main looper, because the API answers arrive on other
 * threads.
 */
package com.welnolin.mobidem.client;

import static com.welnolin.mobidem.client.ScreensSupport.TOKEN;
import static com.welnolin.mobidem.client.ScreensSupport.nextService;
import static com.welnolin.mobidem.client.ScreensSupport.open;
import static com.welnolin.mobidem.client.ScreensSupport.runWorkflow;
import static com.welnolin.mobidem.client.ScreensSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.welnolin.mobidem.client.activity.ManualValidationActivity;
import com.welnolin.mobidem.client.activity.createIdentity.CreateIdentityEmailPoolingActivity;
import com.welnolin.mobidem.client.service.ValidationInstanceIDService;
import com.welnolin.mobidem.client.service.ValidationMessagingService;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * The Robolectric application, used below to reach the notification manager that records
     * posted notifications.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ScreensSupport support;

    @Before
    public void setUp() throws IOException {
        // Each test gets a new server and a signed-in TOKEN, so server.account(TOKEN) refers to
        // this test's user.
        support = new ScreensSupport();
    }

    @After
    public void tearDown() {
        // Stops the server and clears the token, URL property and stored email, so a later test
        // starts signed out.
        support.close();
    }

    @Test
    public void newTokenIsSentAndMessagesShowANotificationOrFinishTheEmailCheck() throws Exception {
        Robolectric.buildService(ValidationInstanceIDService.class, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // The token is uploaded asynchronously, and pushToken reads as JSON null until the upload
        // has landed, so the test polls for it.
        waitUntil(() -> !support.server.account(TOKEN).get("pushToken").isJsonNull());
        assertEquals(pushToken, support.server.account(TOKEN).get("pushToken").getAsString());

        // false leaves the email unchecked, so the workflow stops on the email polling screen, as
        // the next assertion requires.
        support.identityDone(false);
        Intent pooling = runWorkflow(new Intent());
        assertEquals(CreateIdentityEmailPoolingActivity.class.getName(), pooling.getComponent().getClassName());
        open(CreateIdentityEmailPoolingActivity.class, pooling);
        // The email is marked checked on the server before the finalization message arrives, and
        // the workflow then ends on the manual validation screen.
        support.server.setEmail(TOKEN, "marie@example.com", true);
        receive(new Intent().putExtra("gcm.n.click_action", "finalization"));
        assertEquals(ManualValidationActivity.class.getName(), runWorkflow(nextService()).getComponent().getClassName());

        receive(new Intent().putExtra("gcm.n.title", "Mobidem").putExtra("gcm.n.body", "Votre identité est vérifiée"));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Mobidem", shadowOf(notification).getContentTitle().toString());
        assertEquals("Votre identité est vérifiée", shadowOf(notification).getContentText().toString());
        // Sending the contentIntent plays the user's tap, which starts WorkflowManagerService;
        // nextService collects that start and runWorkflow runs it to the manual validation screen.
        notification.contentIntent.send();
        assertEquals(ManualValidationActivity.class.getName(), runWorkflow(nextService()).getComponent().getClassName());
    }

    private static void receive(Intent message) {
        // The messaging action makes the service treat the intent as an incoming message, whose
        // gcm.n.* extras carry the click action, title and body.
        message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        Robolectric.buildService(ValidationMessagingService.class, message).create().startCommand(0, 1);
    }
}
