/*
 * Runs a draggable overlay button that starts and stops recording, and decides on each start
 * command whether to show it. onStartCommand reads the "phantom" and "notifi_delete" extras, the
 * "statusbar_control" preference and whether NotifiPhantomService is running, and may go
 * foreground or start NotifiPhantomService. When showFloat ends up true, it builds the overlay
 * window once. The overlay's touch listener moves the window, saves its position in the "voice"
 * preferences, and on a tap starts or stops RecordingService2 while flipping the shared
 * isRecording flag and the icon. Bound clients get this instance through LocalBinder and can
 * register a RecordingListener or call showRecordingIcon and showStoppedIcon to keep the icon in
 * step.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class FloatButtonService extends Service {


    /**
     * Assigned in onStartCommand. The touch listener and its delayed tasks read it, so they rely
     * on a start command having run first.
     */
    private SharedPreferences prefs = null;


    /**
     * Used both when creating the channel and when building the notification; on API 26+ the two
     * ids must match or the notification has no channel.
     */
    String channelId = "my_channel_id_01";


    /**
     * Set by a bound client and may stay null, so each call through it is null-checked.
     */
    private RecordingListener listener;

    /**
     * Decides which icon shows and which way a tap goes: false means a tap starts recording, true
     * means it stops. Both the tap handler and showRecordingIcon/showStoppedIcon change it.
     */
    boolean isRecording = false;

    /**
     * Overlay state filled in by the first successful build in onStartCommand and reused by the
     * touch listener, showFloatLayout and onDestroy.
     */
    View floatView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;

    NotificationCompat.Builder notifBuilder;
    Intent serviceIntent;
    PendingIntent pendingIntent;
    NotificationManager notificationManager;

    /**
     * Decides whether onStartCommand builds the overlay. It keeps its value between start
     * commands, except that a phantom start clears it first.
     */
    boolean showFloat = false;
    RelativeLayout zentaiLayout, button1Layout;
    ImageView floatImage;

    /**
     * Scans the running services for NotifiPhantomService by class name, asking for all of them
     * with Integer.MAX_VALUE. Any exception during the lookup counts as not running.
     */
    private boolean isPhantomServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.voicerecorderpro.NotifiPhantomService".equals(service.service
                        .getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Set from the "notifi_delete" extra on each start command; defaults to false when the extra
     * is absent.
     */
    boolean notifiDelete = false;
    /**
     * The true argument removes the notification as well as leaving the foreground state.
     */
    public void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Acts only when the state actually changes, so repeated calls don't replay the pulse. The
     * pulse starts at once and the image swaps 100 ms into its 200 ms run. floatImage must already
     * exist, so the overlay must have been built.
     */
    public void showRecordingIcon() {
        if(!isRecording) {
            isRecording = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatImage.setImageResource(R.mipmap.float_button2);
                }
            }, 100);

            YoYo.with(Techniques.Pulse)
                    .duration(200)
                    .playOn(floatImage);

        }
    }

    /**
     * Mirror of showRecordingIcon: changes the state only if recording was on, then pulses and
     * switches back to the idle image after 100 ms.
     */
    public void showStoppedIcon() {
        if(isRecording) {
            isRecording = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatImage.setImageResource(R.mipmap.float_button1);
                }
            }, 100);

            YoYo.with(Techniques.Pulse)
                    .duration(200)
                    .playOn(floatImage);

        }
    }

    /**
     * Replaces any earlier listener. Passing null turns off the start and stop callbacks from
     * taps.
     */
    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the minimum-importance channel on API 26+ and posts a silent foreground notification
     * with id 999. It then asks NotifiPhantomService to stop. Failing to stop is swallowed.
     */
    public void startForegroundNotification() {


        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Below that, the builder's PRIORITY_MIN is what keeps
        // the notification low.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8 (Oreo) API 26
            NotificationChannel channel = new NotificationChannel(channelId, "Voice Recorder", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Voice Recorder");
            //  レッドライトを点灯のオンオフ設定
            channel.enableLights(false);
            // レッドライトを点灯の色選択
            channel.setLightColor(Color.RED);
            //通知時のバイブ振動パターン作成
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            //通知時のバイブ振動のオンオフ設定
            channel.enableVibration(false);
            //ランチャバッチアイコンにバッチ表示されるかどうかの設定
            channel.setShowBadge(false);

            // Creating a channel with an id that already exists does not add a second channel, so
            // repeated calls reuse "my_channel_id_01".
            notificationManager.createNotificationChannel(channel);
        }

        try {

            notifBuilder = null;
            serviceIntent = null;
            pendingIntent = null;

        } catch (Exception e) {
            e.getStackTrace();
        }

        notifBuilder = new NotificationCompat.Builder(FloatButtonService.this,
                channelId);

// ステータスバーに表示されるアイコン
        notifBuilder.setSmallIcon(R.mipmap.icon_notifi);

        // PRIORITY_MIN matches IMPORTANCE_MIN for pre-channel devices; setWhen(0)
        // keeps the notification from showing a timestamp.
        notifBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notifBuilder.setWhen(0);

// 通知バーに表示
        startForeground(999, notifBuilder.build());
        // Runs only after startForeground, so this service is already in the foreground when
        // NotifiPhantomService is stopped.
        Intent stopService = new Intent(getApplicationContext(), NotifiPhantomService.class);
        try {
            stopService(stopService);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Reveals the overlay's root layout after 100 ms with a 200 ms zoom-in. zentaiLayout must have
     * been looked up by the time the task runs.
     */
    public void showFloatLayout() {


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                zentaiLayout.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.ZoomIn)
                        .duration(200)
                        .playOn(zentaiLayout);

            }
        }, 100);


    }

    /**
     * Called only when a tap on the overlay starts or stops recording. showRecordingIcon and
     * showStoppedIcon never call it.
     */
    public interface RecordingListener {
        void onRecordingStart();

        void onRecordingStop();
    }

    /**
     * Set from the "phantom" extra on each start command; defaults to false when the extra is
     * absent.
     */
    boolean phantom = false;

    /**
     * Returned from onBind so bound clients can call setListener and the icon methods directly on
     * the running service.
     */
    public class LocalBinder extends Binder {
        FloatButtonService getService() {
            // クラスは同一プロセスで動作するため、そのままServiceインスタンスを返却する
            return FloatButtonService.this;
        }
    }

    //インスタンス
    private final IBinder binder = new FloatButtonService.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    /**
     * Plays a 200 ms zoom-out, then removes the overlay window 200 ms later, once the animation
     * has had its time. Exceptions from either step are swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        try {
            YoYo.with(Techniques.ZoomOut)
                    .duration(200)
                    .playOn(zentaiLayout);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowManager.removeView(floatView);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 200);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returns START_NOT_STICKY, so if the system kills the service it is not restarted until
     * another start request arrives.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        try {

            try {
                // A null intent makes this call throw. The exception is swallowed and phantom
                // keeps its previous value.
                phantom = intent.getBooleanExtra("phantom", false);
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                // A phantom start clears any showFloat left from an earlier command, so only the
                // checks below can turn it back on.
                if (phantom) {//ファントム起動の時だけ
                    showFloat = false;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                notifiDelete = intent.getBooleanExtra("notifi_delete", false);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Drops the foreground notification before anything else is decided. A later step in
            // this same command may post it again.
            if (notifiDelete) {
                stopForegroundNotification();
            }

            // MODE_MULTI_PROCESS makes the "voice" file reload on access, so values written by
            // other processes are seen.
            prefs = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            //フローティング開始・終了判定
            if (prefs.getBoolean("statusbar_control", false) && !phantom) {
                // statusbar_control on, and not a phantom start: the overlay is shown without
                // touching the notification or NotifiPhantomService.
                showFloat = true;
            } else {
                Log.v("log_check","ここ");
                // Otherwise NotifiPhantomService decides. If it is running, the overlay is shown
                // and this service goes foreground itself. If not and showFloat is still false,
                // NotifiPhantomService is started and nothing is shown for this command.
                if (isPhantomServiceRunning()) {
                    Log.v("log_check","ここ111");
                    showFloat = true;

                    //すでにファントムが起動していた場合はフォアグランドに切り替え
                    startForegroundNotification();

                } else {
                    //ファントムが起動してない場合はフローティング自体を起動しない。
                    if(!showFloat) {
                        Log.v("log_check","ここ222");
                        try {
                            Intent notifiPhantom = new Intent(getApplicationContext(), NotifiPhantomService.class);
                            startService(notifiPhantom);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }


            }

            // Each build step below has its own try block, so one failing step does not stop the
            // rest. A null left by an earlier step surfaces later as a swallowed exception.
            if (showFloat) {

                // The inflater doubles as a created-once flag: later start commands skip building
                // and adding the overlay again, unless adding it failed.
                if (inflater == null) {

                    try {
                        inflater = LayoutInflater.from(this);// LayoutInflaterから作成
                    } catch (Exception e) {
                        e.getStackTrace();
                    }


                    try {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display disp = windowManager.getDefaultDisplay();// ディスプレイのインスタンス生成
                        screenSize = new Point();
                        disp.getSize(screenSize);// ディスプレイサイズを取得
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // レイアウトパラメータ指定
                    try {
                        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26; older
                        // releases use TYPE_SYSTEM_ALERT. NOT_TOUCH_MODAL and NOT_FOCUSABLE let
                        // touches outside the button reach the apps beneath and keep key focus
                        // away from the overlay.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            layoutParams = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,//API26(8.0)以上
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    PixelFormat.TRANSLUCENT
                            );
                        } else {
                            // 常に最前面に表示したい場合
                            layoutParams = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    PixelFormat.TRANSLUCENT // 透過設定
                            );
                        }
                        // With CENTER gravity, x and y are offsets from the screen centre, so (0,
                        // 0) is the middle. Saved and dragged coordinates are therefore
                        // centre-relative.
                        layoutParams.gravity = Gravity.CENTER; // 画面の中央
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        // Inflated without a parent, because the window manager becomes its parent
                        // when the view is added.
                        floatView = inflater.inflate(R.layout.float_button_detail, null);//オーバーレイビュー
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        windowManager.addView(floatView, layoutParams);//インフレートで作ったビューを層を増やし一番上にする。
                    } catch (Exception e) {
                        e.getStackTrace();
                        // The steps after this still run in this pass, with floatView not attached
                        // to any window.
                        inflater = null;
                    }

                    try {
                        zentaiLayout = floatView.findViewById(R.id.zentai);
                        button1Layout = floatView.findViewById(R.id.button1);
                        floatImage = floatView.findViewById(R.id.img1);

                    } catch (Exception e) {
                        e.getStackTrace();
                    }



                    // The position is restored only when x was saved. y is always written together
                    // with x, so its default of 0 is not normally used.
                    if (prefs.contains("params_x_capture")) {//座標位置をすでに保存していた場合
                        layoutParams.x = prefs.getInt("params_x_capture", 0);
                        layoutParams.y = prefs.getInt("params_y_capture", 0);
                        windowManager.updateViewLayout(floatView, layoutParams);//更新

                    }

                    // The touch listener is attached 300 ms after the build, which is after the
                    // 100 ms reveal scheduled by showFloatLayout. Touches before then do nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            button1Layout.setOnTouchListener(new View.OnTouchListener() {

                                // Window position and raw touch point captured at ACTION_DOWN.
                                // Each move is computed from these, not from the previous move
                                // event, so truncation does not build up.
                                private int startLayoutX,
                                        startLayoutY;
                                private float touchDownX,
                                        touchDownY;

                                @Override
                                public boolean onTouch(View view, MotionEvent event) {

                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            startLayoutX = layoutParams.x;
                                            startLayoutY = layoutParams.y;
                                            touchDownX = event.getRawX();
                                            touchDownY = event.getRawY();

                                            return true;
                                        case MotionEvent.ACTION_MOVE:

                                            // Movement within 20 px of the down point on both axes
                                            // counts as a tap and does not move the window.
                                            // Example: down at (100, 100), move to (115, 130): dy
                                            // = 30 > 20, so the window shifts by (15, 30) from
                                            // where it started.
                                            if (Math.abs(event.getRawX() - touchDownX) >
                                                    20f
                                                    || Math.abs(event.getRawY() - touchDownY) >
                                                    20f) {

                                                // The cast truncates toward zero, so a 15.7 px move
                                                // shifts the window by 15.
                                                layoutParams.x = startLayoutX + (int) (event.getRawX() - touchDownX);
                                                layoutParams.y = startLayoutY + (int) (event.getRawY() - touchDownY);

                                                windowManager.updateViewLayout(floatView, layoutParams);//更新

                                            }

                                            return true;
                                        case MotionEvent.ACTION_UP:

                                            // On release, the same 20 px test separates a drag
                                            // from a tap. A drag saves the position; a tap toggles
                                            // recording according to isRecording.
                                            if (Math.abs(event.getRawX() - touchDownX) >
                                                    20f
                                                    || Math.abs(event.getRawY() - touchDownY) >
                                                    20f) {
                                                try {
                                                    SharedPreferences.Editor editor = prefs.edit();

                                                    // Computed from the release point the same way the
                                                    // move handler computes the window position, so the
                                                    // next overlay build restores the button where it
                                                    // was dropped.
                                                    editor.putInt("params_x_capture", startLayoutX + (int) (event.getRawX() - touchDownX));//座標保存
                                                    editor.putInt("params_y_capture", startLayoutY + (int) (event.getRawY() - touchDownY));//座標保存
                                                    editor.apply();
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                            } else if (!isRecording) {
                                                // record_click_syorityuu is set true for 1000 ms
                                                // after each accepted tap. While it is true, taps
                                                // that would start or stop are ignored and
                                                // isRecording stays unchanged. It lives in the
                                                // shared "voice" file, so other readers of that key
                                                // see it too.
                                                if (!prefs.getBoolean("record_click_syorityuu", false)) {

                                                    // Flipped at once so the next tap, after the 1000 ms
                                                    // lock, takes the stop branch.
                                                    isRecording = true;

                                                    SharedPreferences.Editor editor2 = prefs.edit();
                                                    editor2.putBoolean("record_click_syorityuu", true);
                                                    editor2.apply();

                                                    // Clears the lock 1000 ms after the tap. Example:
                                                    // taps at 0 ms and 600 ms: the second is ignored; a
                                                    // tap at 1100 ms is handled.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SharedPreferences.Editor editor2 = prefs.edit();
                                                            editor2.putBoolean("record_click_syorityuu", false);
                                                            editor2.apply();
                                                        }
                                                    }, 1000);

                                                    //開始
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    // Records in the shared preferences that recording
                                                    // is on. It is written before RecordingService2 is
                                                    // started.
                                                    editor.putBoolean("recording_tyuu", true);
                                                    editor.apply();

                                                    Intent recordingIntent = new Intent(getApplicationContext(), RecordingService2.class);


                                                    recordingIntent.putExtra("pause", false);
                                                    recordingIntent.putExtra("resume", false);


                                                    recordingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(recordingIntent);

                                                    // The listener is told before the icon changes. The
                                                    // pulse and the icon swap 100 ms later follow the
                                                    // same sequence as showRecordingIcon.
                                                    if (listener != null) {
                                                        listener.onRecordingStart();
                                                    }

                                                    YoYo.with(Techniques.Pulse)
                                                            .duration(200)
                                                            .playOn(floatImage);

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            floatImage.setImageResource(R.mipmap.float_button2);
                                                        }
                                                    }, 100);


                                                }

                                            } else {

                                                // Mirror of the start branch: same 1000 ms lock,
                                                // recording_tyuu set to false, RecordingService2
                                                // stopped, listener told, then a pulse and a swap
                                                // back to the idle icon.
                                                if (!prefs.getBoolean("record_click_syorityuu", false)) {
                                                    isRecording = false;

                                                    SharedPreferences.Editor editor2 = prefs.edit();
                                                    editor2.putBoolean("record_click_syorityuu", true);
                                                    editor2.apply();

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SharedPreferences.Editor editor2 = prefs.edit();
                                                            editor2.putBoolean("record_click_syorityuu", false);
                                                            editor2.apply();
                                                        }
                                                    }, 1000);

                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("recording_tyuu", false);
                                                    editor.apply();

                                                    Intent service = new Intent(getApplicationContext(), RecordingService2.class);
                                                    service.putExtra("pause", false);
                                                    service.putExtra("resume", false);
                                                    stopService(service);


                                                    if (listener != null) {
                                                        listener.onRecordingStop();
                                                    }

                                                    YoYo.with(Techniques.Pulse)
                                                            .duration(200)
                                                            .playOn(floatImage);

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            floatImage.setImageResource(R.mipmap.float_button1);
                                                        }
                                                    }, 100);
                                                }


                                            }

                                            // ACTION_UP is consumed whether it was a drag, a tap,
                                            // or a tap ignored by the lock.
                                            return true;
                                    }
                                    // Other actions, such as ACTION_CANCEL, are not consumed. A
                                    // cancelled drag leaves the window where the last move put it,
                                    // without saving the position.
                                    return false;
                                }
                            });

                        }
                    }, 300);

                    // Sits inside the inflater check, so the zoom-in plays only on a build pass
                    // and not on later start commands.
                    showFloatLayout();

                }

            }


        } catch (Exception e) {
            // Any exception not caught by an inner block ends the command here, and
            // START_NOT_STICKY is still returned.
            e.getStackTrace();
        }

        return START_NOT_STICKY;
    }
}
