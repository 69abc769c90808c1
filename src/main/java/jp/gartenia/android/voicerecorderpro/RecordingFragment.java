/*
 * Runs a three-page voice recorder screen: page 0 has the record, pause and stop buttons and a
 * ten-row level meter, page 1 lists saved recordings from the mytable database, and page 2 holds
 * settings rows backed by the "voice" preferences. Taps start, pause, resume or stop
 * RecordingService2 with intents. One-shot bindings register this fragment as a callback or
 * floating-button listener and unbind as soon as they connect. Recording state lives in the
 * recording_tyuu and recording_pause_tyuu preferences and is mirrored into static flags that
 * onCreate and onResume reload. Static views and selection fields let the nested dialogs change
 * labels, database rows and list items.
 */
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
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dropbox.core.android.Auth;
import com.gc.materialdesign.views.LayoutRipple;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives recording callbacks from RecordingService2 and events from the floating button. Views
 * and state are static so the static helpers below can update the screen without an instance.
 *
 * Each instance shows one ViewPager page, chosen by the "position" argument. The views and flags
 * declared static are shared by every instance, so a recording callback can update the buttons of
 * the controls page from any page.
 *
 * Shares its state through static fields so the static nested dialogs, which hold no reference to
 * a fragment instance, can read and write the labels and size factors directly. The fragment must
 * have assigned these views before any dialog or callback runs, or those writes throw on null.
 */
public class RecordingFragment extends Fragment implements
        RecordingService2.Callback, FloatButtonService.RecordingListener
{

    // 受信したら進行中のダイアログとタイマーを止める
    public class TimerCancelReceiver extends BroadcastReceiver {
        /**
         * Runs for the CLOSE_SYSTEM_DIALOGS broadcast that onCreate registers. The dialog cancel
         * and the timer cancel sit in separate try blocks, so a null or already closed
         * progressDialog still lets the playback timer be stopped.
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
                // Reads the static field into a local first, so the null check and the cancel act
                // on the same Timer object even if PlaybackDialog replaces the field between them.
                Timer timer = elapsedTimer;
                if (timer != null)
                {
                    timer.cancel();
                    // Clearing the field makes the null checks in onStop and in PlaybackDialog
                    // skip this timer, which is already cancelled.
                    elapsedTimer = null;
                }
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }

    /**
     * Bundle key that newInstance writes. onCreate reads the literal "position", which is the same
     * string, so the two must change together.
     */
    static final String KEY_POSITION = "position";
    Context appContext;

    /**
     * True from bindFloatService until unbindFloatService. unbindFloatService checks it because
     * unbindService on a connection that is not bound throws.
     */
    private boolean floatBound = false;

    private FloatButtonService floatService;
    /**
     * One-shot connection used after a recording ends. It asks the floating button service to show
     * its stopped icon, then unbinds inside the callback, so the binding lasts only for that call.
     */
    private ServiceConnection floatServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                // The cast holds only for the binder FloatButtonService returns. If it or the icon
                // call throws, the unbind below is skipped, floatBound stays true and onStop
                // unbinds later.
                floatService = ((FloatButtonService.LocalBinder) binder).getService();

                floatService.showStoppedIcon();

                // Unbinding inside the callback sets floatBound false again. stopFab and
                // onRecordingConflict bind only while it is false, so the next stop can bind
                // afresh.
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
            // The system calls this only when the bound service's process is lost. Clearing the
            // reference keeps a later call from using a dead service object.
            floatService = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //フローティングカウンターアイコン//////////////////////////
    private boolean counterBound = false;
    /**
     * Set by counterConn once it connects; only that callback uses it.
     */
    private FloatButtonService floatCounterService;
    /**
     * Same one-shot pattern as floatServiceConn, used when a recording starts. recordFab binds it
     * so the floating button shows its recording icon, and the callback unbinds at once.
     */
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
    /**
     * Guards unbindFloatControl. bindFloatControl is reached only while it is false, so a second
     * bind is not stacked on a pending one.
     */
    private boolean controlBound = false;
    private FloatButtonService floatControlService;
    /**
     * One-shot connection that hands this fragment to FloatButtonService as its RecordingListener.
     * It is made in onCreate and onResume when the service is running, and when the floating
     * button is switched on.
     */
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
    /**
     * Registers this fragment as RecordingService2's Callback. After setCallback the binding is
     * not needed here, so unbindRecorder runs inside this callback and clears recorderBound,
     * letting a later bindRecorder bind again.
     */
    private ServiceConnection recorderConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                recordingService = ((RecordingService2.ServiceBinder) binder).getService();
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
    /**
     * Names that removeSelectedItems matches against each item's fileKey.
     * Replaced with a new list on each delete-all run. onPostExecute reads it afterwards on the UI
     * thread.
     */
    static ArrayList<String> fileNames;
    /**
     * Empty-list layout on the list page. removeSelectedItems, removeItemByName and
     * LoadRecordingsTask.onPostExecute show it only when the adapter holds no items.
     */
    static LinearLayout emptyView;
    /**
     * Settings-page label for the channel mode. setupViews and ChannelDialog write it, with te110
     * for stereo and te111 for mono.
     */
    static TextView channelLabel;
    /**
     * Elapsed-time label on the controls page. It turns #888888 while recording and #c2c2c2 after
     * a stop, and onRecordingSaved resets it to 00:00:00.
     */
    static TextView statusText;
    static TextView labelOne;
    /**
     * Last time string from onTimeChanged, kept even while it is not shown. onResume copies it
     * back into statusText while recording and not paused, and sets it to 00:00:00 when no
     * recording is flagged.
     */
    static String elapsedText;
    /**
     * The record button. It zooms out when a recording starts and back in when one stops, and its
     * taps are ignored while animating is set.
     */
    static FloatingActionButton recordFab;
    static FloatingActionButton stopFab;
    static FloatingActionButton pauseFab;
    /**
     * Read by onLevelChanged and onTimeChanged before they touch any view. recordFab and
     * onRecordingStart set it; stopFab, onRecordingStop and onRecordingConflict clear it.
     */
    static boolean isRecording;
    /**
     * Settings-page label for sample_rate. setupViews fills it, and SampleRateDialog rewrites it
     * with the same five strings te104 to te108.
     */
    static TextView rateLabel;
    /**
     * Size estimate in MB per minute, recomputed by updateSizeLabel from bitrateFactor and
     * channelFactor.
     */
    static double bytesPerMinute;
    /**
     * Main button on the list page. It opens DeleteAllDialog when no recording is flagged and
     * RecordingHelpDialog otherwise.
     */
    static FloatingActionButton fabMain;

    /**
     * True while the main FAB is shown. shrinkFab only acts when it is true.
     * Tracks whether fabMain is currently shown. The list touch listener hides and shows it.
     */
    static boolean buttonsEnabled = true;
    /**
     * Decimal copy of bytesPerMinute, built from its string form in updateSizeLabel so that
     * rounding acts on the printed digits.
     */
    static BigDecimal sizeDecimal;
    /**
     * Holds the one-decimal rounding of bytesPerMinute that updateSizeLabel shows in hintText.
     */
    static double freeSpaceValue;
    /**
     * Playback position timer created by PlaybackDialog. It is static so TimerCancelReceiver and
     * onStop can cancel it without a dialog reference.
     */
    static Timer elapsedTimer;
    /**
     * Cache for the version name. getAppVersionName writes it, and the feedback row reads it to
     * decide whether to add a version line.
     */
    static String appVersion2;

    /**
     * Stores the page index in the arguments, which the system keeps when it recreates the
     * fragment. onCreateView builds the controls page for 0, the list for 1 and the settings page
     * for 2.
     */
    public static RecordingFragment newInstance(int position)
    {
        RecordingFragment fragment = new RecordingFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public static void shrinkFab()
    {
        // The flag is cleared at once, while the animation runs 100 ms later, so a second call in
        // that window does nothing. new Handler() binds to the calling thread's looper, so the
        // caller must be on a thread that has one, such as the UI thread.
        if (buttonsEnabled)//メインメニューボタンを一時的に縮小、fabが表示されている時だけ
        {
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
     * Unlike shrinkFab it has no guard. Every call schedules a ZoomIn 100 ms later and sets
     * buttonsEnabled true, even when the button is already shown.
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

    /**
     * Window of the latest PlaybackDialog. Each new PlaybackDialog overwrites it, and
     * TimerCancelReceiver, onStop and the dialog's own rows cancel it through this field.
     */
    static Dialog progressDialog;
    /**
     * Assigned in onCreate; every method that reads it runs after that.
     */
    private SharedPreferences prefs = null;
    /**
     * Lets onResume bind the floating control at most once until onStop clears it again.
     */
    boolean busy = false;
    /**
     * Root of the settings page, inflated only for page 2; setupViews looks up its views in it.
     */
    View rootView;
    /**
     * Root of the controls page, inflated only for page 0; initControls looks up its views in it.
     */
    View controlsRootView;
    boolean isStopping = false;
    /**
     * Decimal form of total internal storage in GiB, built from its string in initControls for
     * two-decimal rounding.
     */
    BigDecimal freeBigDecimal;
    MaterialRippleLayout rateRipple;
    MaterialRippleLayout rippleRecord;
    MaterialRippleLayout rippleLayout;

    /**
     * Total size of the file system holding the given file, in GiB: block size times block count,
     * divided by 1024 three times. For example 4096-byte blocks × 15,000,000 blocks =
     * 61,440,000,000 bytes, about 57.22. The long getters exist from API 18, which is why
     * initControls calls this only from JELLY_BEAN_MR2 on. An IllegalArgumentException from StatFs
     * returns 0.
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
     * Same figure from the int getters, which initControls uses up to JELLY_BEAN_MR1. Each int is
     * widened to double before the multiply, so the product cannot overflow int.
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
     * Space the app can still use, from the available block count rather than the free count, in
     * GiB. For example 4096 × 2,621,440 blocks = 10,737,418,240 bytes, exactly 10.0. Needs API 18
     * for the long getters; a bad path returns 0.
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
     * Int-getter version of getFreeSpaceGb for API levels up to JELLY_BEAN_MR1, with the same
     * widening to double before the multiply.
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

    /**
     * Set by LoadRecordingsTask.doInBackground; each load creates a new helper.
     */
    DatabaseHelper databaseHelper;

    /**
     * Also stores the name in the static appVersion2. If the lookup fails, the previous value is
     * returned, which is null on the first call.
     */
    private static String getAppVersionName(Context context)
    {
        PackageManager pm = context.getPackageManager();

        try {
            // Flags 0 asks only for the basic package info, which already carries versionName. Any
            // failure, such as a missing package, leaves the field as it was.
            appVersion2 = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }

        // バージョン情報を取得
        return appVersion2;
    }

    /**
     * Set when a row's menu is tapped and cleared 500 ms later. PlaybackDialog opens 200 ms after
     * the tap, so a quick second tap in that window does not open a second one.
     */
    boolean itemClickBusy = false;

    /**
     * Looks for FloatButtonService by fully qualified class name among the running services.
     * getRunningServices is capped at Integer.MAX_VALUE, so no entry is cut off. Any exception,
     * including a null activity when detached, returns false.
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

    /**
     * Y of the previous ACTION_MOVE on the list, compared with the next move to tell the scroll
     * direction.
     */
    private float lastTouchY;
    /**
     * True after the first move of a gesture. Only then is a previous Y known, so no direction is
     * judged on the first move. DOWN and UP reset it.
     */
    boolean isTouchDragging = false;
    /**
     * Blocks a second FAB animation until 200 ms after one starts.
     */
    boolean isScrollAnimating = false;

    /**
     * Removes every adapter item whose fileKey appears in fileNames, then shows emptyView only
     * when nothing is left. The per-item try keeps one failure from stopping the rest.
     */
    public static void removeSelectedItems()
    {
        try
        {
            // getCount is read on each pass, so the bound follows the list as items are removed
            // during the loop.
            for (int i = 0; i <  recordingAdapter.getCount(); i++)
            {
                try
                {
                    for (int a = 0; a < fileNames.size(); a++)
                    {
                        // Each name in fileNames is checked against the item at i. A throw here,
                        // such as from a null name, is caught per item, so one bad entry skips
                        // only that item.
                        if (fileNames.get(a).equals(recordingAdapter.getItem(i).fileKey))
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
            // One refresh after all removals; the empty-view choice below then reads the final
            // count.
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
     * fileKey must be set before calling. Every adapter item whose fileKey equals it is removed,
     * and the empty view is updated the same way as in removeSelectedItems.
     */
    public static void removeItemByName() {
        try
        {
            for (int i = 0; i <  recordingAdapter.getCount(); i++)
            {
                try
                {
                    // fileKey is the static selection field that DeleteDialog relies on. If it is
                    // null, equals throws, the per-item catch swallows it and nothing is removed.
                    if (fileKey.equals(recordingAdapter.getItem(i).fileKey))
                    {
                        recordingAdapter.remove(recordingAdapter.getItem(i));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
            // Refreshes the list once after the loop, then chooses between the list and the empty
            // layout from the new count.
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
     * Flips lockFlag between 0 and 1 for the item whose fileKey equals fileKey. The item is
     * replaced with a copy so that its position in the list is kept.
     */
    public static void toggleItemLock()
    {
        try
        {
            for (int i = 0; i < recordingAdapter.getCount(); i++)
            {
                try
                {
                    // The item is updated by copying, not by mutation. The copy is inserted at i,
                    // which shifts the original to i + 1 for the remove below. All fifteen
                    // constructor values come from the original except the lock flag.
                    if (fileKey.equals(recordingAdapter.getItem(i).fileKey))
                    {
                        // The old flag is kept in a local. After the insert, getItem(i) is the new
                        // copy, so the second test below still sees the old value and only one
                        // branch runs.
                        int type = recordingAdapter.getItem(i).lockFlag;
                        if (type == 0)
                        {
                            recordingAdapter.insert(new RecordingItem(recordingAdapter.getItem(i).header, recordingAdapter.getItem(i).fileKey, recordingAdapter.getItem(i).createdTime, recordingAdapter.getItem(i).title, recordingAdapter.getItem(i).baseName, recordingAdapter.getItem(i).extension, recordingAdapter.getItem(i).filePath, recordingAdapter.getItem(i).headerId, recordingAdapter.getItem(i).duration, recordingAdapter.getItem(i).size, 1, recordingAdapter.getItem(i).sampleRate, recordingAdapter.getItem(i).memo, recordingAdapter.getItem(i).directoryPath, recordingAdapter.getItem(i).channelType), i);
                        }
                        if (type == 1)
                        {
                            recordingAdapter.insert(new RecordingItem(recordingAdapter.getItem(i).header, recordingAdapter.getItem(i).fileKey, recordingAdapter.getItem(i).createdTime, recordingAdapter.getItem(i).title, recordingAdapter.getItem(i).baseName, recordingAdapter.getItem(i).extension, recordingAdapter.getItem(i).filePath, recordingAdapter.getItem(i).headerId, recordingAdapter.getItem(i).duration, recordingAdapter.getItem(i).size, 0, recordingAdapter.getItem(i).sampleRate, recordingAdapter.getItem(i).memo, recordingAdapter.getItem(i).directoryPath, recordingAdapter.getItem(i).channelType), i);
                        }
                        // Removes the original, now at i + 1. The loop's next index then lands on
                        // the item that followed it.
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
     * Replaces only memo with memoText. fileKey stays the same, so later fileKey lookups
     * still find the item.
     */
    public static void updateItemMemo()
    {
        try
        {
            for (int i = 0; i < recordingAdapter.getCount(); i++)
            {
                try
                {
                    if (fileKey.equals(recordingAdapter.getItem(i).fileKey))
                    {
                        // memoText is set by MemoDialog just before it calls this. It may be the
                        // marker string MemoDialog stores for an empty memo, which getView shows
                        // as a blank memo with the icon hidden.
                        recordingAdapter.insert(new RecordingItem(recordingAdapter.getItem(i).header, recordingAdapter.getItem(i).fileKey, recordingAdapter.getItem(i).createdTime, recordingAdapter.getItem(i).title, recordingAdapter.getItem(i).baseName, recordingAdapter.getItem(i).extension, recordingAdapter.getItem(i).filePath, recordingAdapter.getItem(i).headerId, recordingAdapter.getItem(i).duration, recordingAdapter.getItem(i).size, recordingAdapter.getItem(i).lockFlag, recordingAdapter.getItem(i).sampleRate, memoText, recordingAdapter.getItem(i).directoryPath, recordingAdapter.getItem(i).channelType), i);
                        // Removes the original at i + 1, so the copy takes its place and the list
                        // keeps its order.
                        recordingAdapter.remove(recordingAdapter.getItem(i + 1));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
            // A single refresh after the loop redraws the changed row.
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
    /**
     * Array built by showPermissionDialog and passed to requestPermissions when its dialog closes.
     * It is kept in a field so the dismiss listener can reach it.
     */
    String[] permissionList;
    /**
     * Last known grant state of each permission. Both start true, so no request is built until a
     * check finds one missing.
     */
    boolean storageGranted = true;
    boolean audioGranted = true;
    /**
     * 1-based slot of each missing permission in permissionList, 0 when that permission is not
     * requested. For example, with only storage missing, storageIndex is 1 and the array has one
     * element.
     */
    int storageIndex = 0;
    int audioIndex = 0;
    /**
     * Opens this app's details page in system settings, where a permission that can no longer be
     * requested can be granted by hand. The activity is finished afterwards; that call is wrapped
     * so a detached fragment does not throw after startActivity.
     */
    private void openAppSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        try
        {
            getActivity().finish();
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    // 未許可の権限をまとめ、説明ダイアログを閉じた後に要求する
    private void showPermissionDialog()
    {
        // Sized by permissionCount, which checkPermissions or checkPermissionsAndToggle must fill
        // first together with the two indices. Each missing permission goes to slot index - 1:
        // with both missing, audio lands at 0 and storage at 1.
        String[] permissions = new String[permissionCount];
        permissionList = permissions;
        if (!audioGranted)
        {
            permissions[audioIndex - 1] = Manifest.permission.RECORD_AUDIO;
        }
        if (!storageGranted)
        {
            permissions[storageIndex - 1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // The request is made from the dismiss listener, so it runs however the dialog is closed,
        // by OK, by back or by tapping outside.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(jp.gartenia.android.voicerecorderpro.R.string.te202))
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        FragmentActivity activity = getActivity();
                        // Uses request code permissionRequestCode, 100, which
                        // onRequestPermissionsResult checks before updating the flags.
                        ActivityCompat.requestPermissions(activity, permissionList, permissionRequestCode);
                    }
                })
                .create()
                .show();
    }

    /**
     * BIND_AUTO_CREATE creates RecordingService2 if it is not running. recorderBound is set at
     * once, before onServiceConnected, so callers that test it do not bind a second time while the
     * first is pending.
     */
    void bindRecorder()
    {
        getActivity().bindService(
                new Intent(getActivity(), RecordingService2.class),
                recorderConn,
                Context.BIND_AUTO_CREATE
        );
        recorderBound = true;
    }

    /**
     * Binds the listener connection; controlBound is set at once for the same reason as in
     * bindRecorder.
     */
    void bindFloatControl() {
        getActivity().bindService(
                new Intent(getActivity(), FloatButtonService.class),
                controlConn,
                Context.BIND_AUTO_CREATE
        );
        controlBound = true;
    }

    /**
     * Binds the connection that shows the recording icon; counterBound guards a second bind.
     */
    void bindFloatCounter() {
        getActivity().bindService(
                new Intent(getActivity(), FloatButtonService.class),
                counterConn,
                Context.BIND_AUTO_CREATE
        );
        counterBound = true;
    }

    /**
     * Binds the connection that shows the stopped icon; floatBound guards a second bind.
     */
    void bindFloatService() {
        getActivity().bindService(
                new Intent(getActivity(), FloatButtonService.class),
                floatServiceConn,
                Context.BIND_AUTO_CREATE
        );
        floatBound = true;
    }

    /**
     * Each unbind checks its flag because unbindService throws IllegalArgumentException for a
     * connection that is not bound. The callbacks and onStop may both try to unbind the same
     * connection.
     */
    void unbindRecorder() {
        if (recorderBound) {
            getActivity().unbindService(recorderConn);
            recorderBound = false;
        }
    }

    /**
     * Called from controlConn right after the listener is set, and from onStop and the floating
     * switch when the binding is still pending.
     */
    void unbindFloatControl() {
        if (controlBound)
        {
            getActivity().unbindService(controlConn);
            controlBound = false;
        }
    }

    /**
     * Called from counterConn after the icon change, and from onStop if that callback never
     * arrived.
     */
    void unbindFloatCounter()
    {
        if (counterBound)
        {
            getActivity().unbindService(counterConn);
            counterBound = false;
        }
    }

/**
 * Called from floatServiceConn after the icon change, and from onStop if that callback never
 * arrived.
 */
void unbindFloatService() {
    if (floatBound)
    {
        getActivity().unbindService(floatServiceConn);
        floatBound = false;
    }
}

    ///////////////////////////////////////////////////////////////////////////////////////////
    MaterialRippleLayout recordRipple;
    /**
     * Once true it stays true for this fragment instance, and checkPermissions and
     * checkPermissionsAndToggle skip their checks. Below M it is set on the first call.
     */
    boolean permissionsGranted = false;
    /**
     * Filled by LoadRecordingsTask with one RecordingItem per mytable row, newest _id first, and
     * handed to the adapter.
     */
    List<RecordingItem> itemList = null;

    /**
     * Decimal form of free internal storage, built from its string in initControls for two-decimal
     * rounding.
     */
    BigDecimal freeSpaceDecimal;

    /**
     * Estimates megabytes per minute as bitrateFactor × 2.5 × channelFactor, rounded half up to
     * one decimal. For example 2.0 × 2.5 × 2.0 gives "10.0MB/min", and 0.5 × 2.5 × 1.0 = 1.25
     * gives "1.3MB/min". Both factors are 0.0 until initControls or a dialog sets them, and
     * hintText must exist, or setText throws.
     */
    public static void updateSizeLabel() {
        bytesPerMinute = bitrateFactor * 2.5 * channelFactor;
        sizeDecimal = new BigDecimal(String.valueOf(bytesPerMinute));
        freeSpaceValue = sizeDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        hintText.setText(String.valueOf(freeSpaceValue) + "MB/min");
    }

    /**
     * RecordingService2 callback after a recording has been saved; onRecordingConflict also calls
     * it directly. It resets the time text, greys all ten meter rows and, while app_foreground is
     * true, calls MainActivity.refreshPages 500 ms later.
     */
    @Override
    public void onRecordingSaved() {
        try {
            // The text reset and the meter reset are in separate try blocks, so a missing controls
            // page, which leaves these static views null, does not stop the other step.
            statusText.setText("00:00:00");
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            bgRow1.setBackgroundColor(Color.parseColor("#e0e0e0"));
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

        // prefs is the instance field set in onCreate. The refresh is skipped when app_foreground
        // is false or missing.
        if (prefs.getBoolean("app_foreground", false)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    MainActivity.refreshPages();

                }

            }, 500);
        }
    }

    /**
     * Container returned by onCreateView. The page layout is added into it, so a view is returned
     * even when building the page fails.
     */
    FrameLayout overlayFrame;
    FrameLayout.LayoutParams overlayParams;

    // UI
    static LinearLayout bgRow1;
    /**
     * bgRow1 to bgRow10 form the level meter. onLevelChanged lights row 1 from level 1 and row n
     * from level 10 × n for n from 2 to 10; every reset paints them #e0e0e0.
     */
    static LinearLayout bgRow2;
    static LinearLayout bgRow3;
    static LinearLayout bgRow4;
    static LinearLayout bgRow5;
    static LinearLayout bgRow6;
    static LinearLayout bgRow7;
    static LinearLayout bgRow8;
    static LinearLayout bgRow9;
    static LinearLayout bgRow10;
    /**
     * Registered once in onCreate, guarded by the null check there, and unregistered and cleared
     * in onDestroy.
     */
    TimerCancelReceiver closeReceiver = null;

    /**
     * Set when a permission is still missing after the first request and the system no longer
     * offers a rationale for it. While set, the checks show the settings dialog instead of a
     * request.
     */
    boolean sendToSettings = false;
    /**
     * Cleared by requestOverlayPermission when overlays are not allowed. checkPermissionsAndToggle
     * does nothing while it is false, and onActivityResult sets it again after a grant.
     */
    boolean overlayGranted = true;
    /**
     * Result of the last write test on a picked directory; only a passing directory is saved as
     * save_dir.
     */
    boolean saveDirWritable = true;

    /**
     * Runs only on API 23 and above, and only until permissionsGranted is true. Once both
     * permissions are held, later calls do nothing. prefs must already be set, which onCreate
     * does.
     */
    public void checkPermissions() {
        // Below Android 6.0 permissions are granted at install time
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below M both permissions were granted at install, so the checks are skipped for
            // good.
            permissionsGranted = true;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted) {

            // Counts and indices start again on each pass, so the array built by
            // showPermissionDialog holds only what is missing now.
            permissionCount = 0;
            storageIndex = 0;
            audioIndex = 0;

            // syokai_permission_zumi is written by onRequestPermissionsResult once any request has
            // returned. Before that, every missing permission is requested. After it, only those
            // for which a rationale is still offered are requested.
            if (!prefs.getBoolean("syokai_permission_zumi", false)) {

                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    audioGranted = false;
                    // Pre-increment gives 1 to the first missing permission and 2 to the second,
                    // the 1-based slots showPermissionDialog expects.
                    audioIndex = ++permissionCount;
                } else {
                    audioGranted = true;
                }
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    storageGranted = false;
                    storageIndex = ++permissionCount;
                } else {
                    storageGranted = true;
                }
                // A dialog followed by a request, then return. The grant result comes back later
                // through onRequestPermissionsResult, not to this call.
                if (!storageGranted || !audioGranted) {
                    showPermissionDialog();
                    return;
                }

            } else if (prefs.getBoolean("syokai_permission_zumi", false)) {

                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // After the first request, a missing permission whose rationale is no longer
                    // offered cannot be prompted for again. It is marked through sendToSettings
                    // so the user is sent to app settings instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        audioGranted = false;
                        audioIndex = ++permissionCount;
                    } else {
                        sendToSettings = true;
                    }
                } else {
                    audioGranted = true;
                }

                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storageGranted = false;
                        storageIndex = ++permissionCount;
                    } else {
                        sendToSettings = true;
                    }
                } else {
                    storageGranted = true;
                }
            }

            // If any missing permission can no longer be requested, the user is sent to app
            // settings instead of getting a request, even when the other permission could still be
            // asked for.
            if (prefs.getBoolean("syokai_permission_zumi", false) && sendToSettings) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.te204))
                        .setPositiveButton("OK", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                openAppSettings();
                            }
                        });
                alertDialog.create().show();
                return;
            }

            // Reached with both granted when the first-time branch found nothing missing, or when
            // the later branch confirmed both.
            if (storageGranted && audioGranted) {
                permissionsGranted = true;
                // Create the save directory if it does not exist yet
                try {
                    File mediaStorage = new File(prefs.getString("save_dir", "test"));
                    // mkdirs also creates any missing parent folders. Its false result, for
                    // example when the path cannot be created, is only left unprinted, and the
                    // method goes on.
                    if (!mediaStorage.exists()) {
                        if (mediaStorage.mkdirs()) {
                            System.out.println("Success");
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // Some permission is still missing but can be requested again, so the explanation
                // dialog and request are shown once more.
                showPermissionDialog();
            }
        }
    }


    /**
     * RecordingService2 callback when a recording starts. It plays the same transition as
     * recordFab, but does not write recording_tyuu or start the service.
     */
    @Override
    public void onRecordingStart() {
        // animating is shared with recordFab, stopFab, onRecordingStop and onRecordingConflict, so
        // a callback that arrives during another transition is dropped, not queued.
        if (!animating) {
            animating = true;
            // isRecording is static and is read again in onResume to restore the pause and stop
            // buttons.
            isRecording = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    statusText.setTextColor(Color.parseColor("#888888"));
                }
            }, 200);
            // Timeline: at 0 ms the label and record button pulse; at 200 ms the label turns grey,
            // the record button zooms out and stop and pause zoom in; at 400 ms animating clears.
            YoYo.with(Techniques.Pulse).duration(400).playOn(statusText);
            YoYo.with(Techniques.Pulse).duration(200).playOn(recordFab);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.ZoomOut).duration(200).playOn(recordFab);
                    stopFab.setVisibility(View.VISIBLE);
                    pauseFab.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.ZoomIn).duration(200).playOn(stopFab);
                    YoYo.with(Techniques.ZoomIn).duration(200).playOn(pauseFab);
                }
            }, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, 400);


            // Binding makes this fragment the service's callback. recorderBound skips the bind
            // when one is still pending.
            try {
                if (!recorderBound) {
                    bindRecorder();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Below M overlays need no runtime grant, so overlayGranted keeps its value, true unless
     * changed. When drawing over other apps is not allowed, dismissing the dialog opens the
     * overlay settings page with request code 1, which onActivityResult handles.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                overlayGranted = false;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.te900))
                        .setPositiveButton("OK", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                                        .parse("package:" + getActivity().getPackageName()));
                                // The result comes back to this fragment's onActivityResult,
                                // because the fragment, not the activity, starts the intent.
                                startActivityForResult(intent, 1);
                            }
                        });
                alertDialog.create().show();
            } else {
                overlayGranted = true;
            }
        }
    }


    /**
     * Request code 0 is the directory picker started from the save-folder row; code 1 is the
     * overlay settings page started by requestOverlayPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == getActivity().RESULT_OK) {
                // The path of the picker's result Uri is used directly as a directory path.
                String orgPath = data.getData().getPath();
                BufferedOutputStream buff = null;
                OutputStreamWriter fw = null;
                PrintWriter pw = null;
                File file2 = null;
                FileOutputStream fs2 = null;
                // Probe file inside the chosen directory. It is written and, if the write
                // succeeds, deleted again below.
                String filePath2 = orgPath + File.separator + "Check.txt";

                // Test-write a file to check that the chosen directory is writable
                saveDirWritable = true;
                try {
                    // Any failure to open or write, such as a read-only folder or a missing
                    // permission, clears saveDirWritable and leaves the old save_dir in place.
                    fs2 = new FileOutputStream(filePath2);
                    buff = new BufferedOutputStream(fs2);
                    fw = new OutputStreamWriter(buff, "UTF-8");
                    pw = new PrintWriter(fw);
                    pw.append("check");
                    pw.close();
                    buff.close();
                } catch (Exception e) {
                    saveDirWritable = false;
                    e.getStackTrace();
                }
                if(saveDirWritable) {
                    try {
                        file2 = new File(filePath2);
                        file2.delete();
                    } catch (Exception e) { e.getStackTrace();}
                    // Only a directory that passed the write test becomes the new save_dir, and
                    // the settings label shows it at once.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("save_dir", orgPath);
                    editor.apply();
                    countText.setText(orgPath);
                } else {
                    // The toast uses the application context, so it does not depend on the
                    // activity window.
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te800), Toast.LENGTH_LONG).show();
                }
            }
        }
        if(requestCode == 1) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.canDrawOverlays(getActivity())) {
                overlayGranted = true;
                // Retries the floating-button toggle the user started before being sent to the
                // overlay settings page.
                checkPermissionsAndToggle();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getActivity().getApplicationContext();
        // All code in this file reads and writes the same "voice" preference file, which also
        // carries the recording state shared with the services.
        prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
        // Page index passed in by the ViewPager
        try {
            // getArguments is null when the fragment was not built by newInstance. The catch then
            // leaves pagePosition at 0, so the controls page is built.
            pagePosition = getArguments().getInt("position");
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Registers against the activity, so onDestroy must unregister through the same activity;
        // the null check keeps this instance from registering twice.
        if(closeReceiver == null) {
            closeReceiver = new TimerCancelReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // CLOSE_SYSTEM_DIALOGS is sent when the system closes transient windows, such as on a
            // home button press; TimerCancelReceiver then closes the player and stops its timer.
            intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            getActivity().registerReceiver(closeReceiver, intentFilter);
        }

        // isRecording mirrors the "recording_tyuu" preference, so a recording still flagged there
        // shows its controls when the fragment is recreated.
        if(prefs.getBoolean("recording_tyuu", false)) {
            isRecording = true;
        }
        if(!prefs.getBoolean("recording_tyuu", false)) {
            isRecording = false;
        }
        // When the floating button should be on but its service is not running, the service is
        // started and then bound so this fragment becomes its listener. When it is already
        // running, nothing is bound here; onResume binds instead.
        if(prefs.getBoolean("floating_button", false)) {
            if(!isFloatServiceRunning()) {
                try {
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), FloatButtonService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try{
                    if (!controlBound) {
                        bindFloatControl();
                    }
                }catch(Exception e){ e.getStackTrace(); }
            }
        }
    }


    @Override
    @SuppressLint("RestrictedApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            overlayParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );

            overlayFrame = new FrameLayout(getActivity());
            overlayFrame.setLayoutParams(overlayParams);

            // Only one of the three layouts is inflated, chosen by pagePosition; any other index
            // returns the empty frame. Each init method must run after its inflate, because it
            // looks up views in that page's root.
            if (pagePosition == 0) {
                controlsRootView = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab0, null);
                initControls();
                overlayFrame.addView(controlsRootView);
            }
            if (pagePosition == 1) {
                listRootView = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab1, null);
                initList();
                overlayFrame.addView(listRootView);
            }
            if (pagePosition == 2) {
                rootView = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab2, null);
                setupViews();
                overlayFrame.addView(rootView);
            }

        } catch (Exception e) {
            // If an init method throws, the addView after it is skipped, so that page shows
            // nothing while the frame is still returned.
            e.getStackTrace();
        }
        return overlayFrame;
    }

    /**
     * Undoes what onCreate and PlaybackDialog set up on the activity: the broadcast receiver and
     * the keep-screen-on flag. Each step has its own try, so a failed unregister still clears the
     * flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    /**
     * Records that a request has been made, so later checks move to the rationale branch. The
     * returned pairs then update the two flags by permission name, not by slot.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putBoolean("syokai_permission_zumi", true);
            editor2.apply();

            // Loops up to permissionCount rather than the array length. When a request is
            // cancelled the arrays are empty, each access throws into the per-item catch and the
            // flags stay as they were.
            for (int i = 0; i < permissionCount; i++) {
                try {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                            audioGranted = true;
                        }
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            storageGranted = true;
                        }
                    } else {
                        if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                            audioGranted = false;
                        }
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            storageGranted = false;
                        }
                    }
                } catch (Exception e) { e.getStackTrace(); }
            }

            // Both must be granted. Then save_dir is created as in checkPermissions; otherwise a
            // toast with the te203 text is shown.
            if (storageGranted && audioGranted) {

                permissionsGranted = true;

                try {
                    File mediaStorage = new File(prefs.getString("save_dir", "test"));
                    if (!mediaStorage.exists()) {
                        if (mediaStorage.mkdirs()) {
                            System.out.println("Success");
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            } else {
                try {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te203), Toast.LENGTH_LONG).show();
                } catch (Exception e) { e.getStackTrace(); }
            }
        }
    }

    /**
     * Restores the controls page from the preferences each time the fragment resumes: the pause
     * icon and meter, the recording flag and time text, the button layout, the service bindings,
     * and the app-lock switch.
     */
    @Override
    public void onResume() {

        super.onResume();
        try {
            // recording_pause_tyuu is written by pauseFab. The paused look is restored after the
            // same 150 ms delay that pauseFab uses.
            if (prefs.getBoolean("recording_pause_tyuu", false)){
                recordingPaused = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // While paused, the label shows the stored recording_count value,
                            // defaulting to 00:00:00, instead of elapsedText.
                            statusText.setText(prefs.getString("recording_count", "00:00:00"));
                        } catch (Exception e) { e.getStackTrace();}
                        try {
                            bgRow1.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));
                        } catch (Exception e) { e.getStackTrace();}
                        pauseFab.setImageResource(R.drawable.float_button_img2_2);
                    }
                }, 150);
            }
            // When not paused, the pause button gets its normal image and recordingPaused is
            // cleared right away, without a delay.
            if (!prefs.getBoolean("recording_pause_tyuu", false)){
                pauseFab.setImageResource(R.drawable.float_button_img2);
                recordingPaused = false;
            }
        } catch (Exception e) { e.getStackTrace();}

        try {
            if (prefs.getBoolean("recording_tyuu", false)){
                // Reloads the shared flag from the preference on every resume, since stopFab or a
                // service may have changed it while the fragment was hidden.
                isRecording = true;
            }
            if (!prefs.getBoolean("recording_tyuu", false)){
                isRecording = false;
                elapsedText = "00:00:00";
            }
        } catch (Exception e) { e.getStackTrace();}

        try {
            if(isRecording) {
                // Duration 0 sets the recording layout at once, without the transition recordFab
                // plays.
                YoYo.with(Techniques.ZoomOut).duration(0).playOn(recordFab);
                stopFab.setVisibility(View.VISIBLE);
                pauseFab.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(0).playOn(stopFab);
                YoYo.with(Techniques.ZoomIn).duration(0).playOn(pauseFab);
                try {
                    statusText.setTextColor(Color.parseColor("#888888"));
                    // While paused, the runnable posted above sets the text from recording_count
                    // instead.
                    if(!recordingPaused){
                        statusText.setText(elapsedText);
                    }
                } catch (Exception e) { e.getStackTrace();}
                try {
                    // Rebinding makes this instance the recorder's callback again after a pause or
                    // a recreation.
                    if(!recorderBound){
                        bindRecorder();
                    }
                } catch (Exception e) { e.getStackTrace();}

            }} catch (Exception e) { e.getStackTrace();}

        // busy is cleared in onStop, so this bind runs once per visible period. It is skipped when
        // the floating service is not running.
        if(!busy){
            busy = true;
            if(isFloatServiceRunning()) {
                try{
                    if (!controlBound) {
                        bindFloatControl();
                    }
                }catch(Exception e){ e.getStackTrace();}
            }
        }

        if(prefs.getBoolean("recording_tyuu", false)) {
            // isStopping makes this reset and rebind run once per instance while a recording is
            // flagged.
            if (!isStopping) {
                isStopping = true;
                try {
                    // Runs only on the first resume of this instance while a recording is flagged.
                    statusText.setText("00:00:00");
                } catch (Exception e) { e.getStackTrace();}
                if (isFloatServiceRunning()) {
                    try {
                        if(!recorderBound) {
                            bindRecorder();
                        }
                    } catch (Exception e) { e.getStackTrace();}
                }
            }
        }


        // Turn the app lock off while no pattern has been set
        try {
            if (!prefs.getBoolean("pattern_set_ok", false)) {
                // recordIcon exists only on the settings page. On the other pages this call throws
                // first, the catch skips the preference write, and only the settings page turns
                // app_lock off.
                recordIcon.setImageResource(R.mipmap.offswitch);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("app_lock", false);
                editor.apply();
            }
        } catch (Exception e) { e.getStackTrace();}

    }


    /**
     * Shared database handle. Each reader and writer in this file reassigns it, uses it and closes
     * it again, so it is not kept open between operations.
     */
    static SQLiteDatabase database;

    /**
     * Releases every binding still marked as bound, closes the player window and stops its timer.
     * busy is cleared so the next onResume may bind the floating control again.
     */
    @Override
    public void onStop() {

        super.onStop();
        busy = false;

        try {
            if (floatBound) {
                unbindFloatService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (counterBound) {
                unbindFloatCounter();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (controlBound) {
                unbindFloatControl();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (recorderBound) {
                unbindRecorder();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            progressDialog.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (elapsedTimer != null) {
                elapsedTimer.cancel();
                elapsedTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Row count of mytable taken in LoadRecordingsTask.onPreExecute. The loading spinner is shown
     * there and hidden in onPostExecute only when it is non-zero.
     */
    static long lastTick;

    /**
     * Number of missing permissions from the latest check, 0 to 2. It sizes the array in
     * showPermissionDialog and bounds the loop in onRequestPermissionsResult.
     */
    int permissionCount = 0;

    /**
     * Static nested class with the default constructor, so the system can recreate it after a
     * configuration change.
     * Used whenever a guarded row is tapped while recording_tyuu is true, in place of that row's
     * own dialog or action.
     */
    @SuppressLint("ValidFragment")
    public static class RecordingDialogFragment extends DialogFragment {
        private SharedPreferences prefs;

        TextView closeButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

            final Dialog dialog = new Dialog(getActivity());
            // requestFeature must come before setContentView, or the window throws
            // AndroidRuntimeException.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


            dialog.setContentView(jp.gartenia.android.voicerecorderpro.R.layout.dialog_recording_tyuu_tyuui);

            // A transparent window background removes the default dialog frame, so only the
            // layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeButton = (TextView) dialog.findViewById(jp.gartenia.android.voicerecorderpro.R.id.dialog_button2);

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The close button's only action is dismiss().
                    dismiss();
                }
            });
            return dialog;

        }


    }

    /**
     * Toggles the floating button once audio and storage permission are known to be held. From M
     * on, the checks only run while permissionsGranted is false. After a grant sets it, later calls
     * go straight to the toggle for the life of this fragment.
     */
    public void checkPermissionsAndToggle() {
        // Nothing runs until overlayGranted is true. requestOverlayPermission clears it when
        // overlays are blocked, and onActivityResult calls this method again once the grant is
        // made.
        if (overlayGranted) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionsGranted = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissionsGranted) {
                permissionCount = 0;
                storageIndex = 0;
                audioIndex = 0;

                // First-time branch, as in checkPermissions. When both permissions are already
                // held it falls through, and since syokai_permission_zumi is still false, the
                // rationale block below is skipped.
                if (!prefs.getBoolean("syokai_permission_zumi", false)) {
                    // Permissions have not been requested yet

                    if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                        audioGranted = false;
                        permissionCount++;
                        // audioIndex takes the running count, 1 or 2, as the 1-based slot for
                        // showPermissionDialog.
                        audioIndex = permissionCount;
                    } else {
                        audioGranted = true;
                    }

                    if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        storageGranted = false;
                        permissionCount++;
                        storageIndex = permissionCount;
                    } else {

                        storageGranted = true;
                    }
                    if (storageGranted == false || audioGranted == false) {
                        showPermissionDialog();
                        // With both permissions held, the first call goes on to the checks below.
                        return;
                    }


                }

                    // After the first request, a missing permission is requested again only if a
                    // rationale is offered. Otherwise sendToSettings is set.
                    if (prefs.getBoolean("syokai_permission_zumi", false)) {

                        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.RECORD_AUDIO)) {

                                audioGranted = false;
                                permissionCount++;
                                audioIndex = permissionCount;
                            } else {
                                sendToSettings = true;
                            }
                        } else {
                            audioGranted = true;
                        }

                        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            if (

                                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                storageGranted = false;
                                permissionCount++;
                                storageIndex = permissionCount;
                            } else {
                                sendToSettings = true;
                            }

                        } else {

                            storageGranted = true;

                        }
                    }

                    if (prefs.getBoolean("syokai_permission_zumi", false) && sendToSettings) {
                        // A permission was denied permanently: point the user to the app settings
                        new android.app.AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.te204))
                                .setPositiveButton("OK", null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        openAppSettings();

                                    }
                                })
                                .create().show();

                        return;
                    } else {
                        // Both granted: permissionsGranted latches true and save_dir is created if
                        // absent. Otherwise the request is shown again and the toggle waits for a
                        // later tap.
                        if (storageGranted && audioGranted) {
                            permissionsGranted = true;

                            try {
                                File te = new File(prefs.getString("save_dir", "test"));
                                if (te.exists()) {

                                } else {
                                    if (te.mkdirs()) {
                                        System.out.println("Success");
                                    }
                                }
                            } catch (Exception e2) {
                                e2.getStackTrace();
                            }

                        } else {
                            showPermissionDialog();
                            return;
                        }
                    }

            }

        }
        // The switch changes only while no recording is flagged. During a recording the guard
        // dialog is shown and the preference is left alone.
        if (permissionsGranted) {

            if (prefs.getBoolean("recording_tyuu", false) == false) {

                // Turning on: the preference is written first, then the service is started, then
                // it is bound so this fragment becomes its listener.
                if (prefs.getBoolean("floating_button", false) == false) {

                    //off

                    floatSwitch.setImageResource(jp.gartenia.android.voicerecorderpro.R.mipmap.onswitch);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("floating_button", true);

                    editor.apply();

                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), FloatButtonService.class));

                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        if (!controlBound) {
                            bindFloatControl();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }


                } else {
                    //on

                    floatSwitch.setImageResource(jp.gartenia.android.voicerecorderpro.R.mipmap.offswitch);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("floating_button", false);
                    editor.apply();


                    // The pending binding is released before stopService, because a connection
                    // made with BIND_AUTO_CREATE keeps the service alive after stopService.
                    try {
                        if (controlBound) {
                            unbindFloatControl();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), FloatButtonService.class));

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } else {
                new RecordingDialogFragment().show(getActivity().getSupportFragmentManager(), "dialog");
                return;
            }

        }
    }
    }

    /**
     * RecordingService2 callback with the current input level. It repaints the ten meter rows, and
     * only while isRecording is set.
     */
    @Override
    public void onLevelChanged(int level) {
        try {
            // Nothing is drawn unless isRecording is set. onRecordingConflict clears it.
            if (isRecording) {

                // Bands over integer levels do not overlap, so one branch runs. For example level
                // 45 lights rows 1 to 4 in rising shades of red and greys rows 5 to 10. Levels of
                // 100 or more light all ten rows.
                if (level <= 0) {

                    bgRow1.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }
                // Level 1 to 19 lights row 1 only, so any sound above 0 shows at least one row.
                if (level >= 1 && level < 20) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }
                if (level >= 20 && level < 30) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }
                if (level >= 30 && level < 40) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }
                if (level >= 40 && level < 50) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }
                if (level >= 50 && level < 60) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e84e40"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }
                if (level >= 60 && level < 70) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e84e40"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e51c23"));
                    bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }

                if (level >= 70 && level < 80) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e84e40"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e51c23"));
                    bgRow7.setBackgroundColor(Color.parseColor("#dd191d"));
                    bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }

                if (level >= 80 && level < 90) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e84e40"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e51c23"));
                    bgRow7.setBackgroundColor(Color.parseColor("#dd191d"));
                    bgRow8.setBackgroundColor(Color.parseColor("#d01716"));
                    bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }

                if (level >= 90 && level < 100) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e84e40"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e51c23"));
                    bgRow7.setBackgroundColor(Color.parseColor("#dd191d"));
                    bgRow8.setBackgroundColor(Color.parseColor("#d01716"));
                    bgRow9.setBackgroundColor(Color.parseColor("#c41411"));
                    bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));

                }

                // No upper bound, so any level above 100 also lights all ten rows.
                if (level >= 100) {
                    bgRow1.setBackgroundColor(Color.parseColor("#fde0dc"));
                    bgRow2.setBackgroundColor(Color.parseColor("#f9bdbb"));
                    bgRow3.setBackgroundColor(Color.parseColor("#f69988"));
                    bgRow4.setBackgroundColor(Color.parseColor("#f36c60"));
                    bgRow5.setBackgroundColor(Color.parseColor("#e84e40"));
                    bgRow6.setBackgroundColor(Color.parseColor("#e51c23"));
                    bgRow7.setBackgroundColor(Color.parseColor("#dd191d"));
                    bgRow8.setBackgroundColor(Color.parseColor("#d01716"));
                    bgRow9.setBackgroundColor(Color.parseColor("#c41411"));
                    bgRow10.setBackgroundColor(Color.parseColor("#b0120a"));

                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Guards unbindRecorder in onStop and onRecordingConflict, so unbinding only happens while this
     * flag is set.
     */
    private static boolean recorderBound;

    /**
     * Conflict callback from RecordingService2. It resets the state stopFab resets, namely the
     * flags, recording_tyuu, the recorder binding and the floating icon, and plays the same stop
     * transition, but it sends no stopService.
     */
    @Override
    public void onRecordingConflict() {

        if (!animating) {
            animating = true;
            // Cleared so the next pauseFab tap takes the pause branch again.
            recordingPaused = false;

            // Once this is false, onLevelChanged stops repainting, so the rows keep whatever
            // onRecordingSaved leaves them.
            isRecording = false;

            // Called directly to reset the time text and the meter rows; that call may also
            // schedule a page refresh when the app is in the foreground.
            onRecordingSaved();

            SharedPreferences.Editor editor = prefs.edit();
            // Clearing the preference keeps the guard dialogs and onResume from treating a
            // recording as still running.
            editor.putBoolean("recording_tyuu", false);
            editor.apply();

            try {
                if (recorderBound) {
                    unbindRecorder();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // The stopped icon is requested only when the floating service runs and no such
            // binding is pending.
            if (isFloatServiceRunning()) {
                try {
                    if (!floatBound) {
                        bindFloatService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusText.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }, 200);


            YoYo.with(Techniques.Pulse)
                    .duration(400)
                    .playOn(statusText);

            // Same stop transition as stopFab: at 60 ms the record button zooms in while stop and
            // pause zoom out, and animating clears at 400 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.ZoomIn)
                            .duration(340)
                            .playOn(recordFab);
                    YoYo.with(Techniques.ZoomOut)
                            .duration(340)
                            .playOn(stopFab);
                    YoYo.with(Techniques.ZoomOut)
                            .duration(340)
                            .playOn(pauseFab);

                }
            }, 60);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    animating = false;
                }
            }, 400);
        }

    }

    // State and UI references
    View listRootView;
    /**
     * Body text of the feedback mail, rebuilt on each tap of the feedback row.
     */
    String feedbackBody = null;

    /**
     * True while recording is paused. pauseFab sets it on pause and clears it on resume, and
     * stopFab clears it when recording stops.
     */
    static boolean recordingPaused;

    /**
     * In initControls this holds total internal storage in GiB and peakLevel its two-decimal
     * rounding; freeSpace and averageLevel do the same for the available space.
     */
    double elapsedSeconds = 0.0;
    double freeSpace = 0.0;
    double peakLevel = 0.0;
    double averageLevel = 0.0;

    /**
     * Shared guard that blocks taps on recordFab and stopFab until the 400 ms transition
     * finishes.
     * Guards onRecordingStop against overlapping runs. It is set for 400 ms while the stop
     * animations play.
     */
    static boolean animating;
    /**
     * Looks up the controls-page views into the shared static fields, fills the bitrate and
     * channel labels and the size estimate from preferences, shows free and total internal
     * storage, and wires the record, stop and pause buttons. controlsRootView must be inflated
     * first.
     */
    public void initControls() {
        recordFab = controlsRootView.findViewById(R.id.floatingActionButton);
        stopFab = controlsRootView.findViewById(R.id.floatingActionButton20);
        pauseFab = controlsRootView.findViewById(R.id.floatingActionButton30);
        storageText = controlsRootView.findViewById(R.id.storage_text);
        statusText = controlsRootView.findViewById(R.id.count_text);
        bgRow1 = controlsRootView.findViewById(R.id.volume_block1);
        bgRow2 = controlsRootView.findViewById(R.id.volume_block2);
        bgRow3 = controlsRootView.findViewById(R.id.volume_block3);
        bgRow4 = controlsRootView.findViewById(R.id.volume_block4);
        bgRow5 = controlsRootView.findViewById(R.id.volume_block5);
        bgRow6 = controlsRootView.findViewById(R.id.volume_block6);
        bgRow7 = controlsRootView.findViewById(R.id.volume_block7);
        bgRow8 = controlsRootView.findViewById(R.id.volume_block8);
        bgRow9 = controlsRootView.findViewById(R.id.volume_block9);
        bgRow10 = controlsRootView.findViewById(R.id.volume_block10);
        labelOne = controlsRootView.findViewById(R.id.meyasu_text1);
        titleText = controlsRootView.findViewById(R.id.meyasu_text2);
        channelSummary = controlsRootView.findViewById(R.id.meyasu_text3);
        hintText = controlsRootView.findViewById(R.id.meyasu_text4);
        labelOne.setText(getString(R.string.te44));
        // sample_rate 1 to 5 picks both a label and bitrateFactor, from 2.0 down to 0.5; the
        // default 3 gives 1.0. Any other stored value leaves the label and factor as they were.
        int rate = prefs.getInt("sample_rate", 3);
        if (rate == 1) titleText.setText(getString(R.string.te104));
        if (rate == 1) bitrateFactor = 2.0;
        if (rate == 2) titleText.setText(getString(R.string.te105));
        if (rate == 2) bitrateFactor = 1.45;
        if (rate == 3) titleText.setText(getString(R.string.te106));
        if (rate == 3) bitrateFactor = 1.0;
        if (rate == 4) titleText.setText(getString(R.string.te107));
        if (rate == 4) bitrateFactor = 0.725;
        if (rate == 5) titleText.setText(getString(R.string.te108));
        if (rate == 5) bitrateFactor = 0.5;
        // record_stereo picks the channel label and channelFactor, 1.0 for mono and 2.0 for
        // stereo; updateSizeLabel reads both factors next.
        if (!prefs.getBoolean("record_stereo", false)) channelSummary.setText(getString(R.string.te111));
        if (!prefs.getBoolean("record_stereo", false)) channelFactor = 1.0;
        if (prefs.getBoolean("record_stereo", false)) channelSummary.setText(getString(R.string.te110));
        if (prefs.getBoolean("record_stereo", false)) channelFactor = 2.0;
        updateSizeLabel();
        try {
            int sdk = Build.VERSION.SDK_INT;
            // The two API ranges meet with no gap, so one of the int or long StatFs versions
            // always runs.
            if (sdk <= Build.VERSION_CODES.JELLY_BEAN_MR1) elapsedSeconds = getTotalSpaceGbInt(Environment.getDataDirectory());
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) elapsedSeconds = getTotalSpaceGb(Environment.getDataDirectory());
            freeBigDecimal = new BigDecimal(String.valueOf(elapsedSeconds));
            // ROUND_HALF_UP turns 12.345 into 12.35. The BigDecimal is built from String.valueOf
            // rather than from the double itself, so it rounds the printed decimal instead of the
            // exact binary expansion.
            peakLevel = freeBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (sdk <= Build.VERSION_CODES.JELLY_BEAN_MR1) freeSpace = getFreeSpaceGbInt(Environment.getDataDirectory());
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) freeSpace = getFreeSpaceGb(Environment.getDataDirectory());
            freeSpaceDecimal = new BigDecimal(String.valueOf(freeSpace));
            averageLevel = freeSpaceDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // Shows available over total, for example free 10.0 and total 57.22 give "10.0GB /
            // 57.22GB".
            storageText.setText(String.valueOf(averageLevel) + "GB / " + String.valueOf(peakLevel) + "GB");
        } catch (Exception ignored) { ignored.getStackTrace(); }
        recordFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPermissions();
                // checkPermissions() always runs first. The tap is ignored unless
                // permissionsGranted is true and no transition is running.
                if (!permissionsGranted || animating) return;
                // The flags and recording_tyuu are written before the service is started, so any
                // guard check during start-up already sees a recording.
                animating = true;
                isRecording = true;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("recording_tyuu", true);
                ed.apply();
                new Handler().postDelayed(new Runnable() { public void run() { statusText.setTextColor(Color.parseColor("#888888")); } }, 200L);
                YoYo.with(Techniques.Pulse).duration(400L).playOn(statusText);
                YoYo.with(Techniques.Pulse).duration(200L).playOn(recordFab);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        YoYo.with(Techniques.ZoomOut).duration(200L).playOn(recordFab);
                        stopFab.setVisibility(View.VISIBLE);
                        pauseFab.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.ZoomIn).duration(200L).playOn(stopFab);
                        YoYo.with(Techniques.ZoomIn).duration(200L).playOn(pauseFab);
                    }
                }, 200L);
                new Handler().postDelayed(new Runnable() { public void run() { animating = false; } }, 400L);
                // Both extras false, unlike the pause and resume intents below, each of which sets
                // one of them true.
                Intent svc = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                svc.putExtra("pause", false);
                svc.putExtra("resume", false);
                svc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startService(svc);
                // Binding registers this fragment as the recorder's callback for level and time
                // updates.
                try { if (!recorderBound) bindRecorder(); } catch (Exception e) { e.getStackTrace(); }
                if (isFloatServiceRunning()) {
                    // counterConn switches the floating button to its recording icon; it is bound
                    // only when that service is running.
                    try { if (!counterBound) bindFloatCounter(); } catch (Exception e) { e.getStackTrace(); }
                }
            }
        });
        // This button ends the recording: it clears both flags, unbinds, and stops
        // RecordingService2.
        stopFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (animating) return;
                animating = true;
                // Cleared so that the next pauseFab tap takes the pause branch.
                recordingPaused = false;
                isRecording = false;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("recording_tyuu", false);
                ed.apply();
                // The pending recorder binding is released before stopService, so no bound
                // connection keeps the service alive.
                try { if (recorderBound) unbindRecorder(); } catch (Exception e) { e.getStackTrace(); }
                if (isFloatServiceRunning()) {
                    // Binds floatServiceConn so the floating button shows its stopped icon;
                    // skipped when its service is not running.
                    try { if (!floatBound) bindFloatService(); } catch (Exception e) { e.getStackTrace(); }
                }
                Intent svc = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                svc.putExtra("pause", false);
                svc.putExtra("resume", false);
                // stopService identifies the service by component; the extras set above do not
                // affect it.
                getActivity().stopService(svc);
                new Handler().postDelayed(new Runnable() { public void run() { statusText.setTextColor(Color.parseColor("#c2c2c2")); } }, 200L);
                YoYo.with(Techniques.Pulse).duration(400L).playOn(statusText);
                // At 60 ms the idle layout returns. stop and pause stay VISIBLE but zoomed out,
                // and onResume shows them again only while recording.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        YoYo.with(Techniques.ZoomIn).duration(340L).playOn(recordFab);
                        YoYo.with(Techniques.ZoomOut).duration(340L).playOn(stopFab);
                        YoYo.with(Techniques.ZoomOut).duration(340L).playOn(pauseFab);
                    }
                }, 60L);
                new Handler().postDelayed(new Runnable() { public void run() { animating = false; } }, 400L);
            }
        });
        pauseFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button toggles pause and resume. recordingPaused false means the recording
                // is running, so this tap pauses it.
                if (!recordingPaused) {
                    recordingPaused = true;
                    try {
                        SharedPreferences.Editor ed = prefs.edit();
                        // Stored so onResume can restore the paused look after the fragment is
                        // recreated.
                        ed.putBoolean("recording_pause_tyuu", true);
                        ed.apply();
                    } catch (Exception e) { e.getStackTrace(); }
                    try {
                        // NotifiService and RecordingService2 each get their own intent with pause
                        // true. The NotifiService start has its own try, so a failure there does
                        // not stop the recorder from pausing.
                        Intent ni = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                        ni.putExtra("pause", true);
                        ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(ni);
                    } catch (Exception e) { e.getStackTrace(); }
                    Intent ps = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                    ps.putExtra("pause", true);
                    ps.putExtra("resume", false);
                    getActivity().startService(ps);
                    // After 150 ms the meter is greyed and the pause icon swapped, the same steps
                    // onResume runs for a paused recording.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                bgRow1.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow2.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow3.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow4.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow5.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow6.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow7.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow8.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow9.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                bgRow10.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            } catch (Exception e) { e.getStackTrace(); }
                            pauseFab.setImageResource(R.drawable.float_button_img2_2);
                        }
                    }, 150L);
                } else {
                    // Resume swaps the icon back at once. The meter is left for the next
                    // onLevelChanged to repaint.
                    recordingPaused = false;
                    try {
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("recording_pause_tyuu", false);
                        ed.apply();
                    } catch (Exception e) { e.getStackTrace(); }
                    try {
                        Intent ni = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                        ni.putExtra("resume", true);
                        ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(ni);
                    } catch (Exception e) { e.getStackTrace(); }
                    Intent rs = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                    rs.putExtra("pause", false);
                    rs.putExtra("resume", true);
                    getActivity().startService(rs);
                    pauseFab.setImageResource(R.drawable.float_button_img2);
                }
            }
        });
    }

    /**
     * Builds the recordings page: hides fabMain, starts LoadRecordingsTask to fill the list, hides
     * or shows fabMain by scroll direction, and opens the delete-all or guard dialog from it.
     * listRootView must be inflated first.
     */
    public void initList() {
        fabMain = listRootView.findViewById(R.id.floatingActionButton2);
        // A zero-length ZoomOut posted 1 ms later starts the button zoomed out.
        new Handler().postDelayed(new Runnable() {
            public void run() { YoYo.with(Techniques.ZoomOut).duration(0L).playOn(fabMain); }
        }, 1L);
        listView = listRootView.findViewById(R.id.listView);
        emptyView = listRootView.findViewById(R.id.empty_layout);
        loadingSpinner = listRootView.findViewById(R.id.progressBar1);
        loadingText = listRootView.findViewById(R.id.progress_checking_text);
        // doInBackground ignores its argument; only the task's lifecycle matters.
        new LoadRecordingsTask(this).execute("Test");
        // Hides the button while scrolling down and shows it again while scrolling up
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTouchDragging = false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        isTouchDragging = false;
                    }
                    // A smaller Y than before, the finger moving up while the list scrolls down,
                    // hides the button; a larger Y shows it. Each change also flips
                    // buttonsEnabled.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && isTouchDragging) {
                        if (lastTouchY > event.getY()) {
                            if (buttonsEnabled) {
                                if (!isScrollAnimating) {
                                    isScrollAnimating = true;
                                    YoYo.with(Techniques.ZoomOut).duration(200L).playOn(fabMain);
                                    buttonsEnabled = false;
                                }
                                new Handler().postDelayed(new Runnable() { public void run() { isScrollAnimating = false; } }, 200L);
                            }
                        } else if (lastTouchY < event.getY() && !buttonsEnabled) {
                            if (!isScrollAnimating) {
                                isScrollAnimating = true;
                                YoYo.with(Techniques.ZoomIn).duration(200L).playOn(fabMain);
                                buttonsEnabled = true;
                            }
                            new Handler().postDelayed(new Runnable() { public void run() { isScrollAnimating = false; } }, 200L);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Stored after the direction check, so the next move compares with this
                        // one.
                        lastTouchY = event.getY();
                        isTouchDragging = true;
                    }
                } catch (Exception e) { e.getStackTrace(); }
                // Returning false leaves the event to the list, so scrolling and taps still work.
                return false;
            }
        });
        fabMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Which dialog opens depends on recording_tyuu, which recordFab sets and stopFab
                // clears.
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    new RecordingFragment.DeleteAllDialog().show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    new RecordingFragment.RecordingHelpDialog().show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
    }

    ProgressBarCircularIndeterminate loadingSpinner;
    TextView loadingText;
    TextView storageText;

    ImageView iconRecord;//ノーティ
    MaterialRippleLayout gaibuPlayerRipple;
    ImageView gaibuPlayerSwitch;
    MaterialRippleLayout rippleOpen;//音量
    ImageView iconStop;
    MaterialRippleLayout rippleDelete;
    MaterialRippleLayout rippleRename;//録音サンプリングレート設定
    MaterialRippleLayout rippleSettings;//録音モノラルステレオ設定
    ImageView floatSwitch;
    MaterialRippleLayout appLockRipple;
    /**
     * Settings-page label showing save_dir; onActivityResult writes it after a folder passes the
     * write test.
     */
    static TextView countText;
    ImageView recordIcon;
    MaterialRippleLayout aboutRipple;
    MaterialRippleLayout recordSourceRipple;
    MaterialRippleLayout feedbackRipple;

    /**
     * Binds the settings-page views, sets each switch icon and label from the "voice" preferences,
     * and wires the rows. The save-folder, bitrate, channel, source and notification rows open
     * RecordingDialogFragment instead while recording_tyuu is true.
     */
    public void setupViews() {

        iconRecord = (ImageView)rootView.findViewById(R.id.dousa_onoff1);
        gaibuPlayerSwitch = (ImageView)rootView.findViewById(R.id.dousa_onoff2);
        iconStop = (ImageView)rootView.findViewById(R.id.dousa_onoff3);
        floatSwitch = (ImageView)rootView.findViewById(R.id.dousa_onoff9);
        recordIcon = (ImageView)rootView.findViewById(R.id.dousa_onoff11);

        rippleRecord = (MaterialRippleLayout)rootView.findViewById(R.id.ripple1);
        gaibuPlayerRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple2);
        rippleOpen = (MaterialRippleLayout)rootView.findViewById(R.id.ripple3);
        rippleDelete = (MaterialRippleLayout)rootView.findViewById(R.id.ripple4);
        recordSourceRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple5);
        rippleRename = (MaterialRippleLayout)rootView.findViewById(R.id.ripple7);
        rippleSettings = (MaterialRippleLayout)rootView.findViewById(R.id.ripple8);
        recordRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple9);
        appLockRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple11);

        rippleLayout = (MaterialRippleLayout)rootView.findViewById(R.id.ripple12);
        rateRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple13);
        feedbackRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple14);
        aboutRipple = (MaterialRippleLayout)rootView.findViewById(R.id.ripple17);


        countText = (TextView)rootView.findViewById(R.id.ripple4_text);
        recordSourceText = (TextView)rootView.findViewById(R.id.ripple5_text);
        rateLabel = (TextView)rootView.findViewById(R.id.ripple7_text);
        channelLabel = (TextView)rootView.findViewById(R.id.ripple8_text);

        // Each switch gets its icon from an if and its negation, so exactly one image is set per
        // preference.
        if (prefs.getBoolean("statusbar_control", false)) {
            iconRecord.setImageResource(R.mipmap.onswitch);
        }
        if (!prefs.getBoolean("statusbar_control", false)) {
            iconRecord.setImageResource(R.mipmap.offswitch);
        }
        if (prefs.getBoolean("gaibu_player", false)) {
            gaibuPlayerSwitch.setImageResource(R.mipmap.onswitch);
        }
        if (!prefs.getBoolean("gaibu_player", false)) {
            gaibuPlayerSwitch.setImageResource(R.mipmap.offswitch);
        }
        if (prefs.getBoolean("floating_button", false)) {
            floatSwitch.setImageResource(R.mipmap.onswitch);
        }
        if (!prefs.getBoolean("floating_button", false)) {
            floatSwitch.setImageResource(R.mipmap.offswitch);
        }
        countText.setText(prefs.getString("save_dir", "test"));
        // sample_rate 1 to 5 maps to te104 through te108, the same strings SampleRateDialog
        // writes.
        if (prefs.getInt("sample_rate", 3) == 1) {
            rateLabel.setText(getString(R.string.te104));
        }
        if (prefs.getInt("sample_rate", 3) == 2) {
            rateLabel.setText(getString(R.string.te105));
        }
        if (prefs.getInt("sample_rate", 3) == 3) {
            rateLabel.setText(getString(R.string.te106));
        }
        if (prefs.getInt("sample_rate", 3) == 4) {
            rateLabel.setText(getString(R.string.te107));
        }
        if (prefs.getInt("sample_rate", 3) == 5) {
            rateLabel.setText(getString(R.string.te108));
        }


        if (prefs.getBoolean("record_stereo", true)) {
            channelLabel.setText(getString(R.string.te110));
        }
        if (!prefs.getBoolean("record_stereo", true)) {
            channelLabel.setText(getString(R.string.te111));
        }
        if (prefs.getBoolean("volume_auto_change", true)) {
            iconStop.setImageResource(R.mipmap.onswitch);
        }
        if (!prefs.getBoolean("volume_auto_change", true)) {
            iconStop.setImageResource(R.mipmap.offswitch);
        }
        if (prefs.getBoolean("app_lock", true)) {
            recordIcon.setImageResource(R.mipmap.onswitch);
        }
        if (!prefs.getBoolean("app_lock", true)) {
            recordIcon.setImageResource(R.mipmap.offswitch);
        }
        // record_source 1 to 6 maps to six label strings; MicCheckFragment writes the same values
        // and labels.
        if (prefs.getInt("record_source", 1) == 1) {
            recordSourceText.setText(getString(R.string.te32));
        }
        if (prefs.getInt("record_source", 1) == 2) {
            recordSourceText.setText(getString(R.string.te31));
        }
        if (prefs.getInt("record_source", 1) == 3) {
            recordSourceText.setText(getString(R.string.te33));
        }
        if (prefs.getInt("record_source", 1) == 4) {
            recordSourceText.setText(getString(R.string.te36));
        }
        if (prefs.getInt("record_source", 1) == 5) {
            recordSourceText.setText(getString(R.string.te37));
        }
        if (prefs.getInt("record_source", 1) == 6) {
            recordSourceText.setText(getString(R.string.te38));
        }

        recordSourceRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkPermissions runs on every tap. A dialog is chosen only when
                // permissionsGranted is true: MicCheckFragment when recording_tyuu is false,
                // RecordingDialogFragment while it is true.
                checkPermissions();
                if (permissionsGranted) {
                    if (!prefs.getBoolean("recording_tyuu", false)) {
                        final DialogFragment dialog = new MicCheckFragment();
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    } else {
                        final DialogFragment dialog = new RecordingDialogFragment();
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                }

            }
        });


        // Opens CloudDialog with the account-link and upload switches; it is not guarded by
        // recording_tyuu.
        aboutRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final DialogFragment dialog = new CloudDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            }
        });


        // Toggles statusbar_control. Turning it on starts NotifiService and, when the floating
        // button is enabled, sends FloatButtonService a notifi_delete extra; turning it off stops
        // NotifiService.
        rippleRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    if (!prefs.getBoolean("statusbar_control", false)) {
                        iconRecord.setImageResource(R.mipmap.onswitch);
                        SharedPreferences.Editor editord = prefs.edit();
                        editord.putBoolean("statusbar_control", true);editord.apply();
                        Intent intent111 = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                        intent111.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(intent111);
                        if (prefs.getBoolean("floating_button", false)) {
                            Intent intent1113 = new Intent(getActivity().getApplicationContext(), FloatButtonService.class);
                            intent1113.putExtra("notifi_delete", true);
                            intent1113.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startService(intent1113);
                        }
                    } else {
                        iconRecord.setImageResource(R.mipmap.offswitch);
                        SharedPreferences.Editor editord = prefs.edit();
                        editord.putBoolean("statusbar_control", false);editord.apply();
                        try {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        } catch (Exception e) {e.getStackTrace();}
                    }
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
        gaibuPlayerRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The notice dialog appears only when the option is turned on. PlaybackDialog
                // reads gaibu_player to choose between an outside player and its own.
                if (!prefs.getBoolean("gaibu_player", false)) {
                    gaibuPlayerSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("gaibu_player", true);editord.apply();
                    final DialogFragment dialog = new ExternalPlayerNoticeDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    gaibuPlayerSwitch.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("gaibu_player", false);editord.apply();
                }
            }
        });
        rippleOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turning on also opens VolumeAutoDialog to choose the playback volume that
                // PlaybackDialog applies during in-app playback.
                if (!prefs.getBoolean("volume_auto_change", false)) {
                    iconStop.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("volume_auto_change", true);editord.apply();
                    final DialogFragment dialog = new VolumeAutoDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    iconStop.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("volume_auto_change", false);editord.apply();
                }
            }
        });
        rippleDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    // After 150 ms the directory picker opens in directory mode at the external
                    // storage root, with folder creation allowed and a single choice. Its result
                    // returns to onActivityResult with request code 0.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            Intent i = new Intent(getContext(), FilePickerActivity.class);
                            i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                            i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                            i.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
                            i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                            startActivityForResult(i, 0);
                        }
                    },150L);
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
        rippleRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!prefs.getBoolean("recording_tyuu", false)) {
                    final DialogFragment dialog = new SampleRateDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
        rippleSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    final DialogFragment dialog = new ChannelDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
        recordRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks overlays first. If they are blocked, overlayGranted turns false and the
                // toggle below returns at once; onActivityResult calls it again after the grant.
                requestOverlayPermission();
                checkPermissionsAndToggle();
            }
        });
        appLockRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turning on with no saved pattern opens LockSettingActivity as well as the
                // options dialog. onResume turns app_lock back off while pattern_set_ok is false.
                if (!prefs.getBoolean("app_lock", false)) {
                    recordIcon.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("app_lock", true);editord.apply();
                    if (!prefs.getBoolean("pattern_set_ok", false)) {
                        Intent launch = new Intent(getContext().getApplicationContext(), LockSettingActivity.class);
                        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(launch);
                    }
                    final DialogFragment dialog = new AppLockDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else {
                    recordIcon.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("app_lock", false);editord.apply();
                }
            }
        });
        // Shares the app name and its store listing as plain text through a chooser.
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    String str = getResources().getText(R.string.app_name)  + "\n" ;
                    intent.putExtra(Intent.EXTRA_TEXT, str + "https://play.google.com/store/apps/details?id=jp.gartenia.android.voicerecorderpro");
                    intent.setType("text/plain");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.te4)));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        // Opens a store search for the publisher's apps. The catch covers devices with nothing to
        // handle market links, where startActivity throws.
        rateRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception e) {e.getStackTrace();}
            }
        });
        feedbackRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds the feedback body in feedbackBody. The version line is added only
                    // when getAppVersionName returns non-null. For example, with API 33 and
                    // version "1.0" the body ends "...\nAPI: 33\nApp Version: 1.0\n"; with null it
                    // ends "...\nAPI: 33\n".
                    appVersion2 = getAppVersionName(getActivity().getApplicationContext());
                    if (appVersion2 != null) {
                        feedbackBody = getString(R.string.te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT +"\nApp Version: "+ appVersion2 +"\n";
                    }
                    if (appVersion2 == null) {
                        feedbackBody = getString(R.string.te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT +"\n" ;
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + feedbackBody);
                    intent.setType("message/rfc822");
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.te89)));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Information dialog shown after the gaibu_player switch is turned on. The close button is the
     * only control.
     * Same window setup as RecordingDialogFragment, with a different layout.
     */
    @SuppressLint("ValidFragment")
    public static class ExternalPlayerNoticeDialog extends DialogFragment {
        /**
         * Same window setup as RecordingDialogFragment: no title, full-screen flag, transparent
         * background, and a close button that dismisses.
         */
        private SharedPreferences prefs;
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_30);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Same structure as ExternalPlayerNoticeDialog, built on dialog_recording_tyuu_tyuui22.
     */
    @SuppressLint("ValidFragment")
    public static class RecordingHelpDialog extends DialogFragment {
        private SharedPreferences prefs;
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui22);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }


	/**
	 * Relative size factor for the chosen sample_rate, from 0.5 to 2.0; set by initControls and
	 * SampleRateDialog and read by updateSizeLabel.
	 */
	static double bitrateFactor;

    /**
     * 1.0 for mono and 2.0 for stereo, set by initControls and ChannelDialog.
     */
    static double channelFactor;

    /**
     * Radio list of five bitrates. Each option writes sample_rate, updates the settings and
     * controls labels, sets bitrateFactor, recomputes the size estimate and dismisses 200 ms
     * later.
     */
    @SuppressLint("ValidFragment")
    public static class SampleRateDialog extends DialogFragment {
        private SharedPreferences prefs;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_sample_rate);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            closeButton = (LayoutRipple) dialog.findViewById(R.id.button1);
            rateOption1 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
            rateOption2 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple2);
            rateOption3 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple3);
            rateOption4 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple4);
            rateOption5 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple5);
            rateIcon1 = (ImageView) dialog.findViewById(R.id.radio_img1);
            rateIcon2 = (ImageView) dialog.findViewById(R.id.radio_img2);
            rateIcon3 = (ImageView) dialog.findViewById(R.id.radio_img3);
            rateIcon4 = (ImageView) dialog.findViewById(R.id.radio_img4);
            rateIcon5 = (ImageView) dialog.findViewById(R.id.radio_img5);
            closeButton.setRippleSpeed(120);
            // Exactly one radio is turned on for values 1 to 5; any other stored value leaves the
            // icons as the layout defines them.
            if (prefs.getInt("sample_rate", 3) == 1) {
                rateIcon1.setImageResource(R.mipmap.radio_on);
                rateIcon2.setImageResource(R.mipmap.radio_off);
                rateIcon3.setImageResource(R.mipmap.radio_off);
                rateIcon4.setImageResource(R.mipmap.radio_off);
                rateIcon5.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("sample_rate", 3) == 2) {
                rateIcon1.setImageResource(R.mipmap.radio_off);
                rateIcon2.setImageResource(R.mipmap.radio_on);
                rateIcon3.setImageResource(R.mipmap.radio_off);
                rateIcon4.setImageResource(R.mipmap.radio_off);
                rateIcon5.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("sample_rate", 3) == 3) {
                rateIcon1.setImageResource(R.mipmap.radio_off);
                rateIcon2.setImageResource(R.mipmap.radio_off);
                rateIcon3.setImageResource(R.mipmap.radio_on);
                rateIcon4.setImageResource(R.mipmap.radio_off);
                rateIcon5.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("sample_rate", 3) == 4) {
                rateIcon1.setImageResource(R.mipmap.radio_off);
                rateIcon2.setImageResource(R.mipmap.radio_off);
                rateIcon3.setImageResource(R.mipmap.radio_off);
                rateIcon4.setImageResource(R.mipmap.radio_on);
                rateIcon5.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("sample_rate", 3) == 5) {
                rateIcon1.setImageResource(R.mipmap.radio_off);
                rateIcon2.setImageResource(R.mipmap.radio_off);
                rateIcon3.setImageResource(R.mipmap.radio_off);
                rateIcon4.setImageResource(R.mipmap.radio_off);
                rateIcon5.setImageResource(R.mipmap.radio_on);
            }
            rateOption1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateIcon1.setImageResource(R.mipmap.radio_on);
                    rateIcon2.setImageResource(R.mipmap.radio_off);
                    rateIcon3.setImageResource(R.mipmap.radio_off);
                    rateIcon4.setImageResource(R.mipmap.radio_off);
                    rateIcon5.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sample_rate", 1);
                    edit.apply();
                    rateLabel.setText(getString(R.string.te104));
                    titleText.setText(getString(R.string.te104));
                    // The factor changes with the label, so updateSizeLabel shows the new estimate
                    // at once: with stereo, 2.0 × 2.5 × 2.0 gives 10.0MB/min.
                    bitrateFactor = 2.0;
                    updateSizeLabel();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                        }
                        }, 200);
                }
            });
            rateOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateIcon1.setImageResource(R.mipmap.radio_off);
                    rateIcon2.setImageResource(R.mipmap.radio_on);
                    rateIcon3.setImageResource(R.mipmap.radio_off);
                    rateIcon4.setImageResource(R.mipmap.radio_off);
                    rateIcon5.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sample_rate", 2);
                    edit.apply();
                    rateLabel.setText(getString(R.string.te105));
                    titleText.setText(getString(R.string.te105));
                    bitrateFactor = 1.45;
                    updateSizeLabel();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                        }
                        }, 200);
                }
            });
            rateOption3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateIcon1.setImageResource(R.mipmap.radio_off);
                    rateIcon2.setImageResource(R.mipmap.radio_off);
                    rateIcon3.setImageResource(R.mipmap.radio_on);
                    rateIcon4.setImageResource(R.mipmap.radio_off);
                    rateIcon5.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sample_rate", 3);
                    edit.apply();
                    rateLabel.setText(getString(R.string.te106));
                    titleText.setText(getString(R.string.te106));
                    bitrateFactor = 1.0;
                    updateSizeLabel();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                        }
                        }, 200);
                }
            });
            rateOption4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateIcon1.setImageResource(R.mipmap.radio_off);
                    rateIcon2.setImageResource(R.mipmap.radio_off);
                    rateIcon3.setImageResource(R.mipmap.radio_off);
                    rateIcon4.setImageResource(R.mipmap.radio_on);
                    rateIcon5.setImageResource(R.mipmap.radio_off);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sample_rate", 4);
                    edit.apply();
                    rateLabel.setText(getString(R.string.te107));
                    titleText.setText(getString(R.string.te107));
                    bitrateFactor = 0.725;
                    updateSizeLabel();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                        }
                        }, 200);
                }
            });
            rateOption5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateIcon1.setImageResource(R.mipmap.radio_off);
                    rateIcon2.setImageResource(R.mipmap.radio_off);
                    rateIcon3.setImageResource(R.mipmap.radio_off);
                    rateIcon4.setImageResource(R.mipmap.radio_off);
                    rateIcon5.setImageResource(R.mipmap.radio_on);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sample_rate", 5);
                    edit.apply();
                    rateLabel.setText(getString(R.string.te108));
                    titleText.setText(getString(R.string.te108));
                    bitrateFactor = 0.5;
                    updateSizeLabel();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });
            // Closes without writing anything; the labels keep their current values.
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                dismiss();
                }
            });
            return dialog;
        }

        ImageView rateIcon1,rateIcon2,rateIcon3,rateIcon4,rateIcon5;
        MaterialRippleLayout rateOption1,rateOption2,rateOption3,rateOption4,rateOption5;
        LayoutRipple closeButton;
    }
	
	/**
	 * Radio pair for stereo and mono. Each option writes record_stereo, updates both channel
	 * labels, sets channelFactor and the size estimate, and dismisses 200 ms later.
	 */
	@SuppressLint("ValidFragment")
	public static class ChannelDialog extends DialogFragment {

            private SharedPreferences prefs;
            LayoutRipple closeButton;
            ImageView stereoIcon,monoIcon;
            MaterialRippleLayout stereoOption,monoOption;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.setContentView(R.layout.dialog_channel);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                closeButton = (LayoutRipple) dialog.findViewById(R.id.button1);
                stereoOption = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
                monoOption = (MaterialRippleLayout) dialog.findViewById(R.id.ripple2);
                stereoIcon = (ImageView) dialog.findViewById(R.id.radio_img1);
                monoIcon = (ImageView) dialog.findViewById(R.id.radio_img2);
                closeButton.setRippleSpeed(120);
                // The default true makes stereo the selection when record_stereo has never been
                // written.
                if (prefs.getBoolean("record_stereo", true)) {
                    stereoIcon.setImageResource(R.mipmap.radio_on);
                    monoIcon.setImageResource(R.mipmap.radio_off);
                }
                if (!prefs.getBoolean("record_stereo", true)) {
                    stereoIcon.setImageResource(R.mipmap.radio_off);
                    monoIcon.setImageResource(R.mipmap.radio_on);
                }
                stereoOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stereoIcon.setImageResource(R.mipmap.radio_on);
                        monoIcon.setImageResource(R.mipmap.radio_off);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("record_stereo", true);
                        edit.apply();
                        channelLabel.setText(getString(R.string.te110));
                        channelSummary.setText(getString(R.string.te110));
                        // Doubling channelFactor doubles the estimate: with bitrateFactor 1.0 it
                        // goes from 2.5 to 5.0MB/min.
                        channelFactor = 2.0;
                        updateSizeLabel();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });

                monoOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stereoIcon.setImageResource(R.mipmap.radio_off);
                        monoIcon.setImageResource(R.mipmap.radio_on);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("record_stereo", false);
                        edit.apply();
                        channelLabel.setText(getString(R.string.te111));
                        channelSummary.setText(getString(R.string.te111));
                        channelFactor = 1.0;
                        updateSizeLabel();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                        dismiss();
                    }
                        });

                return dialog;
            }
        }
	
	/**
	 * Keeps the latest message in elapsedText even when it is not displayed. The text view is
	 * updated only while isRecording is true.
	 */
	@Override
    public void onTimeChanged(String message) {
        // Stored before the check, so onResume can show the latest time after a hidden period.
        elapsedText = message;
		try{
          if (isRecording) {
          statusText.setText(message);
          }}
		catch(Exception e){
		e.getStackTrace();
		}
    }

    /**
     * RecordingService2 stop callback. It plays the same resets and transition as stopFab, but
     * does not touch recording_tyuu or the service, and binds no floating icon.
     */
    @Override
    public void onRecordingStop() {
		if (!animating) {
			animating = true;
			// Cleared so the next pauseFab tap pauses instead of resuming.
			recordingPaused = false;
			// Clearing isRecording first means later onTimeChanged calls only store their message
			// and no longer touch statusText.
			isRecording = false;
			try{
			// Unbinding happens only when recorderBound is set. A failure here is caught so the
			// UI reset below still runs.
			if (recorderBound) {
            unbindRecorder();
            }
			}
			catch(Exception e){
			e.getStackTrace();
			}
			
            new Handler().postDelayed(new Runnable() {
                    public void run() {
						statusText.setTextColor(Color.parseColor("#c2c2c2"));
                    }
                }, 200);
            YoYo.with(Techniques.Pulse).duration(400).playOn(statusText);
			
			// At 60 ms the record button zooms back in and stop and pause zoom out; animating
			// clears at 400 ms.
			new Handler().postDelayed(new Runnable() {
                    public void run() {
					YoYo.with(Techniques.ZoomIn).duration(340).playOn(recordFab);
					YoYo.with(Techniques.ZoomOut).duration(340).playOn(stopFab);
                    YoYo.with(Techniques.ZoomOut).duration(340).playOn(pauseFab);
                    }
                }, 60);
			
			new Handler().postDelayed(new Runnable() {
                    public void run() {
					animating = false;
					}
                }, 400);
				}
    }

	/**
	 * Lock options dialog. Its first row opens LockSettingActivity after 200 ms, and the other two
	 * toggle lock_feedback and lock_show_pattern, each writing the opposite of the stored value
	 * and swapping its switch icon.
	 */
	@SuppressLint("ValidFragment")
	 public static class AppLockDialog extends DialogFragment{

        private SharedPreferences prefs;
        LayoutRipple button1;
        MaterialRippleLayout ripple2, ripple3, ripple1;
        ImageView dousa_onoff2, dousa_onoff3;
        
        
        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_lock);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

         	 button1 = (LayoutRipple)dialog.findViewById(R.id.button1);
        	 button1.setRippleSpeed(120);
             ripple1 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
             ripple2 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple2);
             ripple3 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple3);
        	 dousa_onoff2 = (ImageView)dialog.findViewById(R.id.dousa_onoff2);
        	 dousa_onoff3 = (ImageView)dialog.findViewById(R.id.dousa_onoff3);
        	 	
        	 	// lock_feedback defaults to false and lock_show_pattern to true; the icons and the
        	 	// toggles below use the same defaults.
        	 	if(prefs.getBoolean("lock_feedback", false)){
        	 		dousa_onoff2.setImageResource(R.mipmap.onswitch);
        	 	}
        	 	if(!prefs.getBoolean("lock_feedback", false)){
        	 		dousa_onoff2.setImageResource(R.mipmap.offswitch);
        	 	}
        	 	if(prefs.getBoolean("lock_show_pattern", true)){
        	 		dousa_onoff3.setImageResource(R.mipmap.onswitch);
        	 	}
        	 	if(!prefs.getBoolean("lock_show_pattern", true)){
        	 		dousa_onoff3.setImageResource(R.mipmap.offswitch);
        	 	}
        	 
        	 	
        	 	ripple1.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
        		
                               @Override
                               public void run() {
                            	   Intent appinfoIntent = new Intent(getContext().getApplicationContext(), LockSettingActivity.class);
                           		appinfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           		appinfoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                           		startActivity(appinfoIntent);
                                   }
                               }, 200);
        				      }
        				    });
        	 	
        	 	ripple2.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
        										
        					if(prefs.getBoolean("lock_feedback", false)){
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_feedback", false);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff2.setImageResource(R.mipmap.offswitch);
        					} else {
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_feedback", true);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff2.setImageResource(R.mipmap.onswitch);
        					  	     }
        				}
        				    });
        	 	
        	 	ripple3.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
        										
        					if(prefs.getBoolean("lock_show_pattern", true)){
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_show_pattern", false);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff3.setImageResource(R.mipmap.offswitch);
        					} else {
        					  	    	  SharedPreferences.Editor editor1 = prefs.edit();
        					  	    	  editor1.putBoolean("lock_show_pattern", true);                      
        					  	                        editor1.apply(); editor1 = null;
        					  	    	  
        					  	    	dousa_onoff3.setImageResource(R.mipmap.onswitch);
        					  	     }
        				}
        				    });
        	 	
     			    button1.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	dismiss();
     			      }
     			    });

            return dialog;

        }

     }
	
	/**
	 * Picks volume_auto_change_int on a bar whose maximum is the music stream's maximum volume.
	 * The value is applied only later, by PlaybackDialog.
	 */
	@SuppressLint("ValidFragment")
	 public static class VolumeAutoDialog extends DialogFragment{

        private SharedPreferences prefs;
        LayoutRipple button1;
        SeekBar spv;
        TextView vol;
        AudioManager audioManager;
        
        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_saisei_volume);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

  	        button1 = (LayoutRipple)dialog.findViewById(R.id.button1);
       	 	button1.setRippleSpeed(120);
       	 	
       	 	spv = (SeekBar)dialog.findViewById(R.id.seekbar);
       	    vol = (TextView)dialog.findViewById(R.id.volume_text);
       	    vol.setText(String.valueOf(prefs.getInt("volume_auto_change_int", 10)));

            audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        	spv.setMax(maxVolume);
       	 	// setProgress runs before the listener is attached, so opening the dialog writes
       	 	// nothing; only later changes are stored.
       	 	spv.setProgress(prefs.getInt("volume_auto_change_int", 10));


       	    spv.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
       	      @Override
       	      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       	 	        // Each change is stored at once, so the value survives even if the dialog is
       	 	        // closed without the button.
       	 	        vol.setText(String.valueOf(progress));
       	 	       	    	  SharedPreferences.Editor editor1 = prefs.edit();
						    	  editor1.putInt("volume_auto_change_int", progress);                      
						                        editor1.apply(); editor1 = null;
       	      }
       	      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
       	      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
       	    });
       	 	
     			    button1.setOnClickListener(
     			    new View.OnClickListener() {
     			      @Override
     			      public void onClick(View view) {	
     				    	dismiss();
     			      }
     			    });

            return dialog;

        }

     }
	
	/**
	 * Shows two switches: account link, on while an access-token is stored, and
	 * wifi_tyuu_nomi_upload. Linking starts the Auth OAuth2 flow, and the token is collected in
	 * onResume through refreshAccessToken, guarded by authPending.
	 */
	@SuppressLint("ValidFragment")
	 public static class CloudDialog extends DialogFragment{

        private SharedPreferences prefs;
        MaterialRippleLayout ripple10, ripple1;
        ImageView dousa_onoff10, dousa_onoff1;

        @SuppressLint("CommitPrefEdits")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_cloud);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
        	 ripple10 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple10);
             ripple1 = (MaterialRippleLayout)dialog.findViewById(R.id.ripple1);
        	 dousa_onoff10 = (ImageView)dialog.findViewById(R.id.dousa_onoff10);
        	 dousa_onoff1 = (ImageView)dialog.findViewById(R.id.dousa_onoff1);
        	 
             authPending = 0;
             
        	 // The link icon reflects only whether an access-token key exists, not whether the
        	 // token still works.
        	 if(!prefs.contains("access-token")){
        		 dousa_onoff1.setImageResource(R.mipmap.offswitch);
        	 }
        	 if(prefs.contains("access-token")){
        		 dousa_onoff1.setImageResource(R.mipmap.onswitch);
        	 }
        	 
         	 if(prefs.getBoolean("wifi_tyuu_nomi_upload", false)){
        		 dousa_onoff10.setImageResource(R.mipmap.onswitch);
         	 }
         	 if(!prefs.getBoolean("wifi_tyuu_nomi_upload", false)){
         		 dousa_onoff10.setImageResource(R.mipmap.offswitch);
         	 }
        	 
      	    ripple10.setOnClickListener(
      				new View.OnClickListener() {
      					@Override
      					public void onClick(View view) {
      						  // A tap on the upload switch clears authPending, so a sign-in
      						  // started earlier is no longer collected on resume.
      						  authPending = 0;

        	     if(prefs.getBoolean("wifi_tyuu_nomi_upload", false)){
        		 dousa_onoff10.setImageResource(R.mipmap.offswitch);
            	    	  SharedPreferences.Editor editor1 = prefs.edit();
            	    	  editor1.putBoolean("wifi_tyuu_nomi_upload", false);                      
            	                        editor1.apply(); editor1 = null;        	    	  
         	     } else { 
        		 dousa_onoff10.setImageResource(R.mipmap.onswitch);   	     
         	    	  SharedPreferences.Editor editor1 = prefs.edit();
         	    	  editor1.putBoolean("wifi_tyuu_nomi_upload", true);                      
         	                        editor1.apply(); editor1 = null;         	    	  
         	     }
      				    }
      				});
      	  	
      	    ripple1.setOnClickListener(
      				new View.OnClickListener() {
      					@Override
      					public void onClick(View view) {

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
        		
                               @Override
                               public void run() {
                		
                		// Linking sets the icon to on before the sign-in finishes;
                		// refreshAccessToken turns it off again if no token is returned.
                		if(!prefs.contains("access-token")){
                			// Marks the sign-in as started. onResume uses this flag to pick up
                			// the result when the user returns from the Dropbox sign-in.
                			authPending = 1;
                			dousa_onoff1.setImageResource(R.mipmap.onswitch);
      					    Auth.startOAuth2Authentication(getContext(), getString(jp.gartenia.android.voicerecorderpro.R.string.APP_KEY));
                		} else {
               			    dousa_onoff1.setImageResource(R.mipmap.offswitch);
               			    // An unlink clears the flag, so no resume stores the earlier token.
               			    authPending = 0;
        					SharedPreferences.Editor edit = prefs.edit();
        					// Removing the key makes the next check in this dialog treat the
        					// account as unlinked.
        					edit.remove("access-token").apply();        	    	    				    
                		}
                       }
                   }, 200);
      				    }
      				});
       	    
            return dialog;
     }
     
     /**
      * Auth.getOAuth2Token gives the token from the finished sign-in, or null when there is none.
      * A null only turns the switch off and leaves any stored token in place.
      */
     public void refreshAccessToken() {
    	 
    	 final String accessToken = Auth.getOAuth2Token();
    	 if(accessToken != null){
    			prefs.edit().putString("access-token", accessToken).apply();
			     dousa_onoff1.setImageResource(R.mipmap.onswitch);
       	  
			
    	 } else {
		     dousa_onoff1.setImageResource(R.mipmap.offswitch);      	  
    	 }
     }

     int authPending = 0;
     
 	@Override
 	public void onResume() {
 	    super.onResume();
 	  // The flag stays set after a refresh, so later resumes read the token again until an unlink,
 	  // a tap on the wifi_tyuu_nomi_upload switch or a new dialog clears it.
 	  if(authPending == 1) {
 		  refreshAccessToken();
 	  }
 	}


     }

    /**
     * Size-estimate label on the controls page, written only by updateSizeLabel.
     */
    static TextView hintText;
    /**
     * Settings-page label for record_source, written by setupViews and every MicCheckFragment row.
     */
    static TextView recordSourceText;
    /**
     * Controls-page label for the bitrate, set by initControls and SampleRateDialog.
     */
    static TextView titleText;
    /**
     * Controls-page label for the channel mode, set by initControls and ChannelDialog.
     */
    static TextView channelSummary;

    /**
     * Lists six audio sources, probes each with a short MediaRecorder start and stop in the
     * background, and shows only the rows whose source could start. A tap stores record_source 1
     * to 6 and updates the settings label.
     */
    @SuppressLint("ValidFragment")
    public static class MicCheckFragment extends DialogFragment {
        ProgressBarCircularIndeterminate loadingSpinner;
        TextView checkLabel;
        ImageView saveIcon,pauseIcon,sourceIcon3,playIcon,deleteIcon,shareIcon;
        MaterialRippleLayout pauseRipple,shareRipple,playRipple,deleteRipple,favoriteRipple, infoRipple;
        LayoutRipple closeRipple;
        private SharedPreferences prefs;

        /**
         * Path of the probe file. Each probe sets it again, and onPostExecute deletes the file it
         * names.
         */
        String outputPath = null;
        // Whether each tested audio source could be opened for recording
        boolean micAvailable = true;
        boolean voiceCallAvailable = true;
        boolean voiceDownlinkAvailable = true;
        boolean voiceUplinkAvailable = true;
        boolean voiceCommunicationAvailable = true;
        boolean voiceRecognitionAvailable = true;


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog d = new Dialog(getActivity());
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            d.setContentView(R.layout.dialog_nyuuryoku_source);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeRipple = (LayoutRipple) d.findViewById(R.id.button1);
            closeRipple.setRippleSpeed(120);

            pauseRipple = (MaterialRippleLayout) d.findViewById(R.id.ripple2);
            shareRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple3);
            playRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple4);
            deleteRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple5);
            favoriteRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple6);
            infoRipple =  (MaterialRippleLayout) d.findViewById(R.id.ripple7);

            saveIcon = (ImageView)d.findViewById(R.id.radio_img2);
            pauseIcon = (ImageView)d.findViewById(R.id.radio_img3);
            sourceIcon3 = (ImageView)d.findViewById(R.id.radio_img4);
            playIcon = (ImageView)d.findViewById(R.id.radio_img5);
            deleteIcon = (ImageView)d.findViewById(R.id.radio_img6);
            shareIcon = (ImageView)d.findViewById(R.id.radio_img7);

            loadingSpinner = (ProgressBarCircularIndeterminate)d.findViewById(R.id.progressBar1);
            checkLabel = (TextView)d.findViewById(R.id.check);

            // The probe runs while the radios below are set; row visibility is decided in
            // onPostExecute.
            new MicCheckTask(this).execute("Test");

            if (prefs.getInt("record_source", 1) == 1) {
                saveIcon.setImageResource(R.mipmap.radio_on);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 2) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_on);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 3) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_on);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 4) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_on);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 5) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_on);
                shareIcon.setImageResource(R.mipmap.radio_off);
            }
            if (prefs.getInt("record_source", 1) == 6) {
                saveIcon.setImageResource(R.mipmap.radio_off);
                pauseIcon.setImageResource(R.mipmap.radio_off);
                sourceIcon3.setImageResource(R.mipmap.radio_off);
                playIcon.setImageResource(R.mipmap.radio_off);
                deleteIcon.setImageResource(R.mipmap.radio_off);
                shareIcon.setImageResource(R.mipmap.radio_on);
            }

            // The ripples are paired with sources by position, not by name. pauseRipple stores 1,
            // shareRipple 2, playRipple 3, deleteRipple 4, favoriteRipple 5 and infoRipple 6. Each
            // handler turns on the icon that the record_source checks above map to its value.
            pauseRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_on);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 1);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te32));

                    // The Handler binds to the looper of the clicking thread, so dismiss() runs on that
                    // same thread. dismiss() is deferred by 200 ms after the icon and label updates,
                    // while the close button calls it with no delay.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });

            shareRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_on);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 2);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te31));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });

            playRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_on);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 3);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te33));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });

            deleteRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_on);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 4);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te36));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });

            favoriteRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_on);
                    shareIcon.setImageResource(R.mipmap.radio_off);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 5);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te37));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });

            infoRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveIcon.setImageResource(R.mipmap.radio_off);
                    pauseIcon.setImageResource(R.mipmap.radio_off);
                    sourceIcon3.setImageResource(R.mipmap.radio_off);
                    playIcon.setImageResource(R.mipmap.radio_off);
                    deleteIcon.setImageResource(R.mipmap.radio_off);
                    shareIcon.setImageResource(R.mipmap.radio_on);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("record_source", 6);
                    editor.apply();

                    recordSourceText.setText(getString(R.string.te38));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 200);
                }
            });

            // Rewrites the label from the stored value, which this button does not change, then
            // dismisses at once.
            closeRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (prefs.getInt("record_source", 1) == 1) {
                        recordSourceText.setText(getString(R.string.te32));
                    }
                    if (prefs.getInt("record_source", 1) == 2) {
                        recordSourceText.setText(getString(R.string.te31));
                    }
                    if (prefs.getInt("record_source", 1) == 3) {
                        recordSourceText.setText(getString(R.string.te33));
                    }
                    if (prefs.getInt("record_source", 1) == 4) {
                        recordSourceText.setText(getString(R.string.te36));
                    }
                    if (prefs.getInt("record_source", 1) == 5) {
                        recordSourceText.setText(getString(R.string.te37));
                    }
                    if (prefs.getInt("record_source", 1) == 6) {
                        recordSourceText.setText(getString(R.string.te38));
                    }

                    dismiss();
                }
            });


            return d;
        }


        /**
         * Reused by every probe. Each probe creates a new MediaRecorder and releases it even after
         * a failed start.
         */
        MediaRecorder recorder;
        // Tries a short recording from the microphone, then checks the next source
        public void testMicSource() {
            try {
                    // Every probe writes the same SourceCheck.3gp in save_dir, so each overwrites
                    // the last; onPostExecute deletes it.
                    outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
                    recorder = new MediaRecorder();
                    recorder.setOutputFile(outputPath);
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                recorder.prepare();
                // start is followed at once by stop. stop on a recorder that has captured no data
                // throws RuntimeException, which the next catch swallows, so the flag depends only
                // on prepare and start.
                recorder.start();


            } catch (Exception ex) {
                micAvailable = false;
                ex.getStackTrace();
            }

            // Runs whether start worked or not. If the constructor failed, recorder still refers
            // to the previous probe's object or is null, and the catch covers both.
            try {
            recorder.stop();
            recorder.reset();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
            try { recorder.release(); } catch (Exception ex) { ex.getStackTrace(); }

            // The tests run in a fixed chain on the calling thread: microphone, voice call, voice
            // downlink, then testVoiceUplinkSource(). A failure in one source never stops the chain.
            testVoiceCallSource();
        }

        // Tries a short recording from the voice call source, then checks the next source
        public void testVoiceCallSource() {
            try {
                outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(outputPath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();

            } catch (Exception ex) {
                voiceCallAvailable = false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
                recorder.reset();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
            try { recorder.release(); } catch (Exception ex) { ex.getStackTrace(); }
            testVoiceDownlinkSource();
        }

        // Tries a short recording from the voice downlink source, then checks the next source
        public void testVoiceDownlinkSource() {
            try {
                outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
                recorder = new MediaRecorder();
                recorder.setOutputFile(outputPath);
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();

            } catch (Exception ex) {
                voiceDownlinkAvailable = false;
                ex.getStackTrace();
            }
            try {
                recorder.stop();
                recorder.reset();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
            try { recorder.release(); } catch (Exception ex) { ex.getStackTrace(); }
            // Control passes to testVoiceUplinkSource() once all three availability flags are
            // settled.
            testVoiceUplinkSource();
        }


		/**
		 * Fourth probe in the chain, run on the background thread; a failure clears
		 * voiceUplinkAvailable.
		 */
		public void testVoiceUplinkSource() {
			// Probe the uplink source; a failure marks it unavailable
			try {
				outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
				recorder = new MediaRecorder();
				recorder.setOutputFile(outputPath);
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				recorder.start();
			} catch (final Exception ignored) {
				voiceUplinkAvailable = false;
				ignored.getStackTrace();
			}
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try { recorder.release(); } catch (Exception e) { e.getStackTrace(); }
			testVoiceCommunicationSource();
		}

		/**
		 * Fifth probe in the chain; a failure clears voiceCommunicationAvailable.
		 */
		public void testVoiceCommunicationSource() {
			// Probe the voice communication source
			try {
				outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
				recorder = new MediaRecorder();
				recorder.setOutputFile(outputPath);
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				recorder.start();
			} catch (final Exception ignored) {
				voiceCommunicationAvailable = false;
				ignored.getStackTrace();
			}
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try { recorder.release(); } catch (Exception e) { e.getStackTrace(); }
			testVoiceRecognitionSource();
		}

		/**
		 * Last probe. Returning from it returns all the way to doInBackground, after which
		 * onPostExecute updates the rows.
		 */
		public void testVoiceRecognitionSource() {
			// Probe the voice recognition source
			try {
				outputPath = prefs.getString("save_dir", "test") + "/SourceCheck.3gp";
				recorder = new MediaRecorder();
				recorder.setOutputFile(outputPath);
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				recorder.start();
			} catch (final Exception ignored) {
				voiceRecognitionAvailable = false;
				ignored.getStackTrace();
			}
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try { recorder.release(); } catch (Exception e) { e.getStackTrace(); }
		}

		/**
		 * doInBackground runs the whole probe chain off the UI thread; onPostExecute runs on the
		 * UI thread and is the only part that touches views.
		 */
		public class MicCheckTask extends AsyncTask<String, Integer, String> {

			private MicCheckFragment owner;

			public MicCheckTask(MicCheckFragment fragment) {
				owner = fragment;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... args) {
				MicCheckFragment.this.testMicSource();
				return "";
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(String result) {

				// Each row is first hidden when its flag is false and then shown when it is true,
				// so its final visibility depends only on its own flag. All flags start true, and
				// only the six probes above can clear theirs.
				loadingSpinner.setVisibility(View.GONE);
				checkLabel.setVisibility(View.GONE);
				if(!micAvailable)pauseRipple.setVisibility(View.GONE);
				if(!voiceCallAvailable)shareRipple.setVisibility(View.GONE);
				if(!voiceDownlinkAvailable)playRipple.setVisibility(View.GONE);
				if(!voiceUplinkAvailable)deleteRipple.setVisibility(View.GONE);
				if(!voiceCommunicationAvailable)favoriteRipple.setVisibility(View.GONE);
				if(!voiceRecognitionAvailable)infoRipple.setVisibility(View.GONE);
				if(micAvailable)pauseRipple.setVisibility(View.VISIBLE);
				if(voiceCallAvailable)shareRipple.setVisibility(View.VISIBLE);
				if(voiceDownlinkAvailable)playRipple.setVisibility(View.VISIBLE);
				if(voiceUplinkAvailable)deleteRipple.setVisibility(View.VISIBLE);
				if(voiceCommunicationAvailable)favoriteRipple.setVisibility(View.VISIBLE);
				if(voiceRecognitionAvailable)infoRipple.setVisibility(View.VISIBLE);
				try {
					// Deletes the probe file after all six probes; a null path is caught.
					new File(outputPath).delete();
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
    }

	/**
	 * These static fields are filled from the tapped row just before the playback dialog is shown.
	 * Being static, they hold the last selection across fragment instances.
	 * The static fields below carry the selected recording into PlaybackDialog. They must be set
	 * before that dialog is created, because it reads them only once, while building.
	 */
	static String selectedGroup;
	static String title;
	static String size;
	static String channelText;
	static String memo;
	static String sampleRate;
	static String extensionText;
	static String directoryPath;
	static String lengthText;
	static String createdTime;
	/**
	 * Lock state of the selected row, 0 or 1. PlaybackDialog shows the lock icon from it, and its
	 * lock row writes the opposite to data12.
	 */
	static int lockFlag;
	/**
	 * True when the selected row has a real memo; PlaybackDialog shows the memo icon only then.
	 */
	static boolean hasMemo;

	/**
	 * Created anew by LoadRecordingsTask on each load. The static remove and update helpers all
	 * act on it, so they change only the latest list.
	 */
	private static RecordingAdapter recordingAdapter;

	//List アイテムを管理する ArrayAdapter

	// Sticky 形式でアイテムをリスト表示するためのListView
	StickyListHeadersListView listView = null;
	/**
	 * True when the default locale is ja or ja_JP. List headers then come from data1; otherwise
	 * they come from data11 formatted as a date.
	 */
	boolean hasChanges = false;

	/**
	 * Guard dialog shown in place of PlaybackDialog when a row's menu is tapped while a recording
	 * is flagged.
	 */
	@SuppressLint("ValidFragment")
	public static class ConfirmDialogFragment extends DialogFragment {

		private SharedPreferences prefs;
		TextView closeButton;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

			Dialog dlg = new Dialog(getActivity());
			dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dlg.setContentView(R.layout.dialog_recording_tyuu_tyuui21);
			dlg.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			closeButton = (TextView) dlg.findViewById(R.id.dialog_button2);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialogFragment.this.dismiss();
				}
			});
			return dlg;
		}
	}

	/**
	 * {@link StickyListHeadersListView} を使うためのAdapter
	 * {@link List} で、{@link RecordingItem} の List を受け取る
	 */
	public class RecordingAdapter extends ArrayAdapter<RecordingItem> implements StickyListHeadersAdapter {

		/**
		 * Last header id returned by getHeaderId.
		 */
		long lastId = 0L;
		private SharedPreferences prefs = null;
		LayoutInflater inflater = null;
		Context context;

		/**
		 * Passes resource 0 to ArrayAdapter because getView inflates its own rows and never uses
		 * that resource.
		 */
		public RecordingAdapter(Context _context, List<RecordingItem> _recordingList) {
			super(_context, 0, _recordingList);
			context = _context;
			prefs = _context.getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

			try {
				inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		public String getHeaderIdText(int position) {
			final RecordingItem item = getItem(position);
			return item.headerId;
		}

		public String getHeaderText(int position) {
			final RecordingItem item = getItem(position);
			return item.header;
		}

		/**
		 * Reuses convertView through its tag holder. On any failure convertView is returned as
		 * given, which may be null.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			try {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.sticky_header_row, null);
					holder = new HeaderViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (HeaderViewHolder) convertView.getTag();
				}
				holder.headerText.setText(getHeaderText(position));
			} catch (Exception e) {
				e.getStackTrace();
			}
			return convertView;
		}

		/**
		 * The header list groups neighbouring rows with equal ids under one header, so headerId
		 * must be numeric text: "12" becomes 12. Non-numeric text throws NumberFormatException out
		 * of this method.
		 */
		@Override
		public long getHeaderId(int position) {
			return lastId = Integer.parseInt(getHeaderIdText(position));
		}

		/**
		 * Fills a row from its RecordingItem. A new click listener is set on every bind and
		 * captures this position's item, so a recycled row opens the right recording.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_layout2, container, false);
				holder = new ItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			final RecordingItem item = getItem(position);

			holder.titleText.setText(item.title);
			holder.subtitleText.setText(item.size);
			holder.dateText.setText(item.sampleRate);
			// channelType 0 shows te110 and 1 shows te111, the stereo and mono strings
			// ChannelDialog uses.
			if(item.channelType==0)holder.statusText.setText(getString(R.string.te110));
			if(item.channelType==1)holder.statusText.setText(getString(R.string.te111));
			holder.sizeText.setText(item.extension);
			// A memo equal to the marker string MemoDialog stores for an empty memo shows blank.
			// INVISIBLE, not GONE, keeps the icon's space, so rows stay aligned.
			if(!item.memo.equals("??????????")){
				holder.memoText.setText(item.memo);
				holder.memoIcon.setVisibility(View.VISIBLE);
			}else {
				holder.memoText.setText("");
				holder.memoIcon.setVisibility(View.INVISIBLE);
			}

			if(item.lockFlag==0) holder.lockIcon.setVisibility(View.INVISIBLE);
			if(item.lockFlag==1) holder.lockIcon.setVisibility(View.VISIBLE);

			holder.formatText.setText(item.directoryPath);
			holder.lengthText.setText(item.duration);
			holder.favoriteText.setText(item.createdTime);
			holder.menuRipple.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(!prefs.getBoolean("recording_tyuu", false)){
						// A second tap within 500 ms returns here and opens no second dialog.
						if(itemClickBusy){return;}
						else itemClickBusy = true;
						// Copies the item into the static selection fields first. PlaybackDialog
						// reads them once while building 200 ms later, so they must be set before
						// it is created.
						selectedGroup = item.header;
						filePath = item.filePath;
						title = item.title;
						// channelText starts as the size and is replaced only for channelType 0 or
						// 1. Any other value leaves the size in it.
						channelText = size = item.size;
						if(item.channelType==0)channelText = getString(R.string.te110);
						if(item.channelType==1)channelText = getString(R.string.te111);
						if(!item.memo.equals("??????????")){
							memo = item.memo;
							hasMemo = true;
						}else {
							memo = "";
							hasMemo = false;
						}

						// fileKey and filePath drive every later delete, memo and lock change made
						// from the dialog.
						fileKey = item.fileKey;
						sampleRate = item.sampleRate;
						extensionText = item.extension;
						directoryPath = item.directoryPath;
						lengthText = item.duration;
						createdTime = item.createdTime;
						lockFlag = item.lockFlag;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								new PlaybackDialog().show(getActivity().getSupportFragmentManager(), "dialog");
							}
						}, 200);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								itemClickBusy = false;
							}
						}, 500);
					}else {
						new ConfirmDialogFragment().show(getActivity().getSupportFragmentManager(), "dialog");
					}
				}
			});

			return convertView;
		}

		/**
		 * Caches the row's views, looked up once per inflated row and reused through the view tag.
		 */
		public class ItemViewHolder {
			TextView titleText;
			TextView subtitleText;
			TextView statusText;
			TextView dateText;
			TextView sizeText;
			TextView formatText;
			TextView memoText;
			TextView lengthText;
			TextView favoriteText;
			ImageView lockIcon;
			ImageView memoIcon;
			MaterialRippleLayout menuRipple;

			public ItemViewHolder(View v) {
				titleText       = (TextView) v.findViewById(R.id.text1);
				subtitleText    = (TextView) v.findViewById(R.id.text2);
				statusText      = (TextView) v.findViewById(R.id.text3);
				lockIcon        = (ImageView) v.findViewById(R.id.hogo_img);
				memoIcon        = (ImageView) v.findViewById(R.id.memo_img);
				dateText        = (TextView) v.findViewById(R.id.text10);
				sizeText        = (TextView) v.findViewById(R.id.text11);
				formatText      = (TextView) v.findViewById(R.id.text13);
				memoText        = (TextView) v.findViewById(R.id.text9);
				lengthText      = (TextView) v.findViewById(R.id.text14);
				favoriteText    = (TextView) v.findViewById(R.id.text15);
				menuRipple      = (MaterialRippleLayout) v.findViewById(R.id.set);
			}
		}

		/**
		 * Header用 ViewHolder
		 */
		public class HeaderViewHolder {
			/**
			 * The only view the header layout needs; getHeaderView fills it with the item's header
			 * text.
			 */
			TextView headerText;

			public HeaderViewHolder(View v) {
				headerText = (TextView) v.findViewById(R.id.header_textview);
			}
		}
	}

	/**
	 * Reads every mytable row into itemList off the UI thread and builds a new adapter.
	 * onPreExecute counts rows to decide whether to show the spinner, and onPostExecute attaches
	 * the adapter and sets the empty view.
	 */
	public class LoadRecordingsTask extends AsyncTask<String, Integer, String> {

		private RecordingFragment owner;

		public LoadRecordingsTask(RecordingFragment fragment) {
			owner = fragment;
		}

		@Override
		protected String doInBackground(String... args) {

			try {
				String locale = Locale.getDefault().toString();
				// Locale.toString gives "ja_JP" for Japan and "ja" for plain Japanese; any other
				// form selects the date headers.
				if(locale.equals("ja_JP") || locale.equals("ja")){
					hasChanges = true;
				}else
					hasChanges = false;

				itemList  = new ArrayList<RecordingItem>();

				databaseHelper = new DatabaseHelper(getActivity().getApplicationContext());
				database = databaseHelper.getReadableDatabase();

				String[] columns = {"_id",
						"data1","data2","data3","data4",
						"data5","data6","data7","data8",
						"data9","data10","data11","data12","data13","data14","data15","data16"};

				// _id DESC lists the newest inserts first.
				Cursor cu = database.query("mytable", columns, null, null, null, null, "_id DESC");

				if (cu.moveToFirst()) {
					String key;
					for (int i = 0; i < cu.getCount(); i++) {
						if(hasChanges) key = cu.getString(cu.getColumnIndex("data1"));
						else key = new SimpleDateFormat("MMM dd , yyy").format(new Date(cu.getLong(cu.getColumnIndex("data11"))));
						String value_on03 = cu.getString(cu.getColumnIndex("data3"));
						String value_on04 = cu.getString(cu.getColumnIndex("data4"));
						String value_on05 = cu.getString(cu.getColumnIndex("data5"));
						String value_on06 = cu.getString(cu.getColumnIndex("data5"));
						String value_on07 = cu.getString(cu.getColumnIndex("data6"));
						String value_on08 = cu.getString(cu.getColumnIndex("data7"));
						String value_on09 = cu.getString(cu.getColumnIndex("data8"));
						String value_on10 = cu.getString(cu.getColumnIndex("data9"));
						String value_on11 = cu.getString(cu.getColumnIndex("data10"));
						int value_on12 = cu.getInt(cu.getColumnIndex("data12"));
						String value_on13 = cu.getString(cu.getColumnIndex("data13"));
						String value_on14 = cu.getString(cu.getColumnIndex("data14"));
						String value_on15 = cu.getString(cu.getColumnIndex("data15"));
						int value_on16 = cu.getInt(cu.getColumnIndex("data16"));
						// By constructor position, data3 becomes fileKey, data7 filePath, data12
						// lockFlag, data14 memo and data16 channelType; these match the columns
						// that the delete, memo and lock SQL in this file use.
						itemList.add(new RecordingItem(key,value_on03,value_on04,value_on05
								,value_on06,value_on07,value_on08
								,value_on09,value_on10,value_on11,value_on12,value_on13,value_on14,value_on15,value_on16));
						cu.moveToNext();
					}
				}
				cu.close();
				database.close();
				// Built on the background thread, but attached to the list only in onPostExecute,
				// on the UI thread.
				recordingAdapter = new RecordingAdapter(getActivity().getApplicationContext(), itemList);

			} catch (Exception e) {
				e.getStackTrace();
			}

			return "";
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {

			try {
				// lastTick comes from onPreExecute, so the spinner is hidden only when it was
				// shown.
				if(lastTick!=0){
					loadingSpinner.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				// If the load failed before a new adapter was made, recordingAdapter is null or
				// the previous one; the null case is caught.
				if (recordingAdapter.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				listView.setAdapter(recordingAdapter);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Counts rows on the UI thread before the load, with a single count query, and closes
			// the database again.
			database = new DatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
			lastTick = DatabaseUtils.queryNumEntries(database, "mytable");
			if(lastTick!=0){
				loadingSpinner.setVisibility(View.VISIBLE);
				loadingText.setVisibility(View.VISIBLE);
			}
			database.close();
		}
	}

  /**
   * data3 value of the selected recording: the key for every SQL update and delete and for the
   * adapter lookups.
   */
  static String fileKey;
  /**
   * New memo text handed from MemoDialog to updateItemMemo.
   */
  static String memoText;

  /**
   * Path of the selected recording's file, read by playback, sharing and DeleteDialog.
   */
  static String filePath;

  /**
   * Edits the memo of the recording in fileKey. It loads the stored data14 into the edit box, and
   * on save writes data14 and updates the list item through updateItemMemo.
   */
  @SuppressLint({"ValidFragment"})
  public static class MemoDialog
    extends DialogFragment
  {
    TextView titleText;
    TextView saveButton;
    TextView cancelButton;
    EditText memoEdit;
    private SharedPreferences prefs;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      this.prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
      Dialog dialog = new Dialog(getActivity());
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      dialog.setContentView(R.layout.dialog_memo);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      
      this.titleText = ((TextView)dialog.findViewById(R.id.text1));
      this.cancelButton = ((TextView)dialog.findViewById(R.id.dialog_button1));
      this.saveButton = ((TextView)dialog.findViewById(R.id.dialog_button2));
      this.memoEdit = ((EditText)dialog.findViewById(R.id.edit_memo));
      
      // Titles the dialog with the selected row's sampleRate field.
      this.titleText.setText(RecordingFragment.sampleRate);
      try
      {
        RecordingFragment.database = new DatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
        Cursor c = RecordingFragment.database.query("mytable", new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15", "data16" }, null, null, null, null, "_id DESC");
        // The query is newest first, so moveToLast starts at the oldest row and the loop walks
        // toward newer ones; break stops at the first data3 match.
        if(c.moveToLast())
        {
          for(int i = 0; i < c.getCount(); i++)
          {
            String fn = c.getString(c.getColumnIndex("data3"));
            if(fn.equals(RecordingFragment.fileKey))
            {
              String mm = c.getString(c.getColumnIndex("data14"));
              // the placeholder value stands for an empty memo
              if(!mm.equals("??????????"))
              {
                this.memoEdit.setText(mm);
                // Puts the cursor after the loaded text so typing continues at its end.
                this.memoEdit.setSelection(mm.length());
              }
              break;
            }
            c.moveToPrevious();
          }
        }
        c.close();
        RecordingFragment.database.close();
      }
      catch (Exception e)
      {
        e.getStackTrace();
      }
      
      this.cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          RecordingFragment.MemoDialog.this.dismiss();
        }
      });
      this.saveButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          try
          {
            if((RecordingFragment.MemoDialog.this.memoEdit.getText().toString() == null) || (RecordingFragment.MemoDialog.this.memoEdit.getText().toString().equals(""))) {
              // An empty box stores the marker string; any other text is stored as typed.
              RecordingFragment.memoText = "??????????";
            } else {
              RecordingFragment.memoText = RecordingFragment.MemoDialog.this.memoEdit.getText().toString();
            }
            RecordingFragment.database = new DatabaseHelper(RecordingFragment.MemoDialog.this.getActivity().getApplicationContext()).getWritableDatabase();
            String sql = "update mytable set data14=? where(data3=?);";
            // The values are bound as parameters, so quotes in the memo cannot break the
            // statement.
            RecordingFragment.database.execSQL(sql, new Object[] { RecordingFragment.memoText, RecordingFragment.fileKey });
            RecordingFragment.database.close();
            // Runs only after the write succeeds. If it throws, neither the list nor the database
            // changes and the dialog stays open.
            RecordingFragment.updateItemMemo();
            RecordingFragment.MemoDialog.this.dismiss();
          }
          catch (Exception e)
          {
            e.getStackTrace();
          }
        }
      });
      return dialog;
    }
  }
  
  /**
   * Deletes the row for fileKey and the file at filePath.
   */
  @SuppressLint({"ValidFragment"})
  public static class DeleteDialog
    extends DialogFragment
  {
    TextView cancelButton;
    TextView deleteButton;
    private SharedPreferences prefs;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      this.prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
      Dialog dialog = new Dialog(getActivity());
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      dialog.setContentView(R.layout.dialog_delete);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      
      this.cancelButton = ((TextView)dialog.findViewById(R.id.dialog_button1));
      this.deleteButton = ((TextView)dialog.findViewById(R.id.dialog_button2));
      
      // dialog_button1 only calls dismiss(). The delete is wired to dialog_button2 below.
      this.cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          RecordingFragment.DeleteDialog.this.dismiss();
        }
      });
      this.deleteButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          try
          {
            // Deletes the database row first, then the list item, then the file.
            RecordingFragment.database = new DatabaseHelper(RecordingFragment.DeleteDialog.this.getActivity().getApplicationContext()).getWritableDatabase();
            String sql = "delete from mytable where(data3=?);";
            RecordingFragment.database.execSQL(sql, new Object[] { RecordingFragment.fileKey });
            RecordingFragment.database.close();
            // Removes every list item whose fileKey equals the deleted key and switches the empty
            // view.
            RecordingFragment.removeItemByName();
            // The inner try lets a file error still reach dismiss(). By this point the row is already
            // gone.
            try
            {
              new File(RecordingFragment.filePath).delete();
            }
            catch (Exception e)
            {
              e.getStackTrace();
            }
            RecordingFragment.DeleteDialog.this.dismiss();
          }
          catch (Exception e)
          {
            e.getStackTrace();
          }
        }
      });
      return dialog;
    }
  }
  
  /**
   * Confirms deletion of every unlocked recording. Its task collects rows with data12 = 0, deletes
   * their files and rows, then removes those items from the list.
   */
  @SuppressLint({"ValidFragment"})
  public static class DeleteAllDialog
    extends DialogFragment
  {
    TextView cancelButton;
    TextView deleteButton;
    private SharedPreferences prefs;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      this.prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
      Dialog dialog = new Dialog(getActivity());
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      dialog.setContentView(R.layout.dialog_all_delete);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      
      this.cancelButton = ((TextView)dialog.findViewById(R.id.dialog_button1));
      this.deleteButton = ((TextView)dialog.findViewById(R.id.dialog_button2));
      
      this.cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          RecordingFragment.DeleteAllDialog.this.dismiss();
        }
      });
      // As in DeleteDialog, dialog_button2 starts the deletion and dialog_button1 only calls dismiss().
      this.deleteButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The task starts before dismiss, so the deletion goes on after the dialog closes.
          new RecordingFragment.DeleteAllDialog.DeleteAllTask(RecordingFragment.DeleteAllDialog.this).execute("Test");
          RecordingFragment.DeleteAllDialog.this.dismiss();
        }
      });
      return dialog;
    }
    
    // doInBackground deletes files and rows off the UI thread; onPostExecute removes the matching
    // list items on the UI thread.
    public class DeleteAllTask
      extends AsyncTask<String, Integer, String>
    {
      private RecordingFragment.DeleteAllDialog owner;
      
      public DeleteAllTask(RecordingFragment.DeleteAllDialog paramDeleteAllDialog)
      {
        this.owner = paramDeleteAllDialog;
      }
      
      @Override
      protected void onPreExecute() {}
      
      @Override
      protected String doInBackground(String... agg)
      {
        try
        {
          DatabaseHelper databaseHelper = new DatabaseHelper(RecordingFragment.DeleteAllDialog.this.getActivity().getApplicationContext());
          RecordingFragment.database = databaseHelper.getWritableDatabase();
          // A new list per run. Only rows with data12 = 0 are collected, so locked recordings
          // survive delete-all.
          RecordingFragment.fileNames = new ArrayList<String>();
          Cursor c = RecordingFragment.database.query("mytable", new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15", "data16" }, null, null, null, null, "_id DESC");
          if (c.moveToFirst())
          {
            int i = 0;
            String files = "";
            String uri = "";
            int n = 0;
            while (i < c.getCount())
            {
              files = c.getString(c.getColumnIndex("data3"));
              n = c.getInt(c.getColumnIndex("data12"));
              uri = c.getString(c.getColumnIndex("data7"));
              // only records whose data12 flag is 0 are removed
              if (n == 0)
              {
                RecordingFragment.fileNames.add(files);
                try
                {
                  // Files are deleted during the scan; their rows are deleted after the cursor
                  // closes.
                  new File(uri).delete();
                }
                catch (Exception e)
                {
                  e.getStackTrace();
                }
              }
              c.moveToNext();
              i++;
            }
          }
          c.close();
          RecordingFragment.database.close();
          if (RecordingFragment.fileNames.size() > 0) {
            // One delete per collected name, opening and closing the database for each.
            for (int i = 0; i < RecordingFragment.fileNames.size(); i++)
            {
              RecordingFragment.database = databaseHelper.getWritableDatabase();
              String sql = "delete from mytable where(data3=?);";
              RecordingFragment.database.execSQL(sql, new Object[] { RecordingFragment.fileNames.get(i) });
              RecordingFragment.database.close();
            }
          }
        }
        catch (Exception e)
        {
          e.getStackTrace();
        }
        return "";
      }
      
      @Override
      protected void onPostExecute(String agg)
      {
        try
        {
          // Runs on the UI thread, the only place the adapter is changed.
          if (RecordingFragment.fileNames.size() > 0) {
            RecordingFragment.removeSelectedItems();
          }
        }
        catch (Exception e)
        {
          e.getStackTrace();
        }
      }
    }
  }

    /**
     * Bottom-sheet dialog for the selected recording, filled from the static selection fields. It
     * plays in-app with a 50 ms position timer, optionally raising and then restoring the music
     * volume, or hands the file to an outside player; its rows also share, delete, lock and edit
     * the memo.
     */
    @SuppressLint("ValidFragment")
    public static class PlaybackDialog extends DialogFragment {
        private SharedPreferences prefs;
        private MediaPlayer mediaPlayer;
        /**
         * Track length in 50 ms steps, the seek bar's unit.
         */
        int durationSteps;
        AudioManager audioManager;
        SeekBar seekBar;
        SeekBar seekBar2;
        Handler handler;
        ImageView pause, reverse, next, hogo_img, memo_img, img1;
        /**
         * Latest position in 50 ms steps, written by the timer tick.
         */
        int currentProgress;
        RelativeLayout jyoubu_player;
        LinearLayout jyoubu_profile, dialog_zentai;
        boolean isPaused;
        boolean isPlaying = false;
        boolean isSeeking;
        TextView text1, text100, text200, text300, text9, text10, text11, text13, text14, text15, header_textview, saisei_position_text, saisei_position_text0;
        /**
         * Current position in whole seconds, used to build the time label.
         */
        int currentIndex;
        int hours;
        int minutes;
        int seconds;
        String positionText;
        MaterialRippleLayout ripple1;
        MaterialRippleLayout ripple2;
        MaterialRippleLayout ripple3;
        MaterialRippleLayout ripple5;
        MaterialRippleLayout ripple6;
        /**
         * Last volume set through the slider, starting from the stream volume when the dialog
         * opens.
         */
        int currentVolume;
        /**
         * False while a volume saved before playback still has to be put back; true otherwise.
         */
        boolean volumeRestored = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            // The dialog is stored in the outer static progressDialog, so the rows below and the
            // outer fragment can cancel it.
            progressDialog = new Dialog(getActivity());
            progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progressDialog.setContentView(R.layout.dialog_bottom);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            dialog_zentai = progressDialog.findViewById(R.id.dialog_zentai);
            jyoubu_player = progressDialog.findViewById(R.id.jyoubu_player);
            jyoubu_profile = progressDialog.findViewById(R.id.jyoubu_profile);
            header_textview = progressDialog.findViewById(R.id.header_textview);
            text100 = progressDialog.findViewById(R.id.text100);
            text200 = progressDialog.findViewById(R.id.text200);
            text300 = progressDialog.findViewById(R.id.text300);
            text9 = progressDialog.findViewById(R.id.text9);
            text10 = progressDialog.findViewById(R.id.text10);
            text11 = progressDialog.findViewById(R.id.text11);
            text13 = progressDialog.findViewById(R.id.text13);
            text14 = progressDialog.findViewById(R.id.text14);
            text15 = progressDialog.findViewById(R.id.text15);
            pause = progressDialog.findViewById(R.id.pause);
            reverse = progressDialog.findViewById(R.id.reverse);
            next = progressDialog.findViewById(R.id.next);
            hogo_img = progressDialog.findViewById(R.id.hogo_img);
            memo_img = progressDialog.findViewById(R.id.memo_img);
            seekBar = progressDialog.findViewById(R.id.seekbar);
            seekBar2 = progressDialog.findViewById(R.id.seekbar2);
            ripple1 = progressDialog.findViewById(R.id.ripple1);
            ripple2 = progressDialog.findViewById(R.id.ripple2);
            ripple3 = progressDialog.findViewById(R.id.ripple3);
            ripple5 = progressDialog.findViewById(R.id.ripple5);
            ripple6 = progressDialog.findViewById(R.id.ripple6);
            text1 = progressDialog.findViewById(R.id.text1);
            img1 = progressDialog.findViewById(R.id.img1);
            saisei_position_text0 = progressDialog.findViewById(R.id.saisei_position_text0);
            saisei_position_text = progressDialog.findViewById(R.id.saisei_position_text);
            // Filled from the static selection that the row tap sets just before showing this
            // dialog.
            header_textview.setText(selectedGroup);
            text100.setText(title);
            text200.setText(size);
            text300.setText(memo);
            text9.setText(channelText);
            text10.setText(sampleRate);
            text11.setText(extensionText);
            text13.setText(directoryPath);
            text14.setText(lengthText);
            text15.setText(createdTime);
            if (!hasMemo) {
                memo_img.setVisibility(View.INVISIBLE);
            }
            if (hasMemo) {
                memo_img.setVisibility(View.VISIBLE);
            }
            // lockFlag 0 hides the lock icon and 1 shows it; other values leave the layout
            // default.
            if (lockFlag == 0) {
                hogo_img.setVisibility(View.INVISIBLE);
            }
            if (lockFlag == 1) {
                hogo_img.setVisibility(View.VISIBLE);
            }
            // isPaused is true while the user has paused playback. reverse and the seek bar
            // resume playback only when it is false.
            isPaused = false;
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Pausing swaps to the pause2 image and resuming back to pause.
                        // mediaPlayer is null until in-app playback has started, so a tap before
                        // that is caught.
                        if (!isPaused) {
                            isPaused = true;
                            mediaPlayer.pause();
                            pause.setImageResource(R.mipmap.pause2);
                        } else {
                            isPaused = false;
                            mediaPlayer.start();
                            pause.setImageResource(R.mipmap.pause);
                        }
                        YoYo.with(Techniques.Pulse).duration(200).playOn(pause);
                    } catch (Exception ignored) {
                        ignored.getStackTrace();
                    }
                }
            });
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // seekTo 0 rewinds. While paused it only moves the position; start is
                        // called only when not paused.
                        mediaPlayer.seekTo(0);
                        if (!isPaused) {
                            mediaPlayer.start();
                        }
                        YoYo.with(Techniques.Pulse).duration(200).playOn(reverse);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        YoYo.with(Techniques.Pulse).duration(200).playOn(next);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        // Jumps to the end of the track: durationSteps holds the length in 50
                        // ms steps. For example, 1800 × 50 = 90,000 ms for a 90 s file, rounded
                        // down to a whole step.
                        mediaPlayer.seekTo(durationSteps * 50);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // While set, the timer tick returns early and does not move the bar under the
                    // user's finger.
                    isSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // seekTo takes milliseconds, so progress × 50 converts: progress 300 seeks
                        // to 15,000 ms.
                        mediaPlayer.seekTo(seekBar.getProgress() * 50);
                        if (!isPaused) {
                            mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // isSeeking is cleared only 100 ms after release, which gives seekTo time to
                    // take effect before the timer reads the position again.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isSeeking = false;
                        }
                    }, 100);
                }
            });
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // currentVolume follows the last volume set through the slider, starting from the current
            // stream volume.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            seekBar2.setMax(maxValue);
            seekBar2.setProgress(currentVolume);
            seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Flags 0 changes the music stream volume without showing the system volume
                    // UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    currentVolume = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ripple1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("gaibu_player", false)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data;
                            // Below N a file Uri is passed. From N on a file Uri leaving the app
                            // throws FileUriExposedException, so a FileProvider content Uri is
                            // used.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                data = Uri.fromFile(new File(filePath));
                            } else {
                                data = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                        getActivity().getPackageName() + ".provider", new File(filePath));
                            }
                            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            // With no MIME type for the file's extension, nothing is launched.
                            if (mimeType != null) {
                                intent.setDataAndType(data, mimeType);
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        // isPlaying switches the same button between starting in-place playback
                        // and stopping it.
                        if (!isPlaying) {
                            isPlaying = true;
                            pause.setImageResource(R.mipmap.pause);
                            try {
                                File file = new File(filePath);
                                // seek bar positions are counted in 50 ms steps
                                durationSteps = RecordingService2.getDuration(file);
                                // If measuring the duration fails, durationSteps keeps its
                                // previous value (0 on first use), and the seek bar max follows
                                // it.
                                durationSteps = durationSteps / 50;
                            } catch (Exception ignored) {
                                ignored.getStackTrace();
                            }
                            // The total length comes from the row's duration text, not from the
                            // measured length.
                            saisei_position_text.setText(" / " + lengthText);
                            seekBar.setMax(durationSteps);
                            jyoubu_player.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInRight).duration(300).playOn(jyoubu_player);
                            // The player panel slides in from the right while the profile panel
                            // slides out to the left; the stop branch reverses this.
                            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(jyoubu_profile);
                            text1.setText(getString(R.string.te8));
                            img1.setImageResource(R.mipmap.stop);
                            // The player is created 400 ms after the click, unless playback was
                            // stopped by then, but the timer below starts ticking at once. Until
                            // then mediaPlayer is null or the previous instance, so
                            // getCurrentPosition throws and the tick is swallowed by its catch.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isPlaying) return;
                                    if (prefs.getBoolean("volume_auto_change", false)) {
                                        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                                        int StreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // Saves the volume from before playback so the stop branch
                                        // can put it back. volumeRestored == false marks that a restore
                                        // is still owed.
                                        SharedPreferences.Editor voiceedit = prefs.edit();
                                        voiceedit.putInt("volume_changemae_int", StreamVolume);
                                        voiceedit.apply();
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(
                                                "volume_auto_change_int", 10), 0);
                                        volumeRestored = false;
                                    }
                                    try {
                                        // A failed setDataSource or prepare leaves mediaPlayer set
                                        // but not prepared; the timer's calls on it then throw
                                        // into its catch.
                                        mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setDataSource(filePath);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    try {
                                        // Keeps the screen on during playback; the stop branch,
                                        // onCancel and onDestroy clear the flag.
                                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }, 400);
                            try {
                                currentProgress = 0;
                                // Handler made here on the UI thread. The Timer thread posts each
                                // tick to it, because views may only be changed on the UI thread.
                                handler = new Handler();
                                elapsedTimer = new Timer();
                                // Ticks every 50 ms from now, matching the seek bar's step.
                                elapsedTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Takes effect only when another component sets this
                                                    // flag. Setting the slider fires its
                                                    // onProgressChanged, which applies the volume and
                                                    // updates currentVolume. The flag is cleared 100 ms later,
                                                    // so one change is read at most a few ticks.
                                                    if (prefs.getBoolean("volume_change_recieve_tyuu", false)) {
                                                        int StreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                        if (currentVolume != StreamVolume) {
                                                            seekBar2.setProgress(StreamVolume);
                                                        }
                                                        final Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                SharedPreferences.Editor voiceedit = prefs.edit();
                                                                voiceedit.putBoolean("volume_change_recieve_tyuu", false);
                                                                voiceedit.apply();
                                                            }
                                                        }, 100);
                                                    }
                                                    if (isSeeking) {
                                                        return;
                                                    }
                                                    // For example position 12,340 ms gives progress 246,
                                                    // as integer division drops the rest.
                                                    currentProgress = mediaPlayer.getCurrentPosition();
                                                    currentProgress = currentProgress / 50;
                                                    seekBar.setProgress(currentProgress);
                                                    try {
                                                        currentIndex = mediaPlayer.getCurrentPosition() / 1000;
                                                        // Builds HH:MM:SS by hand: 75 s gives "00:01:15" and
                                                        // 3,725 s gives "01:02:05". From 10 hours on the
                                                        // hour has no leading zero, so 36,000 s gives
                                                        // "10:00:00".
                                                        if (currentIndex < 60) {
                                                            if (currentIndex < 10) {
                                                                positionText = "00:00:0" + currentIndex;
                                                            }
                                                            if (currentIndex >= 10) {
                                                                positionText = "00:00:" + currentIndex;
                                                            }
                                                        }
                                                        if (currentIndex >= 60 && currentIndex < 3600) {
                                                            minutes = currentIndex / 60;
                                                            seconds = currentIndex % 60;
                                                            if (minutes < 10 && seconds < 10) {
                                                                positionText = "00:0" + minutes + ":0" + seconds;
                                                            }
                                                            if (minutes < 10 && seconds >= 10) {
                                                                positionText = "00:0" + minutes + ":" + seconds;
                                                            }
                                                            if (minutes >= 10 && seconds < 10) {
                                                                positionText = "00:" + minutes + ":0" + seconds;
                                                            }
                                                            if (minutes >= 10 && seconds >= 10) {
                                                                positionText = "00:" + minutes + ":" + seconds;
                                                            }
                                                        }
                                                        if (currentIndex >= 3600) {
                                                            hours = currentIndex / 3600;
                                                            minutes = (currentIndex % 3600) / 60;
                                                            seconds = (currentIndex % 3600) % 60;
                                                            if (hours < 10) {
                                                                if (minutes < 10 && seconds < 10) {
                                                                    positionText = "0" + hours + ":0" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes < 10 && seconds >= 10) {
                                                                    positionText = "0" + hours + ":0" + minutes + ":" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds < 10) {
                                                                    positionText = "0" + hours + ":" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds >= 10) {
                                                                    positionText = "0" + hours + ":" + minutes + ":" + seconds;
                                                                }
                                                            }
                                                            if (hours >= 10) {
                                                                if (minutes < 10 && seconds < 10) {
                                                                    positionText = hours + ":0" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes < 10 && seconds >= 10) {
                                                                    positionText = hours + ":0" + minutes + ":" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds < 10) {
                                                                    positionText = hours + ":" + minutes + ":0" + seconds;
                                                                }
                                                                if (minutes >= 10 && seconds >= 10) {
                                                                    positionText = hours + ":" + minutes + ":" + seconds;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ignore2) {
                                                        // A failure while reading the position shows
                                                        // 00:00:00 for that tick.
                                                        positionText = "00:00:00";
                                                        ignore2.getStackTrace();
                                                    }
                                                    saisei_position_text0.setText(positionText);
                                                } catch (Exception ignore) {
                                                    ignore.getStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }, 0, 50);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else {
                            // Stop: clears the screen-on flag, resets the button text and icon,
                            // cancels the timer, releases the player and restores the saved
                            // volume.
                            isPlaying = false;
                            seekBar.setProgress(0);
                            try {
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            text1.setText(getString(R.string.te3));
                            img1.setImageResource(R.mipmap.play);
                            try {
                                // The timer is cancelled before the player is released, so a later
                                // tick cannot call a released player.
                                if (elapsedTimer != null) {
                                    elapsedTimer.cancel();
                                    elapsedTimer = null;
                                }
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.reset();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            // restore the volume saved before playback started
                            if (!volumeRestored) {
                                // Restores only if auto-change is still enabled. If it was
                                // switched off mid-playback, the changed volume stays and
                                // volumeRestored stays false.
                                if (prefs.getBoolean("volume_auto_change", false)) {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("volume_changemae_int", 10), 0);
                                    seekBar2.setProgress(prefs.getInt("volume_changemae_int", 10));
                                    volumeRestored = true;
                                }
                            }
                            // The profile panel slides back in from the left and the player panel
                            // slides out to the right.
                            YoYo.with(Techniques.SlideInLeft).duration(300).playOn(jyoubu_profile);
                            YoYo.with(Techniques.SlideOutRight).duration(300).playOn(jyoubu_player);
                        }
                    }
                }
            });
            // Shares the recording file through a chooser: below N with ShareCompat, a file Uri
            // and a text line, and from N on with a FileProvider content Uri and no text. The
            // dialog is closed afterwards.
            ripple2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        try {
                            File file1 = new File(filePath);
                            ShareCompat.IntentBuilder builder =
                                    ShareCompat.IntentBuilder.from(getActivity());
                            builder.setChooserTitle(getResources().getText(R.string.te4));
                            builder.setText(selectedGroup + " " + directoryPath + "\n" + sampleRate + "\n" + extensionText);
                            builder.setType("audio/*");
                            builder.setStream(Uri.fromFile(file1));
                            builder.startChooser();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        try {
                            File targetFile = new File(filePath);
                            Intent builder = new Intent();
                            builder.setAction(Intent.ACTION_SEND);
                            builder.setType("audio/*");
                            builder.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(getActivity(),
                                            "jp.gartenia.android.voicerecorderpro.provider", targetFile));
                            startActivity(Intent.createChooser(builder, getResources().getText(R.string.te4)));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    try {
                        // Cancelling runs onCancel, which stops any playback and restores the
                        // volume.
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Opens DeleteDialog for the same fileKey and filePath, then closes this dialog; the
            // static selection fields outlive it.
            ripple5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DeleteDialog alertDialogFragment = new DeleteDialog();
                        alertDialogFragment.show(getActivity().getSupportFragmentManager(),
                                "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            ripple6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                database = new DatabaseHelper(getActivity().getApplicationContext()).getWritableDatabase();
                                String database_key = fileKey;
                                // Flips the protect column for the row whose data3 equals
                                // fileKey. lockFlag 0 writes '1', and any other value writes
                                // '0'. The key is bound as a parameter, not concatenated into the
                                // SQL.
                                if (lockFlag == 0) {
                                    String sqls = "update mytable set data12='1' where(data3=?);";
                                    database.execSQL(sqls, new Object[]{database_key});
                                    database.close();
                                } else {
                                    String sqls = "update mytable set data12='0' where(data3=?);";
                                    database.execSQL(sqls, new Object[]{database_key});
                                    database.close();
                                }
                                // After the database write, the list item's lock is flipped the
                                // same way.
                                RecordingFragment.toggleItemLock();
                            } catch (Exception ignore) {
                                ignore.getStackTrace();
                            }
                            // Outside the try, so the dialog closes even if the update failed.
                            progressDialog.cancel();
                        }
                    }, 200);
                }
            });
            ripple3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MemoDialog alertDialogFragment = new MemoDialog();
                        // The memo dialog is shown before this dialog is cancelled.
                        alertDialogFragment.show(getActivity().getSupportFragmentManager(),
                                "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            return progressDialog;
        }

        /**
         * Turns the dialog into a full-width bottom sheet: width from the display metrics, wrapped
         * height, bottom gravity. The slide-up runs 1 ms later, after this method returns.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            params.width = metrics.widthPixels;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.SlideInUp)
                            .duration(300)
                            .playOn(dialog_zentai);
                }
            }, 1);
        }

        /**
         * Runs for back, for an outside tap and for every cancel() call from the rows and
         * TimerCancelReceiver. It undoes what in-app playback set up.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // Restores the saved music volume only if the pref is on and volumeRestored was cleared.
            // Resetting volumeRestored makes the restore happen once, and 10 is used when no level was
            // saved.
            if(!volumeRestored && prefs.getBoolean("volume_auto_change",false)){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,prefs.getInt("volume_changemae_int",10),0);
                volumeRestored = true;
            }
            try {
                // Cleanup runs only while in-app playback is on, with the same steps as the stop
                // branch of the play row.
                if (isPlaying) {
                    isPlaying = false;
                    if (elapsedTimer != null) {
                        elapsedTimer.cancel();
                        elapsedTimer = null;
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            } catch (Exception e){
                e.getStackTrace();
            }

            try{
                // Clears the keep-screen-on flag whether or not playback was running.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
