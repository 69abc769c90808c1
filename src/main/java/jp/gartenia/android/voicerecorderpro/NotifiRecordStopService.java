/*
 * Ends a recording. Each start command stops RecordingService2, then stops itself. If
 * FloatButtonService is running, it first binds to it once so the floating button switches to its
 * stopped icon. It mirrors NotifiRecordStartService, with the same one-shot binding but no
 * permission check.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class NotifiRecordStopService extends Service {
    private  SharedPreferences preferences = null;
    private FloatButtonService floatService;
    /**
     * True from the moment bindService is called until unbindFloatService runs, which prevents
     * duplicate binds on the same instance.
     */
    private boolean bound = false;
   @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Matches running services by FloatButtonService's full class name; an exception counts as not
     * running.
     */
    private boolean isFloatServiceRunning() {
        boolean ret = false;
        try {
            ActivityManager manager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (final ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                final String className = serviceInfo.service.getClassName();
                if (className.equals("jp.gartenia.android.voicerecorderpro.FloatButtonService")) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {e.getStackTrace();}
        return ret;
    }

    void bindFloatService() {
        bindService(new Intent(this, FloatButtonService.class), connection,
                Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindFloatService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                FloatButtonService.LocalBinder binder = (FloatButtonService.LocalBinder) service;
                floatService = binder.getService();
                // After the icon changes, the binding is released straight away.
                floatService.showStoppedIcon();
                unbindFloatService();

            } catch (Exception e) {e.getStackTrace();}
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            floatService = null;
        }
    };




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);


            Intent recordintent = new Intent(getApplicationContext(), RecordingService2.class);
            recordintent.putExtra("pause", false);
            recordintent.putExtra("resume", false);
            // stopService ends RecordingService2 however many times it was started.
            stopService(recordintent);


        // The floating button is only updated when it is already running, so BIND_AUTO_CREATE
        // never creates it from here.
        if (isFloatServiceRunning()) {
            try {
                if (!bound) { bindFloatService(); }
            } catch (Exception e) {e.getStackTrace();}

        }
        // The service has no further work, so it ends after issuing the stop and the bind request.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;

    }
}
