/*
 * Restarts the notification service after this app has been updated, when the statusbar_control
 * preference is on and the service is not found running. Only ACTION_MY_PACKAGE_REPLACED leads to
 * a start; any other action just loads the preferences. The context field must be set before
 * isServiceRunning is called, because that method reads it.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

	private SharedPreferences prefs = null;
	Context context;

	/**
	 * The same class-name scan as in StartupReceiver; an exception yields false.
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
		String action = intent.getAction();
		this.context = context;
		prefs = this.context.getSharedPreferences(
				"voice",
				Context.MODE_MULTI_PROCESS);

		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			boolean statusbar_control = prefs.getBoolean("statusbar_control",
					false);
			if (statusbar_control && !isServiceRunning()) {
				// 常駐起動

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From Android O onward, a service started from the background must go through
					// startForegroundService. Both branches pass statusbar_control true as an
					// extra.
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
		}
	}
}
