package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.nononsenseapps.filepicker.FilePickerActivity;
import java.util.Timer;

/**
 * Settings screen for the recorder. Every row mirrors a value in prefs: the icon or label is
 * painted from prefs in setupViews, and each tap writes the new value back. The label views are
 * static, so they can be reached without an instance of this fragment.
 */
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback,FloatButtonService.RecordingListener{
    View rootView;
    MaterialRippleLayout rippleRecord;
    ImageView iconRecord;//ノーティ
    MaterialRippleLayout gaibuPlayerRipple;
    ImageView gaibuPlayerSwitch;
    MaterialRippleLayout rippleOpen;//音量
    ImageView iconStop;
    MaterialRippleLayout rippleDelete;
    MaterialRippleLayout rateRipple;
    MaterialRippleLayout rippleRename;//録音サンプリングレート設定
    static TextView rateLabel;
    MaterialRippleLayout rippleSettings;//録音モノラルステレオ設定
    static TextView channelLabel;
    MaterialRippleLayout recordRipple;
    ImageView floatSwitch;
    MaterialRippleLayout appLockRipple;
    static TextView countText;
    ImageView recordIcon;
    MaterialRippleLayout rippleLayout;
    MaterialRippleLayout aboutRipple;
    MaterialRippleLayout recordSourceRipple;
    MaterialRippleLayout feedbackRipple;
    static  TextView recordSourceText;
    private FloatButtonService floatService;
    private RecordingService2 recordingService;
    String currentFileName = null;
    private SharedPreferences prefs = null;
    static String pendingName;
    static String appVersion2;
    boolean busy = false;
    boolean isRecordingActive = false;
    static LinearLayout bgRow1;
    static TextView titleText;
    static String currentPath;

    // Closes the progress dialog and stops the running timer.
    public class TimerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cancel has its own try, so a failure closing the dialog still lets the timer be
            // stopped.
            try {
                progressDialog.cancel();
            } catch (Exception e) {e.getStackTrace();}
            try {
                if (elapsedTimer != null) {
                    elapsedTimer.cancel();
                    // Clearing the field makes a repeated broadcast find null and do nothing.
                    elapsedTimer = null;
                }
            } catch (Exception e) {e.getStackTrace();}
        }
    }
    /**
     * Requires rootView and prefs to be assigned before the call. Every lookup and pref read below
     * dereferences them, so an earlier call throws NullPointerException.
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

        // Each flag is read twice with the same default, so exactly one image is set. A flag that
        // was never written shows the switch in its default state.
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
        // The saved directory is shown as stored, or "test" if none was ever saved.
        countText.setText(prefs.getString("save_dir", "test"));
        // sample_rate 1..5 maps to te104..te108. The default 3 shows te106. Any other value leaves
        // whatever text the layout already had.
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


        // record_stereo defaults to true, so a fresh install shows te110.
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
        // record_source 1..6 maps to te32, te31, te33, te36, te37, te38, in that order. The
        // strings are not in numeric order (1 is te32, 2 is te31). The default 1 shows te32, and
        // values outside 1..6 leave the label unchanged.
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
                // isRecordingActive is true: MicCheckFragment when recording_tyuu is false,
                // RecordingDialogFragment while it is true.
                checkPermissions();
                if (isRecordingActive) {
                    if (!prefs.getBoolean("recording_tyuu", false)) {
                        final DialogFragment dialog = new MicCheckFragment();
                        dialog.K(getActivity().r(), "dialog");
                    } else {
                        final DialogFragment dialog = new RecordingDialogFragment();
                        dialog.K(getActivity().r(), "dialog");
                    }
                }

            }
        });


        aboutRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final DialogFragment dialog = new AboutDialog();
                dialog.K(getActivity().r(), "dialog");

            }
        });


        rippleRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded by recording_tyuu: while it is true the setting is not changed and
                // RecordingDialogFragment is used instead. The save directory, sample rate and
                // channel rows follow the same rule.
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    if (!prefs.getBoolean("statusbar_control", false)) {
                        iconRecord.setImageResource(R.mipmap.onswitch);
                        // The flag and icon are updated first, then NotifiService is started.
                        SharedPreferences.Editor editord = prefs.edit();
                        editord.putBoolean("statusbar_control", true);editord.apply();
                        Intent intent111 = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                        intent111.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(intent111);
                        // With the floating button enabled, FloatButtonService is also started
                        // with notifi_delete set to true.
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
                        // If stopping the service throws, the flag and icon stay off anyway.
                        try {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        } catch (Exception e) {e.getStackTrace();}
                    }
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.K(getActivity().r(), "dialog");
                }
            }
        });
        gaibuPlayerRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle pattern: flip the icon, persist the new value, and run the follow-up
                // dialog only when switching on. Turning off needs no confirmation.
                if (!prefs.getBoolean("gaibu_player", false)) {
                    gaibuPlayerSwitch.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("gaibu_player", true);editord.apply();
                    final DialogFragment dialog = new DialogDismissFragment30();
                    dialog.K(getActivity().r(), "dialog");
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

                if (!prefs.getBoolean("volume_auto_change", false)) {
                    iconStop.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("volume_auto_change", true);editord.apply();
                    final DialogFragment dialog = new VolumeAutoDialog();
                    dialog.K(getActivity().r(), "dialog");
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
                    // The picker is launched 150 ms after the tap through a Handler on the calling
                    // thread's looper. Its result returns to this fragment with request code 0.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            Intent i = new Intent(getContext(), FilePickerActivity.class);
                            i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                            i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                            // 1: pick a directory
                            i.putExtra("nononsense.intent.MODE", 1);
                            // Browsing starts at the root of external storage.
                            i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                            startActivityForResult(i, 0);
                        }
                    },150L);
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.K(getActivity().r(), "dialog");
                }
            }
        });
        rippleRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!prefs.getBoolean("recording_tyuu", false)) {
                    final DialogFragment dialog = new SampleRateDialog();
                    dialog.K(getActivity().r(), "dialog");
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.K(getActivity().r(), "dialog");
                }
            }
        });
        rippleSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prefs.getBoolean("recording_tyuu", false)) {
                    final DialogFragment dialog = new ChannelDialog();
                    dialog.K(getActivity().r(), "dialog");
                } else {
                    final DialogFragment dialog = new RecordingDialogFragment();
                    dialog.K(getActivity().r(), "dialog");
                }
            }
        });
        recordRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay permission request comes before the toggle on every tap, including
                // when switching off.
                requestOverlayPermission();
                checkPermissionsAndToggle();
            }
        });
        appLockRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!prefs.getBoolean("app_lock", false)) {
                    recordIcon.setImageResource(R.mipmap.onswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("app_lock", true);editord.apply();
                    // If no pattern has been saved yet (pattern_set_ok false), LockSettingActivity
                    // is launched in addition to AppLockDialog. Turning the lock on never waits
                    // for a pattern to exist.
                    if (!prefs.getBoolean("pattern_set_ok", false)) {
                        Intent launch = new Intent(getContext().getApplicationContext(), LockSettingActivity.class);
                        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(launch);
                    }
                    final DialogFragment dialog = new AppLockDialog();
                    dialog.K(getActivity().r(), "dialog");
                } else {
                    recordIcon.setImageResource(R.mipmap.offswitch);
                    SharedPreferences.Editor editord = prefs.edit();
                    editord.putBoolean("app_lock", false);editord.apply();
                }
            }
        });
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // The shared text is the app name, a newline, then the store link.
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
                    // Builds the feedback body in currentFileName. The version line is added only
                    // when getAppVersionName returns non-null. For example, with API 33 and
                    // version "1.0" the body ends "...\nAPI: 33\nApp Version: 1.0\n"; with null it
                    // ends "...\nAPI: 33\n".
                    appVersion2 = getAppVersionName(getActivity().getApplicationContext());
                    if (appVersion2 != null) {
                        currentFileName = getString(R.string.te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT +"\nApp Version: "+ appVersion2 +"\n";
                    }
                    if (appVersion2 == null) {
                        currentFileName = getString(R.string.te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT +"\n" ;
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // Two leading newlines put the device details below blank lines at the top of
                    // the message.
                    intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + currentFileName);
                    // message/rfc822 limits the chooser to apps that accept e-mail messages.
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
     */
    @SuppressLint("ValidFragment")
    public static class DialogDismissFragment30 extends DialogFragment {
        private SharedPreferences prefs;
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            // requestFeature must come before setContentView, or the window throws
            // AndroidRuntimeException.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_30);
            // A transparent window background lets the layout's own shape show without the default
            // dialog frame.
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

    /**
     * Same structure as DialogDismissFragment30, built on dialog_recording_tyuu_tyuui22.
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
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_recording_tyuu_tyuui22);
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

    /**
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

}
