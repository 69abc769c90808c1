package jp.gartenia.android.voicerecorderpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

// This section of the RecordingFragment class handles the permission checks, the floating
// button switch, the level row colours and the stop animations. It relies on these members
// declared elsewhere in the class:
//   private boolean isFloatServiceRunning()
//   private void openAppSettings()
//   private void showPermissionDialog()
//   void bindFloatControl()
//   void bindFloatService()
//   void unbindRecorder()
//   void unbindFloatControl()
//   void unbindFloatCounter()
//   void unbindFloatService()
//   public void resetDisplay()
//   public void onRecordingStart()
//   public class RecordingAdapter extends ArrayAdapter<RecordingItem> implements StickyListHeadersAdapter
//   public static class ChannelDialog extends DialogFragment
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback,
        FloatButtonService.RecordingListener {

    View rootView;
    /**
     * Static fields are shared by every instance of this fragment, so a recreated fragment sees
     * the values left by the previous one.
     */
    static SQLiteDatabase database;

    static TextView channelSummary;
    static TextView timeText;
    static TextView statusText;

    static FloatingActionButton fabMain;
    static FloatingActionButton recordFab;
    static FloatingActionButton pauseFab;
    static FloatingActionButton stopFab;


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


    boolean rationaleNeeded = false;

    static String recordingPath;
    static String recordingName;
    static ArrayList<String> fileList;
    private static RecordingAdapter adapter;
    static Dialog progressDialog;


    private SharedPreferences prefs = null;

    /**
     * Releases every binding, the progress dialog and the timer when the fragment stops. Each step
     * has its own try so a failure in one does not skip the rest.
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
            // The recorder is unbound only while this flag shows a binding, so an unbound recorder
            // is never unbound.
            if (recordingActive2) {
                unbindRecorder();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // progressDialog is static and may never have been created. The try keeps a null here
            // from ending onStop early.
            progressDialog.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (elapsedTimer != null) {
                elapsedTimer.cancel();
                // Nulled after cancel because a cancelled Timer cannot be scheduled again, and the
                // null check below and elsewhere treats null as no timer.
                elapsedTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    static boolean buttonsEnabled = true;

    static boolean recordingActive;
    static long lastTick;

    static boolean hasStorage;


    ImageView floatSwitch;
    ImageView recordIcon;

    private boolean floatBound = false;

    static Timer elapsedTimer;

    private boolean counterBound = false;

    private boolean controlBound = false;


    boolean busy = false;

    boolean storageGranted = true;

    boolean audioGranted = true;

    /**
     * Count of permissions still missing in the current check. storageIndex and audioIndex hold
     * each one's 1-based position in that count, or 0 when it is held.
     */
    int permissionCount = 0;

    int storageIndex = 0;
    int audioIndex = 0;

    boolean isRecordingActive = false;


    /**
     * Static nested class with the default constructor, so the system can recreate it after a
     * configuration change.
     */
    @SuppressLint("ValidFragment")
    public static class RecordingDialogFragment extends DialogFragment {
        private SharedPreferences prefs;

        TextView closeButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

            final Dialog dialog = new Dialog(getActivity());
            // The title feature has to be requested before setContentView, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);


            dialog.setContentView(jp.gartenia.android.voicerecorderpro.R.layout.dialog_recording_tyuu_tyuui);

            // A transparent window background lets the layout's own shape show without the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeButton = (TextView) dialog.findViewById(jp.gartenia.android.voicerecorderpro.R.id.dialog_button2);

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The close button's only action is A().
                    A();
                }
            });
            return dialog;

        }


    }


    /**
     * Same window setup as RecordingDialogFragment, with a different layout.
     */
    @SuppressLint("ValidFragment")
    public static class DialogDismissFragment30 extends DialogFragment {
        private SharedPreferences prefs;

        TextView closeButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);

            final Dialog dialog = new Dialog(getActivity());
            // Must come before setContentView, as in RecordingDialogFragment.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);


            dialog.setContentView(jp.gartenia.android.voicerecorderpro.R.layout.dialog_30);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeButton = (TextView) dialog.findViewById(jp.gartenia.android.voicerecorderpro.R.id.dialog_button2);

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    A();
                }
            });
            return dialog;

        }
    }

    boolean overlayGranted = true;

    /**
     * Toggles the floating button once audio and storage permission are known to be held. From M
     * on, the checks only run while isRecordingActive is false. After a grant sets it, later calls
     * go straight to the toggle for the life of this fragment.
     */
    public void checkPermissionsAndToggle() {
        // When overlayGranted is false the whole method does nothing.
        if (overlayGranted) {
        // Below M, permissions are granted at install time, so the toggle is allowed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isRecordingActive = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isRecordingActive) {
                // Reset on every check so the positions below count only the permissions missing
                // right now.
                permissionCount = 0;
                storageIndex = 0;
                audioIndex = 0;

                if (!prefs.getBoolean("syokai_permission_zumi", false)) {
                    // Permissions have not been requested yet

                    if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                        audioGranted = false;
                        permissionCount++;
                        // Audio is checked first, so when both are missing audio is position 1 and
                        // storage position 2, and permissionCount ends at 2. When only storage is
                        // missing, storageIndex is 1.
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
                    }
                    // This branch always returns. The first call never reaches the toggle below,
                    // even when both permissions are already held.
                    return;


                } else {

                    if (prefs.getBoolean("syokai_permission_zumi", false)) {

                        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            // After a first request, a denied permission with no rationale to show
                            // means the system will not ask again. Only the settings screen can
                            // grant it then.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.RECORD_AUDIO)) {

                                audioGranted = false;
                                permissionCount++;
                                audioIndex = permissionCount;
                            } else {
                                // Here the granted flags are left as they were, and this flag
                                // alone sends the user to the settings dialog below.
                                rationaleNeeded = true;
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
                                rationaleNeeded = true;
                            }

                        } else {

                            storageGranted = true;

                        }
                    }

                    // The settings prompt is checked before the grant flags, so one permission
                    // that will not be asked again blocks the toggle even if the other can still
                    // be requested.
                    if (prefs.getBoolean("syokai_permission_zumi", false) && rationaleNeeded) {
                        // A permission was denied permanently: point the user to the app settings
                        new android.app.AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.te204))
                                .setPositiveButton("OK", null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        // Runs on any dismissal, whether by OK, back or a touch
                                        // outside, so the settings screen opens however the dialog
                                        // closes.
                                        openAppSettings();

                                    }
                                })
                                .create().show();

                        return;
                    } else {
                        if (storageGranted && audioGranted) {
                            isRecordingActive = true;

                            try {
                                // A missing save_dir preference falls back to the relative path
                                // "test". A failed mkdirs only skips the print, and the toggle
                                // still goes ahead.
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

        }
        if (isRecordingActive) {

            // The floating button can only be switched while no recording is flagged. Otherwise a
            // dialog is shown and nothing changes.
            if (prefs.getBoolean("recording_tyuu", false) == false) {

                if (prefs.getBoolean("floating_button", false) == false) {

                    //off

                    floatSwitch.setImageResource(jp.gartenia.android.voicerecorderpro.R.mipmap.onswitch);

                    // apply() updates the in-memory value at once and writes to disk later, so
                    // reads right after this already see the new state.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("floating_button", true);

                    editor.apply();

                    try {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), FloatButtonService.class));

                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        // Binds only when not bound, so repeated switching on does not stack
                        // bindings.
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


                    // Unbinds before stopping. A service that is both started and bound keeps
                    // running until every client has unbound, so reversing the order could leave
                    // it alive.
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
                // Shown instead of toggling while recording_tyuu is set. The method returns
                // without changing the switch or the service.
                new RecordingDialogFragment().K(getActivity().getSupportFragmentManager(), "dialog");
                return;
            }

        }
    }
    }


    static boolean animating;


    /**
     * Draws the level as ten rows: values of zero or less leave all rows grey, 1 to 19 light row
     * 1, and each further step of 10 lights one more row. For example, 45 lights rows 1 to 4 and
     * leaves 5 to 10 grey, and 100 or more lights all ten. The bands do not overlap, so exactly
     * one runs for any int. Each band sets all ten rows, so a lower level clears rows lit by an
     * earlier higher one.
     */
    @Override
    public void onLevelChanged(int level) {
        try {
            // Nothing is drawn unless hasStorage is set. onRecordingStopped clears it.
            if (hasStorage) {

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
     * Guards unbindRecorder in onStop and onRecordingStopped, so unbinding only happens while this
     * flag is set.
     */
    private static boolean recordingActive2;

    @Override
    public void onRecordingStopped() {

        // Ignores further stop calls while the 400 ms stop sequence is still running, so the
        // buttons are not zoomed in and out twice.
        if (!animating) {
            animating = true;
            recordingActive = false;

            // Once this is false, onLevelChanged stops repainting, so the rows keep whatever
            // resetDisplay leaves them.
            hasStorage = false;

            resetDisplay();

            SharedPreferences.Editor editor = prefs.edit();
            // Clearing this lets checkPermissionsAndToggle change the floating button again
            // instead of showing the dialog.
            editor.putBoolean("recording_tyuu", false);
            editor.apply();

            try {
                if (recordingActive2) {
                    unbindRecorder();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // The float service is only bound again if it is still running, and only when no
            // binding is held, so it is never bound twice.
            if (isFloatServiceRunning()) {
                try {
                    if (!floatBound) {
                        bindFloatService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // The no-argument Handler binds to the calling thread's Looper, so this method must
            // run on the main thread for the delayed view changes to be safe.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusText.setTextColor(Color.parseColor("#c2c2c2"));
                }
            }, 200);


            YoYo.with(Techniques.Pulse)
                    .duration(400)
                    .playOn(statusText);

            // At 60 ms the record button zooms in as pause and stop zoom out, all over 340 ms, so
            // the swap ends at 400 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.ZoomIn)
                            .duration(340)
                            .playOn(recordFab);
                    YoYo.with(Techniques.ZoomOut)
                            .duration(340)
                            .playOn(pauseFab);
                    YoYo.with(Techniques.ZoomOut)
                            .duration(340)
                            .playOn(stopFab);

                }
            }, 60);

            // Clears the guard at 400 ms, the same time the status pulse ends, so a second stop
            // can only start a new sequence once this one has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    animating = false;
                }
            }, 400);
        }

    }

}
