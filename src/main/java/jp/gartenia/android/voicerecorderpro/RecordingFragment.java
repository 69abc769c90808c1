package jp.gartenia.android.voicerecorderpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives recording callbacks from RecordingService2 and events from the floating button. Views
 * and state are static so the static helpers below can update the screen without an instance.
 */
public class RecordingFragment extends Fragment implements
        RecordingService2.RecordingCallback, FloatButtonService.FloatButtonListener
{
    // 受信したら進行中のダイアログとタイマーを止める
    public class CancelReceiver extends BroadcastReceiver
    {
        /**
         * The dialog and the timer are each cancelled in their own try, so a missing dialog does
         * not stop the timer from being cancelled.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                progressDialog.cancel();
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
            try
            {
                // elapsedTimer is static and can be replaced elsewhere, so it is read once into a
                // local before the check. Nulling it after cancel matters because a cancelled
                // java.util.Timer cannot schedule again.
                Timer timer = elapsedTimer;
                if (timer != null)
                {
                    timer.cancel();
                    elapsedTimer = null;
                }
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }

    static final String KEY_POSITION = "position";
    Context appContext;

    private boolean floatBound = false;

    private FloatButtonService floatService;
    private ServiceConnection floatServiceConn = new ServiceConnection()
    {
        // This binding lasts only long enough for one call. The stopped icon is shown, then the
        // connection is released at once.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                floatService = ((FloatButtonService.LocalBinder) binder).getService();

                floatService.showStoppedIcon();

                // floatBound was set to true in bindFloatService, so this unbind runs once and
                // clears the flag.
                unbindFloatService();
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            floatService = null;
        }
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //フローティングカウンターアイコン//////////////////////////
    private boolean counterBound = false;
    private FloatButtonService floatCounterService;
    private ServiceConnection counterConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                floatCounterService = ((FloatButtonService.LocalBinder) binder).getService();

                floatCounterService.showRecordingIcon();

                unbindFloatCounter();
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            floatCounterService = null;
        }
    };
    private boolean controlBound = false;
    private FloatButtonService floatControlService;
    private ServiceConnection controlConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                floatControlService = ((FloatButtonService.LocalBinder) binder).getService();
                // フローティングボタンからの通知を受け取る
                floatControlService.setListener(RecordingFragment.this);
                // The listener is registered before unbinding. Events keep reaching this fragment
                // for as long as the service holds the reference.
                unbindFloatControl();
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            floatControlService = null;
        }
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    private RecordingService2 recordingService;
    private ServiceConnection recorderConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                recordingService = ((RecordingService2.RecordingBinder) binder).getService();
                // The callback is registered before unbinding, so the service can still report to
                // this fragment after the binding is released.
                recordingService.setCallback(RecordingFragment.this);
                unbindRecorder();
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            recordingService = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    static String channelText;
    static String basePath;
    static String createdTime;
    /**
     * Names that removeSelectedItems matches against each item's fileName.
     */
    static ArrayList<String> fileNames;
    private static RecordingAdapter recordingAdapter;
    static LinearLayout emptyView;//静的
    static TextView channelLabel;
    static TextView statusText;
    static LinearLayout floatLayout;
    static LinearLayout bgRow2;
    static LinearLayout bgRow3;
    static LinearLayout bgRow4;
    static LinearLayout bgRow5;
    static LinearLayout bgRow6;
    static LinearLayout bgRow7;
    static LinearLayout bgRow8;
    static LinearLayout bgRow9;
    static LinearLayout bgRow10;
    static TextView titleText;
    static TextView labelOne;
    static String appVersion;
    static String currentPath;
    static String date;
    static String extensionText;
    static String filePath;
    static String durationText;
    static FloatingActionButton recordFab;
    static FloatingActionButton pauseFab;
    static FloatingActionButton stopFab;
    static TextView channelSummary;
    static TextView recordSourceText;
    static boolean hasStorage;
    static String selectedGroup;
    static boolean animating;
    static TextView rateLabel;
    static TextView hintText;
    static double bytesPerMinute;
    static double channelFactor;
    static FloatingActionButton fabMain;
    /**
     * True while the main FAB is shown. shrinkFab only acts when it is true.
     */
    static boolean buttonsEnabled = true;
    static double bitrateFactor;
    static BigDecimal sizeDecimal;
    static String directoryPath;
    static double freeSpaceValue;
    static Timer elapsedTimer;
    static String appVersion2;
    static int favoriteFlag;
    /**
     * The display name that renameItem writes into the matching item.
     */
    static String newName;
    static long startTime;
    /**
     * The position goes into the arguments rather than a field, so it survives when the framework
     * re-creates the fragment.
     */
    public static RecordingFragment newInstance(int position)
    {
        RecordingFragment fragment = new RecordingFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag is cleared immediately, not when the delayed animation runs. A second call within
     * the 100 ms delay therefore does nothing.
     */
    public static void shrinkFab()
    {
        if (buttonsEnabled)//メインメニューボタンを一時的に縮小、fabが表示されている時だけ
        {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(200)
                            .playOn(fabMain);
                }

            }, 100);
            buttonsEnabled = false;
        }
    }

    /**
     * There is no guard here, unlike shrinkFab. Every call animates and sets the flag to true.
     */
    public static void growFab()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                YoYo.with(Techniques.ZoomIn)
                        .duration(200)
                        .playOn(fabMain);

            }

        }, 100);
        buttonsEnabled = true;
    }

    static boolean recordingActive;
    private static boolean recordingActive2;
    static Dialog progressDialog;
    private SharedPreferences prefs = null;
    boolean busy = false;
    View rootView;
    View controlsRootView;
    View headerView;
    boolean isStopping = false;
    TextView countText;
    double elapsedSeconds = 0;
    double freeSpace = 0;
    BigDecimal freeBigDecimal;
    double peakLevel = 0;
    double averageLevel = 0;
    double baseLevel = 0;
    String lastPath = null;
    String currentName = null;
    MaterialRippleLayout rateRipple;
    MaterialRippleLayout rippleRecord;
    MaterialRippleLayout rippleLayout;
    MaterialRippleLayout rippleShare;
    MaterialRippleLayout ripplePlay;
    MaterialRippleLayout ripplePause;
    MaterialRippleLayout rippleStop;
    MaterialRippleLayout rippleFolder;
    FrameLayout.LayoutParams layoutParams;
    FrameLayout frameLayout;
    ProgressBarCircularIndeterminate progressBar;
    TextView loadText;
    TextView tipsText;
    CancelReceiver cancelReceiver = null;

    /**
     * Uses the long getters, which need API 18 and are why NewApi is suppressed. A path StatFs
     * rejects gives IllegalArgumentException and a result of 0. Example: 4096-byte blocks ×
     * 7,864,320 blocks = 32,212,254,720 bytes ÷ 1024³ = 30.0 GB.
     */
    @SuppressLint("NewApi")
    public static double getTotalSpaceGb(File file)
    {
        StatFs statFs = null;
        double total = 0;
        try {
            statFs = new StatFs(file.getAbsolutePath());
            double blockSize = statFs.getBlockSizeLong();
            double totalBlocks = statFs.getBlockCountLong();
            total = blockSize * totalBlocks / 1024.0 / 1024.0 / 1024.0;
        } catch (IllegalArgumentException ignore) { }
        return total;
    }

    /**
     * Int-getter version for older platforms. Both values are widened to double before
     * multiplying, so the product cannot overflow int.
     */
    public static double getTotalSpaceGbInt(File file)
    {
        StatFs statFs = null;
        double total = 0;
        try {
            statFs = new StatFs(file.getAbsolutePath());
            double blockSize = statFs.getBlockSize();
            double totalBlocks = statFs.getBlockCount();
            total = blockSize * totalBlocks / 1024.0 / 1024.0 / 1024.0;
        } catch (IllegalArgumentException ignore) { }
        return total;
    }

    /**
     * Counts only blocks available to apps, which excludes blocks reserved for the system. The
     * result is 0 if StatFs rejects the path.
     */
    @SuppressLint("NewApi")
    public static double getFreeSpaceGb(File file) {
        StatFs statFs = null;
        double free = 0;
        try {
            statFs = new StatFs(file.getAbsolutePath());
            double blockSize = statFs.getBlockSizeLong();
            double freeBlocks = statFs.getAvailableBlocksLong();

            free = blockSize * freeBlocks / 1024.0 / 1024.0 / 1024.0;
        } catch (IllegalArgumentException ignore) { }
        return free;
    }

    /**
     * Int-getter version of getFreeSpaceGb. The values are widened to double before the product,
     * as in getTotalSpaceGbInt.
     */
    public static double getFreeSpaceGbInt(File file)
    {
        StatFs statFs = null;
        double free = 0;
        try {
            statFs = new StatFs(file.getAbsolutePath());
            double blockSize = statFs.getBlockSize();
            double freeBlocks = statFs.getAvailableBlocks();

            free = blockSize * freeBlocks / 1024.0 / 1024.0 / 1024.0;
        } catch (IllegalArgumentException ignore) { }
        return free;
    }

    static boolean hasMemo;
    DatabaseHelper databaseHelper;
    static SQLiteDatabase database;
    static String fileKey;
    static String newNameSelected;

    /**
     * Also stores the name in the static appVersion. If the lookup fails, the previous value is
     * returned, which is null on the first call.
     */
    private static String getAppVersionName(Context context)
    {
        PackageManager pm = context.getPackageManager();

        try {
            appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }

        // バージョン情報を取得
        return appVersion;
    }

    boolean itemClickBusy = false;

    /**
     * Matches on the fully qualified class name. Any exception, including a detached fragment with
     * no activity, yields false.
     */
    private boolean isFloatServiceRunning() {
        try
        {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if ("jp.gartenia.android.voicerecorderpro.FloatButtonService".equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
        return false;
    }
    private float lastTouchY;
    boolean isTouchDragging = false;
    boolean isScrollAnimating = false;

    /**
     * Removes every adapter item whose fileName appears in fileNames, then shows emptyView only
     * when nothing is left. The per-item try keeps one failure from stopping the rest.
     */
    public static void removeSelectedItems()
    {
        try
        {
            for (int i = 0; i <  recordingAdapter.getCount(); i++)
            {
                try
                {
                    for (int a = 0; a < fileNames.size(); a++)
                    {
                        if (fileNames.get(a).equals(recordingAdapter.getItem(i).fileName))
                        {
                            recordingAdapter.remove(recordingAdapter.getItem(i));
                        }
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
            recordingAdapter.notifyDataSetChanged();

            if (recordingAdapter.isEmpty())
            {
                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * fileKey must be set before calling. Every adapter item whose fileName equals it is removed,
     * and the empty view is updated the same way as in removeSelectedItems.
     */
    public static void removeItemByName() {
        try
        {
            for (int i = 0; i <  recordingAdapter.getCount(); i++)
            {
                try
                {
                    if (fileKey.equals(recordingAdapter.getItem(i).fileName))
                    {
                        recordingAdapter.remove(recordingAdapter.getItem(i));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
            recordingAdapter.notifyDataSetChanged();

            if (recordingAdapter.isEmpty())
            {
                emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Flips favorite between 0 and 1 for the item whose fileName equals fileKey. The item is
     * replaced with a copy so that its position in the list is kept.
     */
    public static void toggleItemType()
    {
        try
        {
            for (int i = 0; i < recordingAdapter.getCount(); i++)
            {
                try
                {
                    if (fileKey.equals(recordingAdapter.getItem(i).fileName))
                    {
                        int type = recordingAdapter.getItem(i).favorite;
                        if (type == 0)
                        {
                            // The copy is inserted at i first, which pushes the original to i+1.
                            // That is why the removal below uses i + 1.
                            recordingAdapter.insert(new RecordingItem(recordingAdapter.getItem(i).id, recordingAdapter.getItem(i).fileName, recordingAdapter.getItem(i).filePath, recordingAdapter.getItem(i).date, recordingAdapter.getItem(i).time, recordingAdapter.getItem(i).duration, recordingAdapter.getItem(i).size, recordingAdapter.getItem(i).format, recordingAdapter.getItem(i).bitrate, recordingAdapter.getItem(i).channel, 1, recordingAdapter.getItem(i).memo, recordingAdapter.getItem(i).displayName, recordingAdapter.getItem(i).groupName, recordingAdapter.getItem(i).headerId), i);
                        }
                        if (type == 1)
                        {
                            recordingAdapter.insert(new RecordingItem(recordingAdapter.getItem(i).id, recordingAdapter.getItem(i).fileName, recordingAdapter.getItem(i).filePath, recordingAdapter.getItem(i).date, recordingAdapter.getItem(i).time, recordingAdapter.getItem(i).duration, recordingAdapter.getItem(i).size, recordingAdapter.getItem(i).format, recordingAdapter.getItem(i).bitrate, recordingAdapter.getItem(i).channel, 0, recordingAdapter.getItem(i).memo, recordingAdapter.getItem(i).displayName, recordingAdapter.getItem(i).groupName, recordingAdapter.getItem(i).headerId), i);
                        }
                        recordingAdapter.remove(recordingAdapter.getItem(i + 1));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
            recordingAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }
    /**
     * Replaces only displayName with newName. fileName stays the same, so later fileKey lookups
     * still find the item.
     */
    public static void renameItem()
    {
        try
        {
            for (int i = 0; i < recordingAdapter.getCount(); i++)
            {
                try
                {
                    if (fileKey.equals(recordingAdapter.getItem(i).fileName))
                    {
                        // Inserting the copy at i and removing the old item at i+1 keeps the item
                        // in the same position.
                        recordingAdapter.insert(new RecordingItem(recordingAdapter.getItem(i).id, recordingAdapter.getItem(i).fileName, recordingAdapter.getItem(i).filePath, recordingAdapter.getItem(i).date, recordingAdapter.getItem(i).time, recordingAdapter.getItem(i).duration, recordingAdapter.getItem(i).size, recordingAdapter.getItem(i).format, recordingAdapter.getItem(i).bitrate, recordingAdapter.getItem(i).channel, recordingAdapter.getItem(i).favorite, recordingAdapter.getItem(i).memo, newName, recordingAdapter.getItem(i).groupName, recordingAdapter.getItem(i).headerId), i);
                        recordingAdapter.remove(recordingAdapter.getItem(i + 1));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
            recordingAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private int pagePosition;


    /////////////////////////////////////////////////////////////////////////////////////////
    private int permissionRequestCode=100;
    String[] permissionList;
    boolean storageGranted = true;
    boolean audioGranted = true;
    int permissionCount = 0;
    int storageIndex = 0;
    int audioIndex = 0;
    private void openAppSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        try
        {
            // The hosting activity is finished once the settings screen has started. A missing
            // activity is caught.
            getActivity().finish();
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    // 未許可の権限をまとめ、説明ダイアログを閉じた後に要求する
    private void requestMissingPermissions()
    {
        // permissionCount sizes the array. audioIndex and storageIndex are 1-based slots, and each
        // must lie in 1..permissionCount when its flag is false. Example: both missing, count 2,
        // audioIndex 1, storageIndex 2 gives [RECORD_AUDIO, WRITE_EXTERNAL_STORAGE].
        String[] permissions = new String[permissionCount];
        // Kept in a field so the dismiss listener below can read the same array.
        permissionList = permissions;
        if (!audioGranted)
        {
            permissions[audioIndex - 1] = Manifest.permission.RECORD_AUDIO;
        }
        if (!storageGranted)
        {
            permissions[storageIndex - 1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(jp.gartenia.android.voicerecorderpro.R.string.te202))
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    // The request is made on dismiss, so it fires however the dialog closes,
                    // whether by OK, back or an outside tap.
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        FragmentActivity activity = getActivity();
                        // Requested through the activity, so the result with code 100 arrives in
                        // the activity's onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(activity, permissionList, permissionRequestCode);
                    }
                })
                .create()
                .show();
    }

    void bindRecorder()
    {
        getActivity().bindService(
                new Intent(getActivity(), RecordingService2.class),
                recorderConn,
                Context.BIND_AUTO_CREATE
        );
        // The flag is set as soon as bindService is called, before the connection arrives. This
        // lets the unbindRecorder call inside onServiceConnected find it true.
        recordingActive2 = true;
    }

    void bindFloatControl() {
        getActivity().bindService(
                new Intent(getActivity(), FloatButtonService.class),
                controlConn,
                Context.BIND_AUTO_CREATE
        );
        controlBound = true;
    }
    void bindFloatCounter() {
        getActivity().bindService(
                new Intent(getActivity(), FloatButtonService.class),
                counterConn,
                Context.BIND_AUTO_CREATE
        );
        counterBound = true;
    }
    void bindFloatService() {
        getActivity().bindService(
                new Intent(getActivity(), FloatButtonService.class),
                floatServiceConn,
                Context.BIND_AUTO_CREATE
        );
        floatBound = true;
    }

    void unbindRecorder() {
        // The flag prevents a second unbindService on the same connection, which the platform
        // rejects with IllegalArgumentException. The other unbind methods use their flags the same
        // way.
        if (recordingActive2) {
            getActivity().unbindService(recorderConn);
            recordingActive2 = false;
        }
    }
    void unbindFloatControl() {
        if (controlBound)
        {
            getActivity().unbindService(controlConn);
            controlBound = false;
        }
    }
    void unbindFloatCounter()
    {
        if (counterBound)
        {
            getActivity().unbindService(counterConn);
            counterBound = false;
        }
    }

void unbindFloatService() {
    if (floatBound)
    {
        getActivity().unbindService(floatServiceConn);
        floatBound = false;
    }
}
    ///////////////////////////////////////////////////////////////////////////////////////////
    MaterialRippleLayout recordRipple;
    ImageView iconRecord, iconStop;
    ImageView iconPlay;
    ImageView iconPause;
    ImageView iconShare;
    boolean isRecordingActive = false;
    boolean selectionMode = false;
    boolean playbackActive = false;
    boolean firstShow = true;
    boolean firstLoad = true;
    List<RecordingItem> itemList = null;
    StickyListHeadersListView listView = null;
    MaterialRippleLayout rippleRename;
    MaterialRippleLayout rippleSettings;
    MaterialRippleLayout rippleOpen;
    MaterialRippleLayout rippleDelete;

    BigDecimal freeSpaceDecimal;
    /**
     * The size per minute is bitrateFactor × 2.5 × channelFactor, rounded half-up to one decimal.
     */
    public static void updateSizeLabel() {
        bytesPerMinute = bitrateFactor * 2.5 * channelFactor;
        // Going through String.valueOf makes the BigDecimal round the printed decimal digits
        // rather than the binary expansion of the double.
        sizeDecimal = new BigDecimal(String.valueOf(bytesPerMinute));
        // Example: bitrateFactor 0.5 and channelFactor 1 give 1.25, which rounds half-up to 1.3
        // and shows "1.3MB/min".
        freeSpaceValue = sizeDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        hintText.setText(String.valueOf(freeSpaceValue) + "MB/min");
    }

    @Override
    public void resetDisplay() {
        try {
            statusText.setText("00:00:00");
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Any of these static rows can be null if the view was never created. A failure here
        // leaves the rows after it unchanged, but the counter reset above still stands.
        try {
            floatLayout.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow2.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow3.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
            bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));
        } catch (Exception e) {
            e.getStackTrace();
        }

        if (prefs.getBoolean("app_foreground", false)) {
            // The page refresh runs 500 ms later on the calling thread's Looper, and only while
            // the app_foreground preference is true.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    MainActivity.refreshPages();

                }

            }, 500);
        }
    }

}
