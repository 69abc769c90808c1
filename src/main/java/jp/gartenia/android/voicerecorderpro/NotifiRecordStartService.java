/*
 * Starts a recording after checking runtime permissions. onStartCommand runs checkPermissions, and
 * it acts only when both audio and storage access are granted. It then starts RecordingService2
 * and, if FloatButtonService is running, binds to it so the floating button shows its recording
 * icon. Otherwise it clears the recording flag that NotifiRecordStartActivity set; on API 23 and
 * up, checkPermissions has already opened PermissionCheckActivity. The binding is one-shot: the
 * connection callback shows the icon and unbinds right away.
 */
package jp.gartenia.android.voicerecorderpro;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class NotifiRecordStartService extends Service {
    private  SharedPreferences preferences = null;
    private FloatButtonService floatService;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second command
     * during the wait does not bind twice.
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
     * Scans running services for FloatButtonService by its full class name. Any exception yields
     * false, so the icon update is skipped.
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
        // Unbinding only happens when a bind was issued, so a connection that was never bound is
        // never released.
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
                // The icon is updated once and the binding is released immediately, since nothing
                // else is needed from the floating service.
                floatService.showRecordingIcon();
                unbindFloatService();

            } catch (Exception e) {e.getStackTrace();}
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            floatService = null;
        }
    };


    /**
     * These flags persist for the life of the service instance. Once permissionsGranted turns
     * true, later commands on the same instance skip the check.
     */
    boolean storagePermitted = true;
    boolean audioPermitted = true;
    boolean permissionsGranted = false;
    public void checkPermissions(){
        //記録パーミッションを要求する必要もなし
        if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            permissionsGranted = true;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissionsGranted) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    audioPermitted = false;
                }else{
                    audioPermitted = true;
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    storagePermitted = false;
                } else {
                    storagePermitted = true;
                }
                // Example: audio granted but storage denied leaves permissionsGranted false,
                // launches PermissionCheckActivity as a new task and stops the service.
                if(storagePermitted && audioPermitted) {permissionsGranted = true;}

                if (!storagePermitted || !audioPermitted) {
                    permissionsGranted = false;
                    Intent intent = new Intent(getApplicationContext(), PermissionCheckActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    stopSelf();
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        checkPermissions();
        if(permissionsGranted) {
            Intent recordintent = new Intent(getApplicationContext(), RecordingService2.class);
            recordintent.putExtra("pause", false);
            recordintent.putExtra("resume", false);
            startService(recordintent);

            if (isFloatServiceRunning()) {

                try {
                    if (!bound) { bindFloatService(); }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        }else{
            // Undoes the recording flag that NotifiRecordStartActivity set, so the start button
            // works again next time.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("recording_tyuu", false);
            editor.apply();
        }

        // stopSelf runs on both paths; the bind request above has already been issued by then.
        stopSelf();
        return START_NOT_STICKY;

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;

    }
}
