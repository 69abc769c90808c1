/*
 * Keeps the app in the foreground with an ongoing notification whose buttons drive recording. Each
 * action opens one of the start, stop, pause or resume activities, which start relay services that
 * send pause or resume extras back here. onStartCommand reads those extras and the shared "voice"
 * preferences, then picks one of four builders to rebuild the notification under id 111. The
 * statusbar_control preference chooses between a start/stop/pause-or-resume layout and a
 * stop/pause-or-resume layout. floating_button decides whether FloatButtonService is told about
 * each change.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class NotifiService extends Service {
    NotificationCompat.Builder notificationBuilder;
    private  SharedPreferences preferences = null;
    NotificationManager notificationManager;
    /**
     * NotifiPhantomService creates a channel under this same id.
     */
    String channelId = "my_channel_id_01";
    /**
     * These are set from the intent extras on each command. recording is also forced true by the
     * recording_tyuu preference, so it can be true without the extra.
     */
    boolean paused = false;
    boolean resumed = false;
    boolean recording = false;
    /**
     * Created on first use and reused by every builder, so all variants open MainActivity when
     * tapped.
     */
    Intent mainIntent;
    /**
     * Builds the recording notification used when the status-bar controls are off. It has stop and
     * pause actions, maximum priority, and an icon chosen by the recording field.
     */
    public void showRecordingNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Each builder recreates the channel before posting. Channels exist only from API 26, and
        // creating one with an existing id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // このアプリ専用のチャンネルを設定する必要あり
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Voice Recorder",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Voice Recorder");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(NotifiService.this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.te96));


        // The two ifs cover both values of recording, so exactly one icon is set.
        if (!recording) {notificationBuilder.setSmallIcon(R.mipmap.icon_notifi);}
        if (recording) {notificationBuilder.setSmallIcon(R.mipmap.recording);}
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        if(mainIntent==null) {mainIntent = new Intent(getApplicationContext(), MainActivity.class);}
        // requestCode 0 is shared by all PendingIntents here. They stay distinct because each
        // Intent names a different component.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        mainIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        // On API 26 and later the channel's importance governs display, so this priority matters
        // mainly on older versions.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);


        Intent stop = new Intent(getApplicationContext(), NotifiRecordStopActivity.class);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, stop, 0);
        notificationBuilder.addAction(R.mipmap.stop5,getString(R.string.te128),pendingIntent2);


        Intent pause = new Intent(getApplicationContext(), NotifiRecordPauseActivity.class);
        PendingIntent pendingIntent3 = PendingIntent.getActivity(getApplicationContext(), 0, pause, 0);
        notificationBuilder.addAction(R.mipmap.pause10,getString(R.string.te129),pendingIntent3);

        notificationBuilder.setColor(Color.parseColor("#0079d2"));
        // Id 111 is used by every builder, so each call replaces the previous notification instead
        // of adding one.
        startForeground(111,notificationBuilder.build());



    }
    /**
     * Builds the paused notification used when the status-bar controls are off. It shows text
     * te131 and the recording icon, with stop and resume actions.
     */
    public void showPausedNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // このアプリ専用のチャンネルを設定する必要あり
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Voice Recorder",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Voice Recorder");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(NotifiService.this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.te131));

        // The paused notification always uses the recording icon, whatever the recording field
        // holds.
        notificationBuilder.setSmallIcon(R.mipmap.recording);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);

        if(mainIntent==null) {mainIntent = new Intent(getApplicationContext(), MainActivity.class);}
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        mainIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        Intent stop = new Intent(getApplicationContext(), NotifiRecordStopActivity.class);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, stop, 0);
        notificationBuilder.addAction(R.mipmap.stop5,getString(R.string.te128),pendingIntent2);

        Intent resume = new Intent(getApplicationContext(), NotifiRecordResumeActivity.class);
        PendingIntent pendingIntent3 = PendingIntent.getActivity(getApplicationContext(), 0, resume, 0);
        // The resume action reuses the pause10 icon but takes the te130 label and opens
        // NotifiRecordResumeActivity.
        notificationBuilder.addAction(R.mipmap.pause10,getString(R.string.te130),pendingIntent3);

        notificationBuilder.setColor(Color.parseColor("#0079d2"));
        startForeground(111,notificationBuilder.build());

    }
    /**
     * Builds the three-button layout (start, stop, pause) used when statusbar_control is on and
     * the command is not a pause. Icon, text and priority depend on recording and on the API
     * level.
     */
    public void showIdleNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // このアプリ専用のチャンネルを設定する必要あり
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Voice Recorder",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Voice Recorder");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }



        notificationBuilder = new NotificationCompat.Builder(NotifiService.this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        if(mainIntent==null) {mainIntent = new Intent(getApplicationContext(), MainActivity.class);}
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        mainIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);


        // From API 23, an idle notification drops to minimum priority with text te126, while a
        // recording one gets maximum priority and text te96.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!recording) {
                notificationBuilder.setSmallIcon(R.mipmap.icon_notifi);
                notificationBuilder.setContentText(getString(R.string.te126));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            if (recording) {
                notificationBuilder.setSmallIcon(R.mipmap.recording);
                notificationBuilder.setContentText(getString(R.string.te96));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
        }

        // Below API 23 priority stays at maximum in both states, and the idle text falls back to
        // the app name. Example: API 22 with recording false gives icon_notifi, app_name text and
        // PRIORITY_MAX.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            if (!recording) {
                notificationBuilder.setSmallIcon(R.mipmap.icon_notifi);
                notificationBuilder.setContentText(getString(R.string.app_name));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            if (recording) {
                notificationBuilder.setSmallIcon(R.mipmap.recording);
                notificationBuilder.setContentText(getString(R.string.te96));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
        }



        // Start, stop and pause always appear together; each activity's recording_tyuu check
        // decides whether a tap has any effect.
        Intent start = new Intent(getApplicationContext(), NotifiRecordStartActivity.class);
        PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 0, start, 0);
        notificationBuilder.addAction(R.mipmap.mic,getString(R.string.te127),pendingIntent1);


        Intent stop = new Intent(getApplicationContext(), NotifiRecordStopActivity.class);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, stop, 0);
        notificationBuilder.addAction(R.mipmap.stop5,getString(R.string.te128),pendingIntent2);


        Intent pause = new Intent(getApplicationContext(), NotifiRecordPauseActivity.class);
        PendingIntent pendingIntent3 = PendingIntent.getActivity(getApplicationContext(), 0, pause, 0);
        notificationBuilder.addAction(R.mipmap.pause10,getString(R.string.te129),pendingIntent3);

        notificationBuilder.setColor(Color.parseColor("#0079d2"));
        startForeground(111,notificationBuilder.build());

    }
    /**
     * Builds the paused variant of the three-button layout used when statusbar_control is on. It
     * offers start, stop and resume, always with the recording icon.
     */
    public void showResumeNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // このアプリ専用のチャンネルを設定する必要あり
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Voice Recorder",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Voice Recorder");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }



        notificationBuilder = new NotificationCompat.Builder(NotifiService.this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setContentTitle(getString(R.string.app_name));

        notificationBuilder.setSmallIcon(R.mipmap.recording);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        if(mainIntent==null) {mainIntent = new Intent(getApplicationContext(), MainActivity.class);}
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        mainIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);


        // Text and priority follow the same API split as showIdleNotification, but a recording
        // shows te131 instead of te96.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!recording) {
                notificationBuilder.setContentText(getString(R.string.te126));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            if (recording) {
                notificationBuilder.setContentText(getString(R.string.te131));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
        }

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            if (!recording) {
                notificationBuilder.setContentText(getString(R.string.app_name));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            if (recording) {
                notificationBuilder.setContentText(getString(R.string.te131));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
        }



        Intent start = new Intent(getApplicationContext(), NotifiRecordStartActivity.class);
        PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 0, start, 0);
        notificationBuilder.addAction(R.mipmap.mic,getString(R.string.te127),pendingIntent1);


        Intent stop = new Intent(getApplicationContext(), NotifiRecordStopActivity.class);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, stop, 0);
        notificationBuilder.addAction(R.mipmap.stop5,getString(R.string.te128),pendingIntent2);


        Intent resume = new Intent(getApplicationContext(), NotifiRecordResumeActivity.class);
        PendingIntent pendingIntent3 = PendingIntent.getActivity(getApplicationContext(), 0, resume, 0);
        notificationBuilder.addAction(R.mipmap.pause10,getString(R.string.te130),pendingIntent3);

        notificationBuilder.setColor(Color.parseColor("#0079d2"));
        startForeground(111,notificationBuilder.build());

    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // preferences is only assigned in onStartCommand, so this read relies on a command having
        // run. When the floating button is enabled, it is restarted with the phantom extra as this
        // notification goes away.
        if (preferences.getBoolean("floating_button", false)) {
            Intent floatIntent = new Intent(getApplicationContext(), FloatButtonService.class);
            floatIntent.putExtra("phantom", true);
            floatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(floatIntent);
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are fetched on each command so flags written by the button activities are
        // read fresh.
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Each extra is read in its own try, so an exception on one read leaves that field at its
        // previous value without skipping the rest.
        try {
            paused = intent.getBooleanExtra("pause", false);
        } catch (Exception e) { e.getStackTrace(); }

        try {
            resumed = intent.getBooleanExtra("resume", false);
        } catch (Exception e) { e.getStackTrace(); }

        try {
            recording = intent.getBooleanExtra("recording", false);
        } catch (Exception e) { e.getStackTrace(); }
        // The preference can only raise the flag: recording_tyuu true forces recording on, while
        // false keeps the extra's value.
        if(preferences.getBoolean("recording_tyuu",false)) {
            recording = true;
        }


        // With status-bar controls on, paused selects the start/stop/resume layout and every other
        // case the start/stop/pause layout. Example: NotifiRecordPauseService sends pause=true, so
        // this shows showResumeNotification.
        if(preferences.getBoolean("statusbar_control",false)){
            if (!paused) showIdleNotification();
            else if (paused) showResumeNotification();
            else if (resumed) showIdleNotification();
            else showRecordingNotification();
        }

        // With controls off, paused gives the stop/resume notification and every other combination
        // the stop/pause recording notification. Exactly one of the three ifs fires, because the
        // first needs paused and the others need it false.
        if(!preferences.getBoolean("statusbar_control",false)) {
            if (paused) showPausedNotification();
            if (!paused && resumed) showRecordingNotification();
            if (!paused && !resumed) showRecordingNotification();
        }


        // When the floating button is enabled, FloatButtonService receives notifi_delete on every
        // command.
        if (preferences.getBoolean("floating_button", false)) {
            Intent floatIntent = new Intent(getApplicationContext(), FloatButtonService.class);
            floatIntent.putExtra("notifi_delete", true);
            floatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(floatIntent);
        }
        return START_NOT_STICKY;
    }
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

}
