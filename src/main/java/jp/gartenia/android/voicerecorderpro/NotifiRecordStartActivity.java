/*
 * Handles the notification's start button. When no recording is flagged in the shared "voice"
 * preferences, it sets the recording flag, resets the stored count to 00:00:00 and starts
 * NotifiRecordStartService on a background thread. It then closes.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotifiRecordStartActivity extends Activity {
    private SharedPreferences preferences = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        boolean recording_tyuu = preferences.getBoolean("recording_tyuu", false);
        // A second tap while a recording is flagged does nothing, so the start service is not
        // launched again.
        if (!recording_tyuu) {
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is set before the permission check in NotifiRecordStartService, which
            // clears it again if permissions are missing.
            editor.putBoolean("recording_tyuu", true);
            editor.putString("recording_count","00:00:00");
            editor.apply();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Intent serviceIntent = new Intent(getApplicationContext(), NotifiRecordStartService.class);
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
