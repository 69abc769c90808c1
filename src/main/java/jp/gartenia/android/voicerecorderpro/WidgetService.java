/*
 * Drives the home screen widget. Each start rebuilds the RemoteViews and picks the idle or
 * recording image from the recording_tyuu preference. It points the widget tap back at this
 * service with the touch action, pushes the views to every WidgetProvider instance, and then stops
 * itself. A tap toggles recording by starting or stopping RecordingService2 and flipping the
 * preference. When the floating button service is running, a tap also binds to it briefly so that
 * its icon matches. Taps are debounced through a preference flag that resets after one second, and
 * a missing permission hands control to PermissionCheckActivity instead.
 */
package jp.gartenia.android.voicerecorderpro;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

public class WidgetService extends Service {

	/**
	 * Action put on the widget's tap intent; onStartCommand compares against it to tell a tap from
	 * a plain refresh.
	 */
	private static String actionWidgetTouch = "jp.gartenia.android.voicerecorderpro.intent.ACTION_WIDGET_TOUCH";

	private SharedPreferences prefs = null;

	/**
	 * Guards against binding the same connection twice; only the matching unbind clears it.
	 */
	private boolean floatServiceBound = false;
	private boolean altFloatServiceBound = false;

	/**
	 * Scans running services by class name and returns false on any exception.
	 */
	private boolean isFloatServiceRunning() {
		boolean isRunning = false;
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.voicerecorderpro.FloatButtonService"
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

	/** フローティングサービス */
	private FloatButtonService floatService;
	/**
	 * Binds only long enough to switch the floating button to the stopped icon, then unbinds right
	 * away. It binds through the application context, so the connection still arrives after
	 * this service has stopped itself.
	 */
	private ServiceConnection floatServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				floatService = ((FloatButtonService.LocalBinder) service)
						.getService();
				floatService.showStoppedIcon();
				unbindFloatService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			floatService = null;
		}
	};

	/** フローティングサービス */
	private FloatButtonService altFloatService;
	/**
	 * Mirror of floatServiceConnection: it switches the floating button to the recording icon and
	 * then unbinds.
	 */
	private ServiceConnection altFloatServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				altFloatService = ((FloatButtonService.LocalBinder) service)
						.getService();
				altFloatService.showRecordingIcon();
				unbindAltFloatService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			altFloatService = null;
		}
	};

	void bindFloatService() {
		Intent intent = new Intent(this, FloatButtonService.class);
		getApplicationContext().bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE);
		// Marked as bound right after the request and before the connection arrives, so a second
		// tap in between does not bind again.
		floatServiceBound = true;
	}

	/** サービスをアンバインドする. */
	void unbindFloatService() {
		// Unbinding only when marked as bound avoids the exception unbindService throws for a
		// connection it does not know.
		if (floatServiceBound) {
			getApplicationContext().unbindService(floatServiceConnection);
			floatServiceBound = false;
		}
	}

	void bindAltFloatService() {
		Intent intent = new Intent(this, FloatButtonService.class);
		getApplicationContext().bindService(intent, altFloatServiceConnection, Context.BIND_AUTO_CREATE);
		altFloatServiceBound = true;
	}

	/** サービスをアンバインドする. */
	void unbindAltFloatService() {
		if (altFloatServiceBound) {
			getApplicationContext().unbindService(altFloatServiceConnection);
			altFloatServiceBound = false;
		}
	}

	boolean storageGranted = true;
	boolean audioGranted = true;
	boolean permissionsOk = false;

	public void checkPermissions() {
		// Before Android M, permissions are granted at install time, so no runtime check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			permissionsOk = true;
		}
		// Once permissionsOk is true for this instance, later calls skip the checks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionsOk) {
			// 許可されていれば問題なし
		} else {

			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				audioGranted = false;
			} else {
				audioGranted = true;
			}
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				storageGranted = false;
			} else {
				storageGranted = true;
			}

			if (storageGranted && audioGranted) {
				permissionsOk = true;
			}

			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			// permissionsOk stays false, so the tap is dropped and the service stops.
			if (!storageGranted || !audioGranted) {
				permissionsOk = false;

				Intent intent = new Intent(getApplicationContext(),
						PermissionCheckActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				stopSelf();

			}
		}
	}

	private void handleWidgetClick(RemoteViews views) {
		prefs = getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

		// Debounce: a tap is handled only if no earlier tap set this flag within the last second.
		// Example: taps at 0 ms and 400 ms start one recording, and a tap at 1200 ms is handled
		// again. The Handler posts to the main thread, where onStartCommand runs.
		boolean record_click_syorityuu = prefs.getBoolean(
				"record_click_syorityuu", false);
		if (!record_click_syorityuu) {
			Editor edit = prefs.edit();
			edit.putBoolean("record_click_syorityuu", true);
			edit.apply();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					Editor edit = prefs.edit();
					edit.putBoolean("record_click_syorityuu", false);
					edit.apply();

				}
			}, 1000);

			// Runs after the debounce flag is set, so a tap that fails the permission check still
			// blocks further taps for one second.
			checkPermissions();
			if (permissionsOk) {

				try {
					boolean recording_tyuu = prefs.getBoolean(
							"recording_tyuu", false);
					// recording_tyuu is the only record of state. It is set once the service has been
					// started and cleared before it is stopped, so the widget image follows the flag.
					if (recording_tyuu == false) {

						// 録音が実行中でない場合

						// 録音起動
						Intent recintent = new Intent(
								getApplicationContext(),
								RecordingService2.class);
						recintent.putExtra("pause", false);
						recintent.putExtra("resume", false);
						recintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// The plain startService call can fail on Android O and later while the
						// app is in the background. That exception is caught below, before the
						// recording flag is set.
						startService(recintent);

						Editor edit2 = prefs.edit();
						edit2.putBoolean("recording_tyuu", true);
						edit2.apply();

						views.setImageViewResource(R.id.ImageViewId,
								R.mipmap.widget2);

						// Binds only when the floating button service is already running, because
						// BIND_AUTO_CREATE would otherwise create it just to change its icon.
						if (isFloatServiceRunning()) {
							try {
								if (!altFloatServiceBound) {
									bindAltFloatService();
								}
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					} else {
						// 録音が実行中の場合

						// 録音停止

						Editor edit2 = prefs.edit();
						// The flag is cleared before stopService, so the next refresh shows the
						// idle image whatever happens to the stop call.
						edit2.putBoolean("recording_tyuu", false);
						edit2.apply();

						Intent recintent = new Intent(
								getApplicationContext(),
								RecordingService2.class);
						recintent.putExtra("pause", false);
						recintent.putExtra("resume", false);

						stopService(recintent);

						views.setImageViewResource(R.id.ImageViewId,
								R.mipmap.widget1);

						if (isFloatServiceRunning()) {
							try {
								if (!floatServiceBound) {
									bindFloatService();
								}
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					}
					stopSelf();
				} catch (Exception e) {
					e.getStackTrace();
				}

			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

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
		try {
			// A sticky restart delivers a null intent; in that case no widget update is made and
			// the service just stops.
			if (intent != null) {
				prefs = getSharedPreferences(
						"voice",
						Context.MODE_MULTI_PROCESS);
				RemoteViews views = new RemoteViews(getPackageName(),
						R.layout.main);

				// 画像の変更
				if (!prefs.getBoolean("recording_tyuu", false)) {
					views.setImageViewResource(R.id.ImageViewId,
							R.mipmap.widget1);
				} else {
					views.setImageViewResource(R.id.ImageViewId,
							R.mipmap.widget2);
				}

				Intent i = new Intent(this, WidgetService.class);
				i.setAction(actionWidgetTouch);
				views.setOnClickPendingIntent(R.id.widgetview,
						PendingIntent.getService(this, 0, i, 0));

				String action = intent.getAction();
				// The tap is handled before updateAppWidget, so the toggle's image replaces the
				// one chosen above in the same update.
				if (actionWidgetTouch.equals(action)) {
					// レイアウトをクリックされたとき
					handleWidgetClick(views);
				}
				ComponentName comp = new ComponentName(this.getPackageName(),
						WidgetProvider.class.getName());

				AppWidgetManager.getInstance(this).updateAppWidget(comp, views);
			}

			stopSelf();
		} catch (Exception e) {
			e.getStackTrace();
		}
		// START_STICKY asks the system to restart the service after its process is killed, and the
		// null check above covers the null intent such a restart delivers.
		return Service.START_STICKY;
	}
}
