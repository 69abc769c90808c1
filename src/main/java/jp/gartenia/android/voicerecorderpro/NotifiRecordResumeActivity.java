/*
 * Handles the notification's resume button. When the shared "voice" preferences show a recording
 * in progress, it clears the paused flag and starts NotifiRecordResumeService on a background
 * thread. It then closes immediately.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotifiRecordResumeActivity extends Activity {
    private SharedPreferences preferences = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        boolean recording_tyuu = preferences.getBoolean("recording_tyuu", false);
        // Taps while no recording is active are ignored, and the activity still finishes below.
        if (recording_tyuu) {
            SharedPreferences.Editor editor = preferences.edit();
            // This mirrors NotifiRecordPauseActivity, which sets the same key to true.
            editor.putBoolean("recording_pause_tyuu", false);
            editor.apply();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Intent serviceIntent = new Intent(getApplicationContext(), NotifiRecordResumeService.class);
                        startService(serviceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }).start();

        }


        finish();
    }
}
