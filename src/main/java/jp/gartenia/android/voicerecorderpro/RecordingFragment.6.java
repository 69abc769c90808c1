package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.LayoutRipple;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Shares its state through static fields so the static nested dialogs, which hold no reference to
 * a fragment instance, can read and write the labels and size factors directly. The fragment must
 * have assigned these views before any dialog or callback runs, or those writes throw on null.
 */
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {
    boolean busy = false;
    static boolean hasStorage;
    static String filePath;
    private static boolean recordingActive2;
    static String selectedGroup;
    static boolean recordingActive;
    static String appVersion;
    static String savedText;
    static String channelText;
	static FloatingActionButton pauseFab;
    static FloatingActionButton stopFab;
    static FloatingActionButton recordFab;
	static LinearLayout bgRow1;
    static TextView rateLabel;
	static boolean buttonsEnabled = true;
	/**
	 * Multiplier set by the sample-rate dialog: options 1 to 5 give 2.0, 1.45, 1.0, 0.725 and 0.5.
	 * Option 3, the default, is 1.0.
	 */
	static double bitrateFactor;
    /**
     * Multiplier set by the channel dialog: stereo is 2.0, mono is 1.0. With option 3 in stereo
     * the combined factor is 1.0 × 2.0 = 2.0. Option 1 in stereo gives 4.0 and option 5 in mono
     * gives 0.5, so the extremes differ eightfold.
     */
    static double channelFactor;
    static double bytesPerMinute;
	/**
	 * Guards onRecordingStop against overlapping runs. It is set for 400 ms while the stop
	 * animations play.
	 */
	static boolean animating;
	static TextView statusText;
	static TextView channelLabel;
	static TextView channelSummary;
    static TextView rateSummary;

    /**
     * Lets the user pick one of five sample-rate options. The choice is stored as "sample_rate" (1
     * to 5) in the "voice" preferences.
     */
    @SuppressLint("ValidFragment")
    public static class SampleRateDialog extends DialogFragment {
        private SharedPreferences prefs;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Any other reader of the "voice" file must use the same file name and keys for this
            // choice to take effect there.
            prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
            final Dialog dialog = new Dialog(getActivity());
            // A window feature can only be requested before content is set, so this must stay
            // ahead of setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_sample_rate);
            // Removes the default dialog frame so only the layout's own background shows.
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
            // The key defaults to 3, so option 3 is marked until the user chooses. If the stored
            // value falls outside 1 to 5, no radio is marked on.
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
                    // apply() writes to disk asynchronously. The in-memory factor below is set at
                    // once, so the size label does not wait on the write.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sample_rate", 1);
                    edit.apply();
                    // The label and summary get the same text, so both views agree after a choice.
                    rateLabel.setText(getString(R.string.te104));
                    rateSummary.setText(getString(R.string.te104));
                    bitrateFactor = 2.0;
                    updateSizeLabel();
                    // The dismiss is delayed 200 ms so the switched radio icon is visible briefly
                    // before the dialog closes.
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
                    rateSummary.setText(getString(R.string.te105));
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
                    rateSummary.setText(getString(R.string.te106));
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
                    rateSummary.setText(getString(R.string.te107));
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
                    rateSummary.setText(getString(R.string.te108));
                    bitrateFactor = 0.5;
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

        ImageView rateIcon1,rateIcon2,rateIcon3,rateIcon4,rateIcon5;
        MaterialRippleLayout rateOption1,rateOption2,rateOption3,rateOption4,rateOption5;
        LayoutRipple closeButton;
    }
	
	/**
	 * Same pattern as the sample-rate dialog, storing "record_stereo" as a boolean that defaults
	 * to true (stereo).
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
				                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                dialog.setContentView(R.layout.dialog_channel);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                closeButton = (LayoutRipple) dialog.findViewById(R.id.button1);
                stereoOption = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
                monoOption = (MaterialRippleLayout) dialog.findViewById(R.id.ripple2);
                stereoIcon = (ImageView) dialog.findViewById(R.id.radio_img1);
                monoIcon = (ImageView) dialog.findViewById(R.id.radio_img2);
                closeButton.setRippleSpeed(120);
                // The two checks read the same key with the same default, so exactly one radio is
                // marked.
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
                        // This must stay consistent with the sample-rate factor's scale, since
                        // both feed the same size estimate.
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
	 * Keeps the latest message in appVersion even when it is not displayed. The text view is
	 * updated only while hasStorage is true.
	 */
	@Override
    public void setStatusText(String message) {
        appVersion = message;
		// A failure while setting the text is caught here, so it never propagates back to the
		// caller.
		try{
          if (hasStorage) {
          statusText.setText(message);
          }}
		catch(Exception e){
		e.getStackTrace();
		}
    }

    /**
     * Resets the recording UI once recording stops. A second call within 400 ms is ignored.
     */
    @Override
    public void onRecordingStop() {
		if (!animating) {
			animating = true;
			recordingActive = false;
			// Clearing hasStorage first means later setStatusText calls only store their message
			// and no longer touch statusText.
			hasStorage = false;
			try{
			// Unbinding happens only when recordingActive2 is set. A failure here is caught so the
			// UI reset below still runs.
			if (recordingActive2) {
            unbindRecorder();
            }
			}
			catch(Exception e){
			e.getStackTrace();
			}
			
            // The no-argument Handler posts to the calling thread's looper, so this callback must
            // arrive on a thread that has one, normally the main thread. The grey color lands 200
            // ms into the 400 ms pulse.
            new Handler().postDelayed(new Runnable() {
                    public void run() {
						statusText.setTextColor(Color.parseColor("#c2c2c2"));
                    }
                }, 200);
            YoYo.with(Techniques.Pulse).duration(400).playOn(statusText);
			
			// Starting at 60 ms, the 340 ms zooms end at 60 + 340 = 400 ms. That matches the pulse
			// length and the guard reset below.
			new Handler().postDelayed(new Runnable() {
                    public void run() {
					// The record button zooms in while pause and stop zoom out, swapping the
					// controls back to their idle state.
					YoYo.with(Techniques.ZoomIn).duration(340).playOn(recordFab);
					YoYo.with(Techniques.ZoomOut).duration(340).playOn(pauseFab);
                    YoYo.with(Techniques.ZoomOut).duration(340).playOn(stopFab);
                    }
                }, 60);
			
			// Releasing the guard earlier than 400 ms would let a second stop restart animations
			// still in progress.
			new Handler().postDelayed(new Runnable() {
                    public void run() {
					animating = false;
					}
                }, 400);
				}
    }

	/**
	 * A single-button dialog whose button only closes it.
	 */
	@SuppressLint("ValidFragment")
	public static class DialogDismissFragment30 extends DialogFragment {

            private SharedPreferences prefs;
            TextView closeButton;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                prefs = getActivity().getSharedPreferences("voice", Context.MODE_MULTI_PROCESS);
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                dialog.setContentView(R.layout.dialog_30);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                return dialog;
            }
        }
}
