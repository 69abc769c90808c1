/*
 * Shows a pattern lock, optionally alongside fingerprint unlocking, and finishes the activity once
 * the user draws the pattern stored under "pattern" or passes fingerprint authentication.
 * setupLockView binds the views, applies the "voice" preferences for tactile feedback, stealth
 * mode and fingerprint, and installs the pattern listener. It runs from onCreate and again from
 * onConfigurationChanged with the layout for the current orientation. Back records
 * "lock_back_press" before finishing, and onDestroy stops fingerprint listening if it was enabled.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amnix.materiallockview.MaterialLockView;
import com.multidots.fingerprintauth.AuthErrorCodes;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

import java.util.List;

public class LockActivity extends Activity implements FingerPrintAuthCallback {

    private SharedPreferences prefs = null;
    private String pattern = "";

    private MaterialLockView patternView;

    private FingerPrintAuthHelper fingerprintHelper;

    RelativeLayout lockLayout;
    ImageView fingerImage;
    private Handler handler;

    /**
     * Shows the success image and marks the pattern view correct before finishing. Fingerprint
     * listening is stopped later, in onDestroy.
     */
    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        fingerImage.setImageResource(R.mipmap.finger2);
        patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
        LockActivity.this.finish();
    }

    /**
     * Kept in one field so that each unrecognised scan posts the same task, which restores the
     * idle fingerprint image.
     */
    private final Runnable resetFingerRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                fingerImage.setImageResource(R.mipmap.finger1);

            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    };

    @Override
    public void onAuthFailed(int errorCode, String errString) {
        // Only CANNOT_RECOGNIZE_ERROR shows the failure image, and it resets to the idle image after one
        // second.
        if (errorCode == AuthErrorCodes.CANNOT_RECOGNIZE_ERROR) {
            fingerImage.setImageResource(R.mipmap.finger3);
            try {
                // Each failure creates a new Handler and earlier pending resets are not removed.
                // After rapid failures, the first reset fires one second after the first failure.
                handler = new Handler();
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                handler.postDelayed(resetFingerRunnable, 1000L);
            } catch (Exception e) {
                e.getStackTrace();
            }

        }


    }

    @Override
    public void onNoFingerPrintHardwareFound() {

    }
    @Override
    public void onNoFingerPrintRegistered() {

    }


    @Override
    public void onBelowMarshmallow() {

    }



    /**
     * Leaving with Back sets lock_back_press to true in the shared preferences. Unlocking finishes
     * without writing it.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lock_back_press", true);
        editor.apply();


        LockActivity.this.finish();
    }

    /**
     * setContentView discards the old views and their listeners, so everything is rebound. A
     * partly drawn pattern is lost, and setupLockView starts fingerprint auth again on a fresh
     * helper.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lock_activity_land);
        } else {
            setContentView(R.layout.lock_activity);
        }

        setupLockView();
        super.onConfigurationChanged(config);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //端末の向きを判定するようにコーディング
        setContentView(R.layout.lock_activity);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lock_activity_land);
        } else {
            setContentView(R.layout.lock_activity);
        }

        // Must be set before setupLockView, which reads it.
        prefs = getSharedPreferences("voice", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        setupLockView();
    }

    public void setupLockView() {
        patternView = (MaterialLockView) findViewById(R.id.pattern);

        lockLayout = (RelativeLayout) findViewById(R.id.lock_zentai);
        fingerImage = (ImageView) findViewById(R.id.finger_img);

        // The paired checks set the flag both ways, so the view always matches the preference
        // regardless of its own default. lock_feedback defaults to off and lock_show_pattern
        // defaults to showing the pattern.
        if (!prefs.getBoolean("lock_feedback", false)) {
            patternView.setTactileFeedbackEnabled(false);
        }

        if (prefs.getBoolean("lock_feedback", false)) {
            patternView.setTactileFeedbackEnabled(true);
        }

        if (!prefs.getBoolean("lock_show_pattern", true)) {
            patternView.setInStealthMode(true);
        }

        if (prefs.getBoolean("lock_show_pattern", true)) {
            patternView.setInStealthMode(false);
        }

        // Compared against the pattern string the lock view reports; an empty stored pattern never
        // matches a drawn pattern.
        pattern = prefs.getString("pattern", "");

        try {
            // Fingerprint listening starts only when finger_print is on, and the fingerprint image
            // then appears in its idle state. A failure here is swallowed and leaves the pattern
            // lock working on its own.
            if (prefs.getBoolean("finger_print", false)) {
                fingerprintHelper = FingerPrintAuthHelper.getHelper(this, this);
                fingerprintHelper.startAuth();

                fingerImage.setImageResource(R.mipmap.finger1);
                fingerImage.setVisibility(View.VISIBLE);


            }
        } catch (Exception e) {
            e.getStackTrace();
        }


        patternView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternCellAdded(List<MaterialLockView.Cell> pattern, String simplePattern) {

            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String simplePattern) {
                // simplePattern is the lock view's string form of the drawn cells. On a match,
                // fingerprint listening stops and input is disabled, so nothing more can be drawn
                // while the activity closes.
                if (simplePattern.equals(LockActivity.this.pattern)) {
                    try {
                        if (prefs.getBoolean("finger_print", false)) {
                            fingerprintHelper.stopAuth();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }


                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                    patternView.disableInput();
                    LockActivity.this.finish();
                } else {
                    // A wrong pattern shows the error state with input blocked for 500 ms, then
                    // the pattern clears and drawing is allowed again.
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    patternView.disableInput();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            patternView.clearPattern();
                            patternView.enableInput();

                        }
                    }, 500);

                }
                super.onPatternDetected(pattern, simplePattern);

            }

            @Override
            public void onPatternStart() {

            }
        });
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
    }


    /**
     * Stops fingerprint listening only if it was enabled. If the helper was never created, the
     * resulting exception is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (prefs.getBoolean("finger_print", false)) {
                fingerprintHelper.stopAuth();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }
}
