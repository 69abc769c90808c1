/*
 * Relays a resume request. Each start command tells RecordingService2 to resume and NotifiService
 * to redraw its notification with resume set, then the service stops itself.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class NotifiRecordResumeService extends Service {
    private  SharedPreferences preferences = null;
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);


            Intent recordintent2 = new Intent(getApplicationContext(), RecordingService2.class);
            recordintent2.putExtra("pause", false);
            recordintent2.putExtra("resume", true);
            startService(recordintent2);

            Intent notifiintent = new Intent(getApplicationContext(), NotifiService.class);
            // Only resume is set, so NotifiService reads pause as false. With statusbar_control
            // off this gives the recording notification; with it on, the idle one.
            notifiintent.putExtra("resume", true);
            notifiintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(notifiintent);


        // The service keeps no state, so it stops as soon as both intents are sent.
        stopSelf();
        return START_NOT_STICKY;

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;

    }
}
