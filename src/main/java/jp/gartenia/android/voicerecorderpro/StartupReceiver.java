/*
 * Restarts the notification service when a broadcast arrives, as long as the statusbar_control
 * preference is on and that service is not already running. onReceive stores the context in a
 * field first, because isServiceRunning reads it. The start uses startForegroundService on Android
 * O and later and startService before that, and passes statusbar_control true in both cases. The
 * intent's action is not checked, so every broadcast routed here is handled the same way.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartupReceiver extends BroadcastReceiver {

	Context context = null;
	private SharedPreferences prefs = null;

	/**
	 * Matches running services by their fully qualified class name. Any exception leaves the
	 * answer false, which leads to a start attempt.
	 */
	private boolean isServiceRunning() {
		boolean isRunning = false;
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.voicerecorderpro.NotifiService"
						.equals(service.service.getClassName())) {
					isRunning = true;
					break;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return isRunning;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			this.context = context;
			prefs = this.context.getSharedPreferences(
					"voice",
					Context.MODE_MULTI_PROCESS);
			boolean statusbar_control = prefs.getBoolean("statusbar_control",
					false);
			// Skipping a service that is already running avoids sending it a second start.
			if (statusbar_control && !isServiceRunning()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent i = new Intent(this.context.getApplicationContext(),
							NotifiService.class);
					i.putExtra("statusbar_control", true);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.startForegroundService(i);
				} else {
					Intent i = new Intent(this.context.getApplicationContext(),
							NotifiService.class);
					i.putExtra("statusbar_control", true);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.startService(i);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}
}
