package jp.gartenia.android.voicerecorderpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Timer;

/**
 * Each instance shows one ViewPager page, chosen by the "position" argument. The views and flags
 * declared static are shared by every instance, so a recording callback can update the buttons of
 * the controls page from any page.
 */
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {

    private SharedPreferences prefs = null;
    private int pagePosition;
    View rootView;
    View controlsRootView;
    View dividerBottom;
    FrameLayout overlayFrame;
    FrameLayout.LayoutParams overlayParams;
    // UI
    static LinearLayout bgRow1, bgRow2, bgRow3, bgRow4, bgRow5, bgRow6, bgRow7, bgRow8, bgRow9, bgRow10;
    private RecordingService2 recordingService;
    private boolean bound = false;
    MaterialRippleLayout rippleLayout;
    static FloatingActionButton recordFab;
    static FloatingActionButton pauseFab;
    static FloatingActionButton stopFab;

    private boolean controlBound = false;
    TimerCancelReceiver closeReceiver = null;

    // Closes the dialog and stops the timer when the system dialogs are closed
    public class TimerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cancel is wrapped separately, so a dialog or timer that was never created does
            // not stop the other from being cleaned up.
            try {
                progressDialog.cancel();
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if(elapsedTimer!=null) {
                    elapsedTimer.cancel();
                    elapsedTimer = null;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @SuppressLint("ValidFragment")
    public static class DialogDismissFragment30 extends DialogFragment {
        private SharedPreferences prefs;
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            // All dialogs and the fragment open the same "voice" preferences with
            // MODE_MULTI_PROCESS, so values written from another process are reloaded when the
            // file is opened.
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_30);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A();
                }
            });

            return dialog;
        }
    }

    @SuppressLint("ValidFragment")
    public static class ConfirmDialogFragment extends DialogFragment {
        private SharedPreferences prefs;
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui21);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A();
                }
            });

            return dialog;
        }
    }


    @SuppressLint("ValidFragment")
    public static class RecordingDialogFragment extends DialogFragment {
        private SharedPreferences prefs;
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    A();
                }
            });

            return dialog;
        }
    }

    boolean busy = false;
    boolean isStopping = false;

    Context appContext;

    static boolean recordingActive;
    private static boolean recordingActive2;
    static TextView statusText;

    static String appVersion;
    static String elapsedCount;

    TextView countText;

    private int permissionRequestCode = 100;
    boolean storageGranted = true;
    boolean audioGranted = true;
    int permissionCount = 0;
    int storageIndex = 0;
    int audioIndex = 0;
    static boolean hasStorage;
    boolean rationaleNeeded = false;
    boolean isRecordingActive = false;
    boolean overlayGranted = true;
    boolean showAds = true;

    static boolean animating;

    private static RecordingAdapter recordingAdapter;
    ImageView recordIcon;
    ImageView iconRecord;

    /**
     * Runs only on API 23 and above, and only until isRecordingActive is true. Once both
     * permissions are held, later calls do nothing. prefs must already be set, which onCreate
     * does.
     */
    public void checkPermissions() {
        // Below Android 6.0 permissions are granted at install time
        if(Build.VERSION.SDK_INT < 23) {
            isRecordingActive = true;
        }
        if(Build.VERSION.SDK_INT >= 23 && !isRecordingActive) {

            permissionCount = 0;
            storageIndex = 0;
            audioIndex = 0;

            if (!prefs.getBoolean("syokai_permission_zumi", false)) {

                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    audioGranted = false;
                    // Missing permissions get 1-based positions in a fixed order, audio first and
                    // storage second. If both are missing, audioIndex is 1, storageIndex is 2 and
                    // permissionCount is 2. If only storage is missing, storageIndex is 1 and
                    // audioIndex stays 0.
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
                if (!storageGranted || !audioGranted) {
                    showPermissionDialog();
                }
                return;

            } else if (prefs.getBoolean("syokai_permission_zumi", false)) {

                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // After the first request, a missing permission whose rationale is no longer
                    // offered cannot be prompted for again. It is marked through rationaleNeeded
                    // so the user is sent to app settings instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        audioGranted = false;
                        audioIndex = ++permissionCount;
                    } else {
                        rationaleNeeded = true;
                    }
                } else {
                    audioGranted = true;
                }

                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storageGranted = false;
                        storageIndex = ++permissionCount;
                    } else {
                        rationaleNeeded = true;
                    }
                } else {
                    storageGranted = true;
                }
            }

            // The settings screen opens from the dismiss listener, so it opens whether the dialog
            // is closed with OK, back or an outside tap.
            if (prefs.getBoolean("syokai_permission_zumi", false) && rationaleNeeded) {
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

            if (storageGranted && audioGranted) {
                isRecordingActive = true;
                // Create the save directory if it does not exist yet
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
                showPermissionDialog();
            }
        }
    }


    @Override
    public void onRecordingStart() {
        // animating blocks repeated callbacks for 400 ms so the animations cannot overlap. The
        // record button pulses for 200 ms, then it zooms out and pause and stop zoom in for 200
        // ms. The flag clears at 400 ms, when the 400 ms status pulse also ends.
        if (!animating) {
            animating = true;
            // hasStorage is static and is read again in onResume to restore the pause and stop
            // buttons.
            hasStorage = true;
            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one, such as the main thread, before any view is touched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    statusText.setTextColor(Color.parseColor("#888888"));
                }
            }, 200);
            YoYo.with(Techniques.Pulse).duration(400).playOn(statusText);
            YoYo.with(Techniques.Pulse).duration(200).playOn(recordFab);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.ZoomOut).duration(200).playOn(recordFab);
                    pauseFab.setVisibility(View.VISIBLE);
                    stopFab.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.ZoomIn).duration(200).playOn(pauseFab);
                    YoYo.with(Techniques.ZoomIn).duration(200).playOn(stopFab);
                }
            }, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, 400);


            try {
                if (!recordingActive2) {
                    startRecordingTimer();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public void requestOverlayPermission() {
        // Below API 23 the overlay permission needs no request, and overlayGranted keeps its
        // previous value.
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
                                // Uses request code 1, which onActivityResult handles by
                                // rechecking the overlay permission and then calling
                                // checkPermissionsAndToggle.
                                startActivityForResult(intent, 1);
                            }
                        });
                alertDialog.create().show();
            } else {
                overlayGranted = true;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == getActivity().RESULT_OK) {
                // The returned Uri's path is used directly as a filesystem directory.
                String orgPath = data.getData().getPath();
                BufferedOutputStream buff = null;
                OutputStreamWriter fw = null;
                PrintWriter pw = null;
                File file2 = null;
                FileOutputStream fs2 = null;
                String filePath2 = orgPath + File.separator + "Check.txt";

                // Test-write a file to check that the chosen directory is writable
                showAds = true;
                try {
                    fs2 = new FileOutputStream(filePath2);
                    buff = new BufferedOutputStream(fs2);
                    fw = new OutputStreamWriter(buff, "UTF-8");
                    pw = new PrintWriter(fw);
                    pw.append("check");
                    pw.close();
                    buff.close();
                } catch (Exception e) {
                    showAds = false;
                    e.getStackTrace();
                }
                // save_dir and the shown path change only after a successful test write. On
                // failure the previous directory is kept and a toast is shown.
                if(showAds) {
                    try {
                        file2 = new File(filePath2);
                        file2.delete();
                    } catch (Exception e) { e.getStackTrace();}
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("save_dir", orgPath);
                    editor.apply();
                    countText.setText(orgPath);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te800), Toast.LENGTH_LONG).show();
                }
            }
        }
        // Request code 1 matches the overlay settings intent. If the user returns without granting
        // the overlay permission, nothing further happens.
        if(requestCode == 1) {
            if (android.os.Build.VERSION.SDK_INT >= 23 && android.provider.Settings.canDrawOverlays(getActivity())) {
                overlayGranted = true;
                checkPermissionsAndToggle();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getActivity().getApplicationContext();
        prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
        // Page index passed in by the ViewPager
        try {
            pagePosition = getArguments().getInt("position");
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The receiver is registered once per instance here and unregistered in onDestroy. The two
        // calls must stay paired, or the activity leaks the receiver.
        if(closeReceiver == null) {
            closeReceiver = new TimerCancelReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            getActivity().registerReceiver(closeReceiver, intentFilter);
        }

        // hasStorage mirrors the "recording_tyuu" preference, so a recording still flagged there
        // shows its controls when the fragment is recreated.
        if(prefs.getBoolean("recording_tyuu", false)) {
            hasStorage = true;
        }
        if(!prefs.getBoolean("recording_tyuu", false)) {
            hasStorage = false;
        }
        if(prefs.getBoolean("floating_button", false)) {
            // The floating button service is started and bound only when it is not already
            // running.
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

            // A position other than 0, 1 or 2, or a failed inflation, returns an empty
            // FrameLayout. The view fields of the other pages stay null on this instance.
            if (pagePosition == 0) {
                controlsRootView = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab0, null);
                initControls();
                overlayFrame.addView(controlsRootView);
            }
            if (pagePosition == 1) {
                dividerBottom = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab1, null);
                initList();
                overlayFrame.addView(dividerBottom);
            }
            if (pagePosition == 2) {
                rootView = getLayoutInflater(savedInstanceState).inflate(R.layout.pager_main_tab2, null);
                setupViews();
                overlayFrame.addView(rootView);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
        return overlayFrame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Wrapped because the receiver may already be unregistered or the activity may be
            // gone, and either case throws.
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // The flag is cleared on the activity window, so destroying any page turns
            // keep-screen-on off for the whole activity.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            SharedPreferences.Editor editor2 = prefs.edit();
            // This flag is written before the results are read. From then on, checkPermissions
            // takes its second branch, which checks shouldShowRequestPermissionRationale instead
            // of prompting as on first use.
            editor2.putBoolean("syokai_permission_zumi", true);
            editor2.apply();

            // The loop runs to permissionCount, not grantResults.length. If the request is
            // interrupted, the system can return empty arrays, and the catch then absorbs the
            // out-of-range index. Permissions missing from the result keep their previous flags.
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

            if (storageGranted && audioGranted) {

                isRecordingActive = true;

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

    @Override
    public void onResume() {

        super.onResume();
        try {
            if (prefs.getBoolean("recording_pause_tyuu", false)){
                recordingActive = true;
                // Restores the paused look 150 ms after resume. Each group of view calls is
                // wrapped separately so a missing view does not stop the rest.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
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
                        stopFab.setImageResource(R.drawable.float_button_img2_2);
                    }
                }, 150);
            }
            // When not paused, the stop button gets its normal image and recordingActive is
            // cleared right away, without a delay.
            if (!prefs.getBoolean("recording_pause_tyuu", false)){
                stopFab.setImageResource(R.drawable.float_button_img2);
                recordingActive = false;
            }
        } catch (Exception e) { e.getStackTrace();}

        try {
            if (prefs.getBoolean("recording_tyuu", false)){
                hasStorage = true;
            }
            // With no recording in progress, the stored elapsed text resets to "00:00:00" so a
            // later recording does not show a stale time.
            if (!prefs.getBoolean("recording_tyuu", false)){
                hasStorage = false;
                appVersion = "00:00:00";
            }
        } catch (Exception e) { e.getStackTrace();}

        try {
            if(hasStorage) {
                // A duration of 0 jumps straight to the recording layout without the animation
                // that onRecordingStart plays.
                YoYo.with(Techniques.ZoomOut).duration(0).playOn(recordFab);
                pauseFab.setVisibility(View.VISIBLE);
                stopFab.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(0).playOn(pauseFab);
                YoYo.with(Techniques.ZoomIn).duration(0).playOn(stopFab);
                try {
                    statusText.setTextColor(Color.parseColor("#888888"));
                    // The saved text is shown only when not paused. The paused branch above posts
                    // "recording_count" instead.
                    if(!recordingActive){
                        statusText.setText(appVersion);
                    }
                } catch (Exception e) { e.getStackTrace();}
                try {
                    if(!recordingActive2){
                        startRecordingTimer();
                    }
                } catch (Exception e) { e.getStackTrace();}

            }} catch (Exception e) { e.getStackTrace();}

        // busy limits this bind attempt to the first resume of each instance.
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
            // isStopping makes this reset and timer start run once per instance while a recording
            // is flagged.
            if (!isStopping) {
                isStopping = true;
                try {
                    statusText.setText("00:00:00");
                } catch (Exception e) { e.getStackTrace();}
                if (isFloatServiceRunning()) {
                    try {
                        if(!recordingActive2) {
                            startRecordingTimer();
                        }
                    } catch (Exception e) { e.getStackTrace();}
                }
            }
        }


        // Turn the app lock off while no pattern has been set
        try {
            if (!prefs.getBoolean("pattern_set_ok", false)) {
                recordIcon.setImageResource(R.mipmap.offswitch);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("app_lock", false);
                editor.apply();
            }
        } catch (Exception e) { e.getStackTrace();}

    }

}
