package jp.gartenia.android.voicerecorderpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import java.util.Timer;

// Shared display and timer state, a playback dialog, and a receiver that cancels the timers.
public class RecordingFragment extends Fragment implements RecordingService2.RecordingCallback, FloatButtonService.RecordingListener {

    static LinearLayout bgRow1;

    private boolean counterBound = false;

    MaterialRippleLayout rippleLayout;

    ImageView iconRecord;

    static double bitrateFactor;
    static double bytesPerMinute;
    static TextView channelSummary;
    static Dialog progressDialog;
    static Timer elapsedTimer;
    static String filePath;
    static TextView rateLabel;
    static TextView titleText;


    @SuppressLint("ValidFragment")
    public static class PlaybackDialog extends DialogFragment {
        RelativeLayout playerLayout;
        SeekBar seekBar;
        LinearLayout bottomLayout;
        private MediaPlayer mediaPlayer;
        AudioManager audioManager;
        boolean isPlaying2 = false;
        boolean isEnabled = true;

        private SharedPreferences prefs;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = C();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Full screen width, anchored to the bottom edge.
            params.width = metrics.widthPixels;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
            // Posted rather than run directly, so the slide-in starts on a later main-looper pass,
            // after the window attributes are applied.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.SlideInUp)
                            .duration(300)
                            .playOn(bottomLayout);
                }
            }, 1);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Restores the saved music volume only if the pref is on and isEnabled was cleared.
            // Resetting isEnabled makes the restore happen once, and 10 is used when no level was
            // saved.
            if(!isEnabled && prefs.getBoolean("volume_auto_change",false)){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,prefs.getInt("volume_changemae_int",10),0);
                isEnabled = true;
            }
            try {
                // Teardown runs only while playback is flagged. The timer is static and shared, so
                // cancelling it here also stops it for TimerCancelReceiver and any other user.
                if (isPlaying2) {
                    isPlaying2 = false;
                    if (elapsedTimer != null) {
                        elapsedTimer.cancel();
                        elapsedTimer = null;
                    }
                    // Stop, reset and release run in that order. The player is nulled after
                    // release so a second cancel skips it.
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

            // Runs even if playback teardown threw. The try also covers getActivity() returning
            // null once the fragment is detached.
            try{
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public class TimerCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // progressDialog is static and may be null or already dismissed. Each step has its own
            // try so the timer is still cancelled.
            try{
                progressDialog.cancel();
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (elapsedTimer != null){
                    elapsedTimer.cancel();
                    elapsedTimer = null;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
