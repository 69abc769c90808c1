/*
 * Handles Firebase Cloud Messaging callbacks. A new token is handed to handleNewToken. An incoming
 * message that has both a data payload and a notification part is shown as a notification, and
 * tapping it opens MainActivity.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Built again on every call to showForegroundNotification.
     */
    NotificationCompat.Builder notificationBuilder;

    @Override
    public void onNewToken(String token) {
        handleNewToken(token);
    }

    private void handleNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Messages without a data payload, or without a notification part, are only logged.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            // Title and text come from getNotification(), as does the call at the end of this
            // method.
            String title = remoteMessage.getNotification().getTitle();
            String text = remoteMessage.getNotification().getBody();
            showForegroundNotification(title, text);
        }


        remoteMessage.getNotification();
    }



    /**
     * The tap intent uses CLEAR_TOP, so an existing MainActivity comes to the front with any
     * activities above it removed; FLAG_ONE_SHOT lets the PendingIntent be used only once.
     */
    private void showForegroundNotification(String title, String text) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Must match the channel id created below for Android 8.0 and later.
        String channel_id = "my_channel_id_03";

        notificationBuilder = new NotificationCompat.Builder(this, channel_id);
        notificationBuilder.setSmallIcon(R.drawable.store_v);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id has no effect, so calling this
            // for every message is allowed.
            NotificationChannel channel = new NotificationChannel("my_channel_id_03", "message", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // Shows the notification by putting this service in the foreground with the fixed id 6521,
        // so each new message replaces the previous notification.
        startForeground(6521, notificationBuilder.build());

    }
}
