/*
 * Puts the app into the foreground with a minimal, low-priority notification and then starts
 * FloatButtonService. Each start command runs showForegroundNotification, which rebuilds the
 * channel and the notification and calls startForeground under id 999. onDestroy takes that
 * notification down again. The service is only started, never bound, and START_NOT_STICKY keeps
 * the system from recreating it after it is killed.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class NotifiPhantomService extends Service {
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent serviceIntent;
    PendingIntent pendingIntent;
    /**
     * Same channel id that NotifiService uses, so both services post into one channel.
     */
    String channelId = "my_channel_id_01";

    public void showForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions the builder's PRIORITY_MIN alone sets
        // how prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // このアプリ専用のチャンネルを設定する必要あり
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Voice Recorder",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Voice Recorder");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        try {
            serviceIntent = null;
            pendingIntent = null;
            notificationBuilder = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        // The notification carries only an icon and minimum priority, and setWhen(0) gives it a
        // fixed timestamp instead of the build time.
        notificationBuilder = new NotificationCompat.Builder(NotifiPhantomService.this, channelId);
        notificationBuilder.setSmallIcon(R.mipmap.icon_notifi);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setWhen(0);
        // Id 999 differs from NotifiService's 111, so the two services' notifications do not
        // replace each other.
        startForeground(999, notificationBuilder.build());
        Intent floatIntent = new Intent(getApplicationContext(), FloatButtonService.class);
        floatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(floatIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        return START_NOT_STICKY;
    }
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
