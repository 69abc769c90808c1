/*
 * Lets the user set an unlock pattern by drawing it twice. The first draw must be at least four
 * long and is kept in memory. The second draw must match it, and only then is it written to the
 * shared "voice" preferences as "pattern", with "pattern_set_ok" set to true, before the screen
 * fades out and finishes. onCreate and onConfigurationChanged each pick a portrait or landscape
 * layout and then call initViews, which rebinds every view and wires up the reset link and the
 * pattern listener. firstPatternSet and savedPattern carry the state between the two draws, and
 * initViews sets firstPatternSet back to false, so rotating starts again from the first draw.
 */
package jp.gartenia.android.voicerecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amnix.materiallockview.MaterialLockView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

public class LockSettingActivity extends Activity {

    /**
     * Opened in onCreate before initViews runs, and used only when the confirming draw matches, to
     * store the pattern.
     */
    private SharedPreferences prefs = null;
    /**
     * The first accepted draw, as the SimplePattern string the lock view reports; the second draw
     * is compared with it using equals.
     */
    private String savedPattern = "";
    /**
     * False while waiting for the first draw, true while waiting for the confirming one.
     */
    boolean firstPatternSet = false;
    TextView statusText;
    TextView resetText;
    RelativeLayout lockLayout;
    private MaterialLockView patternView;

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the window transition, so nothing plays after the
        // fades that run just before the delayed finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is inflated again for the new orientation, so every stored view reference is
        // stale until initViews runs below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lock_setting_activity_land);
        } else {
            setContentView(R.layout.lock_setting_activity);
        }
        // Rebinding also sets firstPatternSet back to false, which discards a first draw that was
        // in progress.
        initViews();
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Must run after setContentView, because it looks up views in the current layout; it leaves
     * the listener waiting for a first draw.
     */
    public void initViews() {
        firstPatternSet = false;
        patternView = findViewById(R.id.pattern);
        resetText = findViewById(R.id.reset_text);
        statusText = findViewById(R.id.text1);
        lockLayout = findViewById(R.id.lock_zentai);
        patternView.setTactileFeedbackEnabled(false);
        // With stealth mode off, the drawn path stays visible on the grid.
        patternView.setInStealthMode(false);
        // Reset goes back to the first-draw step and restores the te70 prompt. savedPattern is
        // left as it is, but the next accepted first draw overwrites it.
        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.FadeOut).duration(200).playOn(resetText);
                // The link is hidden only after its 200 ms fade-out, so the animation can play
                // before the view disappears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetText.setVisibility(View.INVISIBLE);
                    }
                }, 200);
                firstPatternSet = false;
                statusText.setText(getString(R.string.te70));
                YoYo.with(Techniques.FadeIn).duration(300).playOn(statusText);
                patternView.clearPattern();
            }
        });
        patternView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                statusText.setText(getString(R.string.te72));
            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternCellAdded(List<MaterialLockView.Cell> pattern, String SimplePattern) {


            }

            // Runs when a draw is finished; SimplePattern is the library's string form of the
            // drawn cells, and its length is compared with 4.
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String SimplePattern) {
                if (!firstPatternSet) {
                    //1回目のパターン設定の時
                    if (SimplePattern.length() < 4) {
                        //4つ未満
                        statusText.setText(getString(R.string.te73));
                        // Wrong mode plus disabled input keeps the rejected path on screen for 500
                        // ms; the delayed task then clears it and turns drawing back on.
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                        patternView.disableInput();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //リセット
                                patternView.clearPattern();
                                patternView.enableInput();
                            }
                        }, 500);
                    } else {
                        // Example: a draw long enough to pass the check is stored, the reset link
                        // appears so the user can start over, and after 500 ms the grid is cleared
                        // for the confirming draw.
                        firstPatternSet = true;
                        savedPattern = SimplePattern;
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                        statusText.setText(getString(R.string.te74));
                        YoYo.with(Techniques.FadeIn).duration(300).playOn(statusText);
                        resetText.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(200).playOn(resetText);
                        patternView.disableInput();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //リセット
                                patternView.clearPattern();
                                patternView.enableInput();
                            }
                        }, 500);
                    }
                } else {
                    // The confirming draw must equal the stored string exactly. On a match the
                    // pattern is saved with apply before any animation starts.
                    if (SimplePattern.equals(savedPattern)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pattern", savedPattern);
                        editor.putBoolean("pattern_set_ok", true);
                        editor.apply();
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                        patternView.disableInput();
                        statusText.setText(getString(R.string.te76));
                        YoYo.with(Techniques.FadeIn).duration(300).playOn(statusText);
                        YoYo.with(Techniques.FadeOut).duration(200).playOn(resetText);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetText.setVisibility(View.INVISIBLE);
                            }
                        }, 200);
                        // The success sequence is timed from the match: the reset link hides at
                        // 200 ms, the grid starts a 400 ms fade at 600 ms, the status text fades
                        // and the grid is hidden at 1000 ms, and the screen finishes at 1400 ms;
                        // input stays disabled throughout.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                YoYo.with(Techniques.FadeOut).duration(400).playOn(patternView);
                            }
                        }, 600);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                YoYo.with(Techniques.FadeOut).duration(400).playOn(statusText);
                                patternView.setVisibility(View.INVISIBLE);
                            }
                        }, 1000);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1400);
                    } else {
                        // On a mismatch firstPatternSet stays true, so the user retries only the
                        // confirming draw against the same savedPattern; the reset link is still
                        // the way back to the first step.
                        statusText.setText(getString(R.string.te75));
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                        patternView.disableInput();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //リセット
                                patternView.clearPattern();
                                patternView.enableInput();
                            }
                        }, 500);
                    }
                }
                super.onPatternDetected(pattern, SimplePattern);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lock_setting_activity_land);
        } else {
            setContentView(R.layout.lock_setting_activity);
        }
        // This is the same "voice" file in which MainActivity checks pattern_set_ok.
        prefs = this.getSharedPreferences("voice",
                Context.MODE_MULTI_PROCESS);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
