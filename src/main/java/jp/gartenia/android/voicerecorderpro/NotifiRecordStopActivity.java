/*
 * Handles the notification's stop button. When a recording is flagged in the shared "voice"
 * preferences, it clears the flag and starts NotifiRecordStopService on a background thread. It
 * closes without showing anything.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotifiRecordStopActivity extends Activity {
    private SharedPreferences preferences = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        boolean recording_tyuu = preferences.getBoolean("recording_tyuu", false);
            // Tapping stop when nothing is recording leaves the preferences untouched and only
            // closes the activity.
            if (recording_tyuu) {
                SharedPreferences.Editor editor = preferences.edit();
                // The flag is cleared here, before the service runs, so the start button accepts a
                // new recording right away.
                editor.putBoolean("recording_tyuu", false);
                editor.apply();
                new Thread(new Runnable() {
                    public void run() {
                            try {
                                Intent serviceIntent = new Intent(getApplicationContext(), NotifiRecordStopService.class);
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
