/*
 * Relays a pause request. Each start command tells RecordingService2 to pause and NotifiService to
 * switch to its paused notification, then the service stops itself. The two intents carry opposite
 * pause and resume extras so the receivers can tell a pause from a resume.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class NotifiRecordPauseService extends Service {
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



            // The extras are pause true and resume false; NotifiRecordResumeService sends the
            // reverse pair.
            Intent recordintent2 = new Intent(getApplicationContext(), RecordingService2.class);
            recordintent2.putExtra("pause", true);
            recordintent2.putExtra("resume", false);
            startService(recordintent2);

            Intent notifiintent = new Intent(getApplicationContext(), NotifiService.class);
            notifiintent.putExtra("pause", true);
            notifiintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(notifiintent);


        // Nothing else runs here, so the service ends right after handing off both intents.
        stopSelf();

        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;

    }
}
