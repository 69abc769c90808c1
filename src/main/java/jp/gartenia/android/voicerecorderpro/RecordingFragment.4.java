package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.math.BigDecimal;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RecordingFragment extends Fragment
        implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {

    // State and UI references
    private static boolean recordingActive2;
    private RecordingService2 recordingService;
    private boolean floatBound = false;
    View controlsRootView;
    View listRootView;
    DatabaseHelper databaseHelper;
    String currentFileName = null;
    BigDecimal freeBigDecimal;
    BigDecimal freeSpaceDecimal;
    ImageView recordIcon;
    /**
     * Tracks whether fabMain is currently shown. The list touch listener hides and shows it.
     */
    static boolean buttonsEnabled = true;
    /**
     * True while recording is paused. stopFab sets it on pause and clears it on resume, and
     * pauseFab clears it when recording stops.
     */
    static boolean recordingActive;
    static FloatingActionButton recordFab;
    static FloatingActionButton pauseFab;
    static FloatingActionButton stopFab;
    static FloatingActionButton fabMain;
    static LinearLayout emptyView;
    static LinearLayout bgRow1;
    static LinearLayout bgRow2;
    static LinearLayout bgRow3;
    static LinearLayout bgRow4;
    static LinearLayout bgRow5;
    static LinearLayout bgRow6;
    static LinearLayout bgRow7;
    static LinearLayout bgRow8;
    static LinearLayout bgRow9;
    static LinearLayout bgRow10;
    static TextView statusText;
    static TextView labelOne;
    static TextView titleText;
    static TextView channelSummary;
    static TextView hintText;
    static double channelFactor;
    static double bitrateFactor;
    private SharedPreferences prefs = null;
    /**
     * Despite their names, elapsedSeconds holds the total data-partition size in GB, peakLevel its
     * rounded value, freeSpace the free size and averageLevel its rounded value.
     */
    double elapsedSeconds = 0.0;
    double freeSpace = 0.0;
    double peakLevel = 0.0;
    double averageLevel = 0.0;
    boolean isRecordingActive = false;
    StickyListHeadersListView listView = null;
    /**
     * Shared guard that blocks taps on recordFab and pauseFab until the 400 ms transition
     * finishes.
     */
    static boolean animating;
    private boolean counterBound = false;

    public void initControls() {
        recordFab = controlsRootView.findViewById(R.id.floatingActionButton);
        pauseFab = controlsRootView.findViewById(R.id.floatingActionButton20);
        stopFab = controlsRootView.findViewById(R.id.floatingActionButton30);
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
        // The stored sample_rate selects the label and the size factor. It defaults to 3, whose
        // factor is 1.0, and 1..5 map to 2.0, 1.45, 1.0, 0.725 and 0.5. Any other value leaves
        // titleText and the static bitrateFactor as they were.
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
        // Mono gives channelFactor 1.0 and stereo gives 2.0. Both factors are assigned before
        // updateSizeLabel() is called.
        if (!prefs.getBoolean("record_stereo", false)) channelSummary.setText(getString(R.string.te111));
        if (!prefs.getBoolean("record_stereo", false)) channelFactor = 1.0;
        if (prefs.getBoolean("record_stereo", false)) channelSummary.setText(getString(R.string.te110));
        if (prefs.getBoolean("record_stereo", false)) channelFactor = 2.0;
        updateSizeLabel();
        try {
            // Exactly one branch applies: up to API 17 the Int helpers are used, and from 18 on
            // the other helpers are used.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk <= 17) elapsedSeconds = getTotalSpaceGbInt(Environment.getDataDirectory());
            if (sdk >= 18) elapsedSeconds = getTotalSpaceGb(Environment.getDataDirectory());
            freeBigDecimal = new BigDecimal(String.valueOf(elapsedSeconds));
            // Mode 4 is BigDecimal.ROUND_HALF_UP, so a value of 12.345 becomes 12.35. The
            // BigDecimal is built from String.valueOf rather than from the double itself, so it
            // rounds the printed decimal instead of the exact binary expansion.
            peakLevel = freeBigDecimal.setScale(2, 4).doubleValue();
            if (sdk <= 17) freeSpace = getFreeSpaceGbInt(Environment.getDataDirectory());
            if (sdk >= 18) freeSpace = getFreeSpaceGb(Environment.getDataDirectory());
            freeSpaceDecimal = new BigDecimal(String.valueOf(freeSpace));
            averageLevel = freeSpaceDecimal.setScale(2, 4).doubleValue();
            // Shows free before total, for example "12.35GB / 64.0GB". Any exception above leaves
            // the label unchanged.
            storageText.setText(String.valueOf(averageLevel) + "GB / " + String.valueOf(peakLevel) + "GB");
        } catch (Exception ignored) { ignored.getStackTrace(); }
        recordFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPermissions();
                // checkPermissions() always runs first. The tap is ignored unless
                // isRecordingActive is true and no transition is running.
                if (!isRecordingActive || animating) return;
                animating = true;
                hasStorage = true;
                SharedPreferences.Editor ed = prefs.edit();
                // fabMain's click handler reads recording_tyuu to pick which dialog to show.
                ed.putBoolean("recording_tyuu", true);
                ed.apply();
                new Handler().postDelayed(new Runnable() { public void run() { statusText.setTextColor(Color.parseColor("#888888")); } }, 200L);
                YoYo.with(Techniques.Pulse).duration(400L).playOn(statusText);
                YoYo.with(Techniques.Pulse).duration(200L).playOn(recordFab);
                // Swaps record for pause/stop at 200 ms, after the 200 ms pulse on recordFab has
                // played. animating is cleared at 400 ms, once the 200 ms zoom has finished.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        YoYo.with(Techniques.ZoomOut).duration(200L).playOn(recordFab);
                        pauseFab.setVisibility(View.VISIBLE);
                        stopFab.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.ZoomIn).duration(200L).playOn(pauseFab);
                        YoYo.with(Techniques.ZoomIn).duration(200L).playOn(stopFab);
                    }
                }, 200L);
                new Handler().postDelayed(new Runnable() { public void run() { animating = false; } }, 400L);
                Intent svc = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                svc.putExtra("pause", false);
                svc.putExtra("resume", false);
                svc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startService(svc);
                // Binds only when not already bound, so repeated taps do not bind twice.
                try { if (!recordingActive2) bindRecorder(); } catch (Exception e) { e.getStackTrace(); }
                if (isFloatServiceRunning()) {
                    try { if (!counterBound) bindFloatCounter(); } catch (Exception e) { e.getStackTrace(); }
                }
            }
        });
        // Although named pause, this button ends the recording: it clears both flags, unbinds, and
        // stops RecordingService2.
        pauseFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (animating) return;
                animating = true;
                // Cleared so that the next stopFab tap takes the pause branch.
                recordingActive = false;
                hasStorage = false;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("recording_tyuu", false);
                ed.apply();
                // Unbinding happens before stopService.
                try { if (recordingActive2) unbindRecorder(); } catch (Exception e) { e.getStackTrace(); }
                if (isFloatServiceRunning()) {
                    try { if (!floatBound) bindFloatService(); } catch (Exception e) { e.getStackTrace(); }
                }
                Intent svc = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                svc.putExtra("pause", false);
                svc.putExtra("resume", false);
                getActivity().stopService(svc);
                new Handler().postDelayed(new Runnable() { public void run() { statusText.setTextColor(Color.parseColor("#c2c2c2")); } }, 200L);
                YoYo.with(Techniques.Pulse).duration(400L).playOn(statusText);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        YoYo.with(Techniques.ZoomIn).duration(340L).playOn(recordFab);
                        YoYo.with(Techniques.ZoomOut).duration(340L).playOn(pauseFab);
                        YoYo.with(Techniques.ZoomOut).duration(340L).playOn(stopFab);
                    }
                }, 60L);
                new Handler().postDelayed(new Runnable() { public void run() { animating = false; } }, 400L);
            }
        });
        stopFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button toggles pause and resume. recordingActive false means the recording
                // is running, so this tap pauses it.
                if (!recordingActive) {
                    recordingActive = true;
                    try {
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("recording_pause_tyuu", true);
                        ed.apply();
                    } catch (Exception e) { e.getStackTrace(); }
                    try {
                        // The notification service and the recorder each receive the pause extra.
                        // A failure to reach NotifiService does not stop the recorder from
                        // pausing.
                        Intent ni = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                        ni.putExtra("pause", true);
                        ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(ni);
                    } catch (Exception e) { e.getStackTrace(); }
                    Intent ps = new Intent(getActivity().getApplicationContext(), RecordingService2.class);
                    ps.putExtra("pause", true);
                    ps.putExtra("resume", false);
                    getActivity().startService(ps);
                    // After 150 ms, all ten volume blocks are greyed and the icon switches to the
                    // resume image. On resume only the icon is swapped back, without waiting.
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
                            stopFab.setImageResource(R.drawable.float_button_img2_2);
                        }
                    }, 150L);
                } else {
                    recordingActive = false;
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
                    stopFab.setImageResource(R.drawable.float_button_img2);
                }
            }
        });
    }

    public void initList() {
        fabMain = listRootView.findViewById(R.id.floatingActionButton2);
        // A zero-length ZoomOut posted 1 ms later hides fabMain at start. Posting it lets the view
        // be attached before YoYo animates it.
        new Handler().postDelayed(new Runnable() {
            public void run() { YoYo.with(Techniques.ZoomOut).duration(0L).playOn(fabMain); }
        }, 1L);
        listView = listRootView.findViewById(R.id.listView);
        emptyView = listRootView.findViewById(R.id.empty_layout);
        loadingSpinner = listRootView.findViewById(R.id.progressBar1);
        loadingText = listRootView.findViewById(R.id.progress_checking_text);
        new LoadRecordingsTask(this).execute("Test");
        // Hides the button while scrolling down and shows it again while scrolling up
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // isTouchDragging is reset on DOWN and UP, so the first MOVE of each gesture
                    // only records its Y and never compares it with a stale value from an earlier
                    // touch.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTouchDragging = false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        isTouchDragging = false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE && isTouchDragging) {
                        // A smaller Y than last time means the finger moved up and the list
                        // scrolls down, so the button is hidden. It is shown again only if it is
                        // currently hidden.
                        if (lastTouchY > event.getY()) {
                            if (buttonsEnabled) {
                                if (!isScrollAnimating) {
                                    isScrollAnimating = true;
                                    YoYo.with(Techniques.ZoomOut).duration(200L).playOn(fabMain);
                                    buttonsEnabled = false;
                                }
                                // isScrollAnimating is released 200 ms after each qualifying MOVE,
                                // matching the 200 ms zoom.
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
                        lastTouchY = event.getY();
                        isTouchDragging = true;
                    }
                } catch (Exception e) { e.getStackTrace(); }
                // Returns false so the list still receives the event and scrolls normally.
                return false;
            }
        });
        fabMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Which dialog opens depends on recording_tyuu, which recordFab sets and pauseFab
                // clears.
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    new RecordingFragment.DeleteAllDialog().K(getActivity().r(), "dialog");
                } else {
                    new RecordingFragment.RecordingHelpDialog().K(getActivity().r(), "dialog");
                }
            }
        });
    }

    private float lastTouchY;
    ProgressBarCircularIndeterminate loadingSpinner;
    TextView loadingText;
    boolean isTouchDragging = false;
    boolean isScrollAnimating = false;
    static String storedName;
    static TextView storageLabel;
    static BigDecimal sizeDecimal;
    static boolean hasStorage;
    static String currentPath;
    static String appVersion2;
    TextView storageText;
    static double freeSpaceValue;

    @SuppressLint("ValidFragment")
    public static class RecordingHelpDialog extends DialogFragment {
        private SharedPreferences preferences;
        TextView closeButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // MODE_MULTI_PROCESS makes the "voice" file be reread, so values written by the
            // services in other processes are seen.
            preferences = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView,
            // or the window throws.
            dialog.getWindow().requestFeature(1);
            dialog.getWindow().setFlags(1024, 256);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui22);
            // Colour 0 is fully transparent, so only the layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            closeButton = dialog.findViewById(R.id.dialog_button2);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { RecordingHelpDialog.this.A(); }
            });
            return dialog;
        }
    }
}
