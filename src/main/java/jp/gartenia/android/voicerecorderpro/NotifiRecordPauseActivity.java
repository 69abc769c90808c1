/*
 * Handles the notification's pause button. If the shared "voice" preferences show a recording
 * running, it marks the recording as paused and starts NotifiRecordPauseService on a background
 * thread. Either way it closes at once without showing anything.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotifiRecordPauseActivity extends Activity {
    private SharedPreferences preferences = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        boolean recording_tyuu = preferences.getBoolean("recording_tyuu", false);
        // A tap while nothing is recording changes no preference and starts no service.
        if (recording_tyuu) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("recording_pause_tyuu", true);
            editor.apply();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Intent serviceIntent = new Intent(getApplicationContext(), NotifiRecordPauseService.class);
                        startService(serviceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }).start();

        }


        // finish runs whether or not the service was started, so the activity never stays on
        // screen.
        finish();
    }
}
