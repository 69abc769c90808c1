/*
 * Tests the pattern lock and the permission check screen. The lock tests set the app_lock,
 * pattern_set_ok and pattern preferences, or draw patterns on LockSettingActivity, then check that
 * MainActivity queues LockActivity and that the stored pattern, a fingerprint or the back key ends
 * it. draw and touch turn a string of digits into touch events over a 3×3 grid on the pattern
 * view. The permission tests tap the dialog button, answer the recorded request by calling
 * onRequestPermissionsResult directly, and check the save folder, syokai_permission_zumi, the
 * toast and the settings intent.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockPermissionJobTest {

    // ---- app lock ----

    @Test
    public void patternDrawnTwiceIsStoredAndThenUnlocksTheApp() {
        SharedPreferences prefs = TestSupport.prefs();
        prefs.edit().putBoolean("app_lock", true).commit();
        LockSettingActivity setting = Robolectric.buildActivity(LockSettingActivity.class).setup().get();

        // The first drawing only shows te74 and stores nothing; an equal second drawing stores the
        // pattern and sets pattern_set_ok.
        draw(setting, "14789");
        assertEquals(setting.getString(R.string.te74), status(setting));
        assertFalse(prefs.contains("pattern"));
        // The 500 ms let the screen clear the first drawing before the second one starts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        draw(setting, "14789");
        assertEquals("14789", prefs.getString("pattern", null));
        assertTrue(prefs.getBoolean("pattern_set_ok", false));
        // After a further 1400 ms of looper time the setting screen has finished itself.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertTrue(setting.isFinishing());

        // With app_lock on and a confirmed pattern, starting MainActivity queues LockActivity,
        // which startedLock finds and builds.
        Robolectric.buildActivity(MainActivity.class).setup();
        LockActivity lock = startedLock();
        draw(lock, "14789");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void settingRefusesShortOrMismatchedPatternsAndResetStartsOver() {
        SharedPreferences prefs = TestSupport.prefs();
        LockSettingActivity setting = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        TextView reset = setting.findViewById(R.id.reset_text);

        // Three cells are too few: te73 is shown, and the next drawing is still taken as the
        // first.
        draw(setting, "123");
        assertEquals(setting.getString(R.string.te73), status(setting));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        draw(setting, "14789");
        assertEquals(setting.getString(R.string.te74), status(setting));
        assertEquals(View.VISIBLE, reset.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A second drawing that differs gives te75 and stores nothing.
        draw(setting, "1478");
        assertEquals(setting.getString(R.string.te75), status(setting));
        assertFalse(prefs.contains("pattern"));
        assertFalse(prefs.getBoolean("pattern_set_ok", false));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // the reset link drops the first drawing: the next one is a new first drawing
        reset.performClick();
        // Within 300 ms the status is back to te70 and the reset link is hidden again.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(setting.getString(R.string.te70), status(setting));
        assertEquals(View.INVISIBLE, reset.getVisibility());
        draw(setting, "2589");
        assertEquals(setting.getString(R.string.te74), status(setting));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        draw(setting, "2589");
        assertEquals("2589", prefs.getString("pattern", null));
        assertTrue(prefs.getBoolean("pattern_set_ok", false));
    }

    @Test
    public void lockRefusesWrongPatternAndBackLeavesTheApp() {
        SharedPreferences prefs = lockedWith("14789");
        // the lock needs a confirmed pattern as well as the switch
        prefs.edit().putBoolean("pattern_set_ok", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without pattern_set_ok, no LockActivity intent is queued.
        assertNull(startedLockIntent());
        prefs.edit().putBoolean("app_lock", true).putBoolean("pattern_set_ok", true).commit();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LockActivity lock = startedLock();
        // Main is paused and stopped as it would be behind the lock, so that it can be restarted
        // after back.
        main.pause().stop();
        // The wrong pattern leaves the lock open.
        draw(lock, "12369");
        assertFalse(lock.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // Back finishes the lock and sets lock_back_press; on restart, MainActivity finishes
        // itself and clears the flag, so the app closes rather than showing unlocked.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        assertTrue(prefs.getBoolean("lock_back_press", false));
        main.restart().start().resume();
        assertTrue(main.get().isFinishing());
        assertFalse(prefs.getBoolean("lock_back_press", true));
    }

    @Test
    public void fingerprintSuccessUnlocksAndUnrecognisedFingerShowsFailureImage() {
        lockedWith("14789");
        // The permission, detected hardware and one enrolled finger together make MainActivity set
        // finger_print to true.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor =
                Shadow.extract(TestSupport.app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.prefs().getBoolean("finger_print", false));
        LockActivity lock = startedLock();
        ImageView finger = lock.findViewById(R.id.finger_img);
        assertEquals(View.VISIBLE, finger.getVisibility());

        // A failed read shows finger3 and keeps the lock open; after one second finger1 is back.
        sensor.authenticationFails();
        assertTrue(shows(finger, R.mipmap.finger3));
        assertFalse(lock.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shows(finger, R.mipmap.finger1));

        // A success shows finger2 and finishes the lock at once.
        sensor.authenticationSucceeds();
        assertTrue(shows(finger, R.mipmap.finger2));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockHonoursFeedbackAndShowPatternSettings() {
        SharedPreferences prefs = lockedWith("14789");
        prefs.edit().putBoolean("lock_feedback", true).putBoolean("lock_show_pattern", false).commit();
        LockActivity hidden = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Without lifting, the gesture is still in progress when haptics and lines are checked.
        touch(hidden, "147", false);
        View view = hidden.findViewById(R.id.pattern);
        // lock_feedback gives VIRTUAL_KEY haptics, and with lock_show_pattern off no lines are
        // drawn.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed());
        assertEquals(0, linesDrawn(view));

        prefs.edit().putBoolean("lock_feedback", false).putBoolean("lock_show_pattern", true).commit();
        LockActivity shown = Robolectric.buildActivity(LockActivity.class).setup().get();
        touch(shown, "147", false);
        view = shown.findViewById(R.id.pattern);
        // -1 means no haptic feedback was performed on the view.
        assertEquals(-1, shadowOf(view).lastHapticFeedbackPerformed());
        // Three cells joined in a row give at least two line segments.
        assertTrue(linesDrawn(view) >= 2);
    }

    @Test
    public void bothLockScreensWorkInLandscape() {
        SharedPreferences prefs = TestSupport.prefs();
        ActivityController<LockSettingActivity> setting =
                Robolectric.buildActivity(LockSettingActivity.class).setup();
        draw(setting.get(), "14789");
        // rotating rebuilds the screen in its landscape layout and restarts from the first drawing
        RuntimeEnvironment.setQualifiers("+land");
        setting.configurationChange();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // In the landscape layout text1 sits inside a LinearLayout.
        assertTrue(setting.get().findViewById(R.id.text1).getParent() instanceof LinearLayout);
        assertEquals(setting.get().getString(R.string.te70), status(setting.get()));
        draw(setting.get(), "2589");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        draw(setting.get(), "2589");
        assertEquals("2589", prefs.getString("pattern", null));

        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class).setup();
        // The qualifiers are still landscape here; turning to portrait rebuilds the lock without
        // the LinearLayout, and the stored 2589 still unlocks.
        assertTrue(lock.get().findViewById(R.id.finger_img).getParent() instanceof LinearLayout);
        RuntimeEnvironment.setQualifiers("+port");
        lock.configurationChange();
        ShadowLooper.idleMainLooper();
        assertFalse(lock.get().findViewById(R.id.finger_img).getParent() instanceof LinearLayout);
        draw(lock.get(), "2589");
        assertTrue(lock.get().isFinishing());
    }

    // ---- permissions ----

    @Test
    public void firstUseAsksForBothPermissionsAndMakesSaveFolderWhenGranted() {
        // saveFolder points save_dir at a folder that must not exist yet.
        File folder = saveFolder();
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // With nothing granted, RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are both asked for, in
        // that order.
        ShadowActivity.PermissionsRequest request = tapDialogButton(check);
        assertNotNull(request);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The shadow grants are set as well as the GRANTED results, so the system state matches
        // what the callback reports.
        TestSupport.grantRecordingPermissions();
        check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());
        assertTrue(TestSupport.prefs().getBoolean("syokai_permission_zumi", false));
        assertTrue(check.isFinishing());
    }

    @Test
    public void denialShowsToastAndLaterChecksAskAgainOrSendToSettings() {
        File folder = saveFolder();
        // Storage is already held, so only RECORD_AUDIO is missing.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // first use: only the missing permission is asked for; a denial shows the toast
        PermissionCheckActivity first = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = tapDialogButton(first);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(first.getString(R.string.te203), ShadowToast.getTextOfLatestToast());
        // The folder is made only once both permissions are granted.
        assertFalse(folder.exists());
        assertTrue(first.isFinishing());

        // later, when the system may still ask: the request dialog again
        shadowOf(TestSupport.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        PermissionCheckActivity again = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // With a rationale allowed, the dialog button asks for RECORD_AUDIO again.
        request = tapDialogButton(again);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // later, after "don't ask again": the app's settings screen
        shadowOf(TestSupport.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        PermissionCheckActivity refused = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // No request is made; tapDialogButton returns null and the settings intent targets this
        // package's details screen.
        assertNull(tapDialogButton(refused));
        Intent settings = shadowOf(refused).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", refused.getPackageName(), null), settings.getData());
        assertTrue(refused.isFinishing());

        // later, once both are granted: the folder is made without any dialog
        TestSupport.grantRecordingPermissions();
        PermissionCheckActivity granted = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // Idling lets any dialog attach before the check that none was shown.
        ShadowLooper.idleMainLooper();
        assertNull(granted.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(folder.isDirectory());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void firstUseWithBothPermissionsHeldClosesWithoutAsking() {
        TestSupport.grantRecordingPermissions();
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // With both permissions already held, no dialog is shown and the screen closes.
        assertNull(check.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(check.isFinishing());
    }

    // ---- helpers ----

    private static SharedPreferences lockedWith(String pattern) {
        SharedPreferences prefs = TestSupport.prefs();
        // The recording permissions are granted as well, so every test that uses this helper runs
        // with them held.
        prefs.edit().putBoolean("app_lock", true).putBoolean("pattern_set_ok", true)
                .putString("pattern", pattern).commit();
        TestSupport.grantRecordingPermissions();
        return prefs;
    }

    private static Intent startedLockIntent() {
        Intent intent;
        // Takes intents off the started-activity queue, dropping any others, and returns null when
        // none is LockActivity.
        while ((intent = shadowOf(TestSupport.app()).getNextStartedActivity()) != null) {
            if (LockActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static LockActivity startedLock() {
        Intent intent = startedLockIntent();
        assertNotNull(intent);
        // The lock is built from the queued intent, so it gets whatever MainActivity put in it.
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text1)).getText().toString();
    }

    private static void draw(Activity activity, String cells) {
        touch(activity, cells, true);
    }

    /** Drags a finger over the pattern's cells (digits 1..9) through the activity's window. */
    private static void touch(Activity activity, String cells, boolean lift) {
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(R.id.pattern);
        // The idle above lets layout run; a zero width would put every cell at the view's origin.
        assertTrue(view.getWidth() > 0);
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < cells.length(); i++) {
            // Digits 1 to 9 map to cells 0 to 8, row by row, on a 3×3 grid.
            int cell = cells.charAt(i) - '1';
            // Each cell centre lies at 1/6, 3/6 or 5/6 of the view: digit 6 is cell 5, column 2
            // and row 1, so x = width·5/6 and y = height·3/6.
            x = origin[0] + view.getWidth() * (cell % 3 * 2 + 1) / 6f;
            y = origin[1] + view.getHeight() * (cell / 3 * 2 + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Events go to the activity at window coordinates, 20 ms apart, all sharing the same
            // down time.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
        }
        // Without a lift, the gesture stays open for checks made mid-drag.
        if (lift) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + cells.length() * 20,
                    MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static int linesDrawn(View view) {
        final int[] lines = new int[1];
        // A Canvas subclass counts drawLine calls instead of inspecting pixels.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });
        return lines[0];
    }

    private static boolean shows(ImageView image, int resId) {
        Bitmap expected = BitmapFactory.decodeResource(image.getResources(), resId);
        // Compares pixels with the bitmap decoded from the resource; the cast fails if the
        // drawable is not a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(expected);
    }

    private static File saveFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "VoiceRecorderTest");
        TestSupport.prefs().edit().putString("save_dir", folder.getPath()).commit();
        // The test stops here if the folder exists, so that the checks on folder creation mean
        // something.
        assertFalse(folder.exists());
        return folder;
    }

    /** Taps the button of the dialog the check shows and returns the permission request it made. */
    private static ShadowActivity.PermissionsRequest tapDialogButton(PermissionCheckActivity check) {
        // The idle lets the dialog fragment attach, and the idle after the click runs the request
        // or the settings start.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) check.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.dialog_button2).performClick();
        ShadowLooper.idleMainLooper();
        // Returns null when the click made no permission request.
        return shadowOf(check).getLastRequestedPermission();
    }
}
