/*
 * Handles Firebase Cloud Messaging pushes that carry a notification payload. A click action of
 * "finalization" becomes an in-process LocalBroadcastManager broadcast with that same action
 * string, so listening components can react without any visible notification; every other
 * notification is rebuilt as a system notification whose tap starts WorkflowManagerService.
 * createNotificationManager makes sure the "mobidem" channel exists on Android O and later before
 * the notification is posted.
 */
package com.welnolin.mobidem.client.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnolin.mobidem.client.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Service for managing notification received from firebase
 */
public class ValidationMessagingService extends FirebaseMessagingService {
    private static final String TAG = "ValidationMessagingSrvc";

    /**
     * Fixed request code for the PendingIntent, so every notification's tap action refers to the
     * same PendingIntent slot.
     */
    private static final int INTENT_CODE = 16278;
    /**
     * Fixed notification ID, so a new message replaces the one still on screen instead of stacking
     * a second one.
     */
    private static final int NOTIFICATION_CODE = 40929;

    /**
     * Call when a remote message is received
     *
     * @param remoteMessage : remote message object from firebase
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Messages with only a data payload have no notification object and are dropped here.
        if (notification != null) {
            // The string compare is done on the constant, so a null click action simply falls
            // through to the visible notification.
            if ("finalization".equals(notification.getClickAction())) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                Intent intent = new Intent("finalization");
                localBroadcastManager.sendBroadcast(intent);
            } else {
                sendNotification(notification.getTitle(), notification.getBody());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title   FCM message title.
     * @param message FCM message body.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, WorkflowManagerService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap start the service once; FLAG_IMMUTABLE fixes the intent
        // contents, and recent Android versions require a mutability flag to be given.
        PendingIntent pendingIntent = PendingIntent.getService(this, INTENT_CODE, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The channel ID must match the one created in createNotificationManager; before Android O
        // the compat builder does not use it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "mobidem")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = createNotificationManager(this);

        notificationManager.notify(NOTIFICATION_CODE, notificationBuilder.build());
    }

    private NotificationManager createNotificationManager(Context context) {
        // Channels exist only from API 26; creating a channel that already exists with the same
        // values does nothing, so repeating this on every message does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("mobidem", "mobidem", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return notificationManager;
        } else {
            return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }
}
