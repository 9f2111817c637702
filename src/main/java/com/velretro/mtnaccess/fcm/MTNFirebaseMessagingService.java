/*
 * Turns each incoming FCM message into one system notification that opens WorkOrderListing. The
 * title and body come from the notification payload, and the "status" entry of the data payload
 * decides whether Reject and Accept actions are added. On Android O and later the notification
 * channel is created before posting. After posting, a "push_refresh" broadcast is sent through the
 * static context when one is set.
 */
package com.velretro.mtnaccess.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderListing;

import java.util.Map;

public class MTNFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Starts at 0 for each service instance and is incremented before use, so the first
     * notification shows the number 1.
     */
    private int numMessages = 0;
    /**
     * updateRunningActivity broadcasts only while this is non-null.
     */
    public static Context context;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        Log.d("FROM", remoteMessage.getFrom());

        sendNotification(notification, data);
    }

    private static final String CHANNEL_NAME = "MTN Access";
    private static final String CHANNEL_DESC = "MTN Access WorkOrder";

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification received, or null for a message with only a data payload.
     * @param data FCM data payload received.
     */
    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        Intent intent;
        // The bundle is empty, so the opened activity receives no extras.
        Bundle bundle = new Bundle();
        String status = data.get("status");
        intent = new Intent(this, WorkOrderListing.class);
        PendingIntent pendingIntent;
        NotificationCompat.Builder notificationBuilder;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Activities above an existing WorkOrderListing in the task are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest.
        pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The null checks let data-only messages through with no title or text.
        notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setContentTitle(notification != null ? notification.getTitle() : null)
                .setContentText(notification != null ? notification.getBody() : null)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notification != null ? notification.getBody() : null))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setContentInfo(getResources().getString(R.string.notification_header))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.transparent_just_mtn)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setNumber(++numMessages);

        if (status != null) {
            // The check ignores case, so "IN_PROCESS" adds both buttons, while "closed" or a
            // missing status adds none. Both actions reuse the notification's pending intent and
            // so open the listing.
            if (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("created") ||
                    status.equalsIgnoreCase("in_process") || status.equalsIgnoreCase("sent_accept")) {
                notificationBuilder.addAction(R.drawable.ic_close, "REJECT", pendingIntent);

                notificationBuilder.addAction(R.drawable.ic_correct, "ACCEPT", pendingIntent);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESC);
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            notificationManager.createNotificationChannel(channel);
        }

        // With a fixed id, each new notification replaces the previous one instead of stacking.
        int notification_id = 0;
        notificationManager.notify(notification_id, notificationBuilder.build());
        updateRunningActivity();
    }

    //This function will notify the running activity that a push message has arrived
    static void updateRunningActivity()
    {
        if(context!=null)
        {
            // Only receivers registered for the "push_refresh" action get this broadcast.
            Intent intent = new Intent("push_refresh");
            context.sendBroadcast(intent);
        }
    }
}
