/*
 * Robolectric tests drive MainActivity's settings page, the fragment whose "position" argument is
 * 2, by clicking the first child of each ripple row. Each test then checks the stored preferences,
 * the labels on pages 2 and 0, the icon resource ids, the dialog that is showing, and the services
 * or activities the app started. open() must run first in every MainActivity test because it sets
 * controller and activity, which every other helper reads. Dialog closes and some starts are
 * posted with a delay, so idleFor advances the main looper clock before those checks. The prompt
 * tests store timestamps in prefs, then pause and resume the controller so that onResume judges
 * them afresh. The last test drives the Review activity on its own.
 */
package jp.gartenia.android.voicerecorderpro;

import static jp.gartenia.android.voicerecorderpro.TestSupport.app;
import static jp.gartenia.android.voicerecorderpro.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.rate.RateHelper;

import com.dropbox.core.android.AuthActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The settings page, the rating and other-apps prompts, and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * One hour in milliseconds, 3,600,000, used to age the rate_time and hdm_apps_time stamps.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Assigned by open(); the prompt tests call pause().resume() on it to run
     * MainActivity.onResume again without building a new activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** A device whose voice-call and downlink sources cannot be opened (as without system rights). */
    @Implements(MediaRecorder.class)
    public static class NoCallSourcesRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void setAudioSource(int source) {
            // Throwing here makes the app's probe see these two sources as unopenable; every other
            // source falls through to the normal shadow behaviour.
            if (source == MediaRecorder.AudioSource.VOICE_CALL || source == MediaRecorder.AudioSource.VOICE_DOWNLINK) {
                throw new RuntimeException("setAudioSource failed.");
            }
            super.setAudioSource(source);
        }
    }

    // ---- settings page: labels, estimate and dialogs

    @Test
    public void sampleRateAndChannelDialogsWritePrefsLabelsAndSizeEstimate() {
        open();
        // After open() the sample_rate pref reads 3, as the refusal test confirms, and page 0
        // shows 2.5MB/min for it.
        assertEquals("2.5MB/min", text(page(0), R.id.meyasu_text4)); // 22.05 kHz mono: 1.0 x 2.5 x 1

        tapRow(R.id.ripple7);
        Dialog rates = shown(RecordingFragment.SampleRateDialog.class);
        assertEquals(R.mipmap.radio_on, icon(rates, R.id.radio_img3));
        // In this dialog the ripple number is the stored index: ripple4 writes 4 and ripple1
        // writes 1.
        tap(rates.findViewById(R.id.ripple4));
        assertEquals(4, prefs().getInt("sample_rate", 0));
        assertEquals(str(R.string.te107), text(page(2), R.id.ripple7_text));
        assertEquals(str(R.string.te107), text(page(0), R.id.meyasu_text2));
        assertEquals("1.8MB/min", text(page(0), R.id.meyasu_text4)); // 0.725 x 2.5 x 1 = 1.8125
        // The tapped dialog is still open here, and its radio icon has already moved to row 4.
        assertEquals(R.mipmap.radio_on, icon(rates, R.id.radio_img4));
        // The dialog closes on a posted delay, so 250 ms of looper time must pass before isShowing
        // turns false.
        idleFor(250);
        assertFalse(rates.isShowing());

        tapRow(R.id.ripple8);
        Dialog channels = shown(RecordingFragment.ChannelDialog.class);
        // Mono is the starting state, so the second radio row is lit; ripple1 picks stereo.
        assertEquals(R.mipmap.radio_on, icon(channels, R.id.radio_img2));
        tap(channels.findViewById(R.id.ripple1));
        assertTrue(prefs().getBoolean("record_stereo", false));
        assertEquals(str(R.string.te110), text(page(2), R.id.ripple8_text));
        assertEquals(str(R.string.te110), text(page(0), R.id.meyasu_text3));
        // Stereo doubles the estimate at the same rate.
        assertEquals("3.6MB/min", text(page(0), R.id.meyasu_text4)); // 0.725 x 2.5 x 2 = 3.625
        idleFor(250);
        assertFalse(channels.isShowing());

        tapRow(R.id.ripple7);
        tap(shown(RecordingFragment.SampleRateDialog.class).findViewById(R.id.ripple1));
        assertEquals(1, prefs().getInt("sample_rate", 0));
        assertEquals(str(R.string.te104), text(page(2), R.id.ripple7_text));
        // Stereo is still on, so 10.0 traces as 2.0 x 2.5 x 2, the factor for index 1.
        assertEquals("10.0MB/min", text(page(0), R.id.meyasu_text4));
    }

    @Test
    @Config(shadows = NoCallSourcesRecorder.class)
    public void recordSourceDialogProbesSourcesHidesUnusableAndStoresChoice() throws Exception {
        // Permissions are granted and the first-run flag is set, so the microphone probe can open
        // sources instead of stopping at a permission step.
        returningUserWithPermissions();
        open();
        assertEquals(str(R.string.te32), text(page(2), R.id.ripple5_text));

        tapRow(R.id.ripple5);
        Dialog sources = shown(RecordingFragment.MicCheckFragment.class);
        View spinner = sources.findViewById(R.id.progressBar1);
        // The probe finishes off the main thread. The loop sleeps 10 ms and idles up to 500 times,
        // about five seconds, until the spinner is GONE; the assert below fails if it never hides.
        for (int i = 0; i < 500 && spinner.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, spinner.getVisibility());
        RecordingFragment.MicCheckFragment check = (RecordingFragment.MicCheckFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // After the probe the fragment's recorder must be released, or a later recording could not
        // open the microphone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(check.recorder).getState()); // the microphone is free again
        int[] rows = {R.id.ripple2, R.id.ripple3, R.id.ripple4, R.id.ripple5, R.id.ripple6, R.id.ripple7};
        // These flags match NoCallSourcesRecorder: only the two sources it refuses are hidden.
        boolean[] usable = {true, false, false, true, true, true}; // mic, call, downlink, uplink, comm., recognition
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + (i + 1), usable[i] ? View.VISIBLE : View.GONE,
                    sources.findViewById(rows[i]).getVisibility());
        }

        // The stored value is the ripple number minus one, so ripple7 gives 6.
        tap(sources.findViewById(R.id.ripple7));
        assertEquals(6, prefs().getInt("record_source", 0));
        assertEquals(str(R.string.te38), text(page(2), R.id.ripple5_text));
        assertEquals(R.mipmap.radio_on, icon(sources, R.id.radio_img7));
        assertEquals(R.mipmap.radio_off, icon(sources, R.id.radio_img2));
        idleFor(250);
        assertFalse(sources.isShowing());
    }

    @Test
    public void saveFolderPickerStoresOnlyAWritableFolder() {
        open();
        // open() has already stored a save folder, and the row label shows that same path.
        String before = prefs().getString("save_dir", null);
        assertEquals(before, text(page(2), R.id.ripple4_text));

        File chosen = new File(app().getFilesDir(), "Chosen");
        // The folder is created first so that the app's write check can succeed on it.
        chosen.mkdirs();
        Intent picker = pickFolder();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("nononsense.intent.MODE", -1)); // directory mode
        assertTrue(picker.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", false));
        // This hands the picker's OK result back to the activity as if the user had chosen the
        // folder.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();
        assertEquals(chosen.getPath(), prefs().getString("save_dir", null));
        assertEquals(chosen.getPath(), text(page(2), R.id.ripple4_text));
        // The write check leaves no Check.txt behind in the accepted folder.
        assertFalse(new File(chosen, "Check.txt").exists());

        // This path is never created, so the write check fails: the pref and the label keep the
        // previous folder, and the te800 toast is shown.
        File unwritable = new File(app().getFilesDir(), "missing/folder");
        shadowOf(activity).receiveResult(pickFolder(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unwritable)));
        idle();
        assertEquals(chosen.getPath(), prefs().getString("save_dir", null));
        assertEquals(chosen.getPath(), text(page(2), R.id.ripple4_text));
        assertEquals(str(R.string.te800), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchRowsStatusBarExternalPlayerAndAutoVolume() {
        open();
        // The services started at launch are discarded, so the next getNextStartedService returns
        // the one this tap starts.
        drainStartedServices();

        tapRow(R.id.ripple1);
        assertTrue(prefs().getBoolean("statusbar_control", false));
        assertEquals(R.mipmap.onswitch, icon(page(2), R.id.dousa_onoff1));
        assertEquals(NotifiService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        tapRow(R.id.ripple1);
        assertFalse(prefs().getBoolean("statusbar_control", true));
        assertEquals(R.mipmap.offswitch, icon(page(2), R.id.dousa_onoff1));
        assertEquals(NotifiService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        tapRow(R.id.ripple2);
        assertTrue(prefs().getBoolean("gaibu_player", false));
        assertEquals(R.mipmap.onswitch, icon(page(2), R.id.dousa_onoff2));
        // The notice dialog appears when the external player is switched on.
        assertNotNull(shown(RecordingFragment.ExternalPlayerNoticeDialog.class));
        tapRow(R.id.ripple2);
        assertFalse(prefs().getBoolean("gaibu_player", true));
        assertEquals(R.mipmap.offswitch, icon(page(2), R.id.dousa_onoff2));

        tapRow(R.id.ripple3);
        assertTrue(prefs().getBoolean("volume_auto_change", false));
        assertEquals(R.mipmap.onswitch, icon(page(2), R.id.dousa_onoff3));
        Dialog volume = shown(RecordingFragment.VolumeAutoDialog.class);
        SeekBar seekBar = volume.findViewById(R.id.seekbar);
        // The seek bar opens at 10. setProgress runs the listener at once, so the pref and the
        // label change without idling.
        assertEquals(10, seekBar.getProgress());
        seekBar.setProgress(4);
        assertEquals(4, prefs().getInt("volume_auto_change_int", 0));
        assertEquals("4", text(volume, R.id.volume_text));
        tapRow(R.id.ripple3);
        assertFalse(prefs().getBoolean("volume_auto_change", true));
        assertEquals(R.mipmap.offswitch, icon(page(2), R.id.dousa_onoff3));
    }

    @Test
    public void floatingButtonAsksForOverlayPermissionThenToggles() {
        returningUserWithPermissions();
        // Overlays are denied at launch, so the first tap cannot turn the floating button on.
        ShadowSettings.setCanDrawOverlays(false);
        open();
        drainStartedServices();

        tapRow(R.id.ripple9);
        assertFalse(prefs().getBoolean("floating_button", true));
        // Dismissing the explanation dialog leads the app to request the overlay settings screen
        // for its own package.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app().getPackageName(), asked.intent.getDataString());

        // Permission is granted before the result arrives. Even with RESULT_CANCELED the switch
        // turns on, so the app decides by canDrawOverlays and not by the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(prefs().getBoolean("floating_button", false));
        assertEquals(R.mipmap.onswitch, icon(page(2), R.id.dousa_onoff9));
        assertEquals(FloatButtonService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        tapRow(R.id.ripple9);
        assertFalse(prefs().getBoolean("floating_button", true));
        assertEquals(R.mipmap.offswitch, icon(page(2), R.id.dousa_onoff9));
        assertEquals(FloatButtonService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void appLockRowOpensPatternSetupWhenNoneAndLockDialogToggles() {
        open();
        // Activities started at launch are cleared so the next check sees only what the tap
        // starts.
        shadowOf(app()).clearNextStartedActivities();

        tapRow(R.id.ripple11);
        assertTrue(prefs().getBoolean("app_lock", false));
        assertEquals(R.mipmap.onswitch, icon(page(2), R.id.dousa_onoff11));
        // No pattern is stored yet, because pattern_set_ok is unset, so enabling the lock opens
        // LockSettingActivity as well as the lock dialog.
        assertEquals(LockSettingActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Dialog lock = shown(RecordingFragment.AppLockDialog.class);
        tap(lock.findViewById(R.id.ripple2));
        // lock_feedback goes from off to on, while lock_show_pattern starts on and is turned off.
        assertTrue(prefs().getBoolean("lock_feedback", false));
        assertEquals(R.mipmap.onswitch, icon(lock, R.id.dousa_onoff2));
        tap(lock.findViewById(R.id.ripple3));
        assertFalse(prefs().getBoolean("lock_show_pattern", true));
        assertEquals(R.mipmap.offswitch, icon(lock, R.id.dousa_onoff3));
        // In the dialog, ripple1 opens pattern setup again after a posted delay, hence the 250 ms
        // idle.
        tap(lock.findViewById(R.id.ripple1));
        idleFor(250);
        assertEquals(LockSettingActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // button1 closes the lock dialog.
        lock.findViewById(R.id.button1).performClick();
        idle();

        tapRow(R.id.ripple11);
        assertFalse(prefs().getBoolean("app_lock", true));
        assertEquals(R.mipmap.offswitch, icon(page(2), R.id.dousa_onoff11));

        // Once a pattern is marked as set, enabling the lock only shows the dialog and starts no
        // activity.
        prefs().edit().putBoolean("pattern_set_ok", true).apply();
        tapRow(R.id.ripple11);
        assertTrue(prefs().getBoolean("app_lock", false));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNotNull(shown(RecordingFragment.AppLockDialog.class));
    }

    @Test
    public void shareRateAndFeedbackRowsStartTheirIntents() throws Exception {
        open();
        shadowOf(app()).clearNextStartedActivities();

        tapRow(R.id.ripple12);
        // chosen() checks that the chooser carries the given title and returns the intent it
        // wraps.
        Intent share = chosen(str(R.string.te4));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(str(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + app().getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(R.id.ripple13);
        Intent rate = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // A market search link built from a fixed publisher name.
        assertEquals("market://search?q=pub:Example Publisher", rate.getDataString());

        tapRow(R.id.ripple14);
        Intent mail = chosen(str(R.string.te89));
        // The version is read from the package manager, so the expected mail body follows the
        // build under test.
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertEquals("message/rfc822", mail.getType());
        // The first recipient is a fixed feedback address.
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(str(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n\n" + str(R.string.te88) + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT
                + "\nApp Version: " + version + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cloudDialogLinksDropboxStoresTokenUnlinksAndSetsWifiOnly() {
        open();
        shadowOf(app()).clearNextStartedActivities();
        tapRow(R.id.ripple17);
        Dialog cloud = shown(RecordingFragment.CloudDialog.class);
        assertEquals(R.mipmap.offswitch, icon(cloud, R.id.dousa_onoff1));

        // The Wi-Fi-only upload switch changes both the pref and its icon on every tap.
        tap(cloud.findViewById(R.id.ripple10));
        assertTrue(prefs().getBoolean("wifi_tyuu_nomi_upload", false));
        assertEquals(R.mipmap.onswitch, icon(cloud, R.id.dousa_onoff10));
        tap(cloud.findViewById(R.id.ripple10));
        assertFalse(prefs().getBoolean("wifi_tyuu_nomi_upload", true));
        assertEquals(R.mipmap.offswitch, icon(cloud, R.id.dousa_onoff10));

        // With no token stored, ripple1 starts Dropbox's AuthActivity after a posted delay.
        tap(cloud.findViewById(R.id.ripple1));
        idleFor(250);
        Intent auth = shadowOf(app()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // Dropbox's own sign-in: AuthActivity opens the web page and the browser returns to it.
        ActivityController<AuthActivity> signIn = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        idle();
        // The browser intent carries a state value. The return URI echoes it, or AuthActivity
        // would reject the result, and its oauth_token_secret becomes the token the app stores.
        Uri web = shadowOf(app()).getNextStartedActivity().getData();
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + str(R.string.APP_KEY)
                + "://1/connect?oauth_token=oauth2:&oauth_token_secret=token-42&uid=7&state="
                + web.getQueryParameter("state"))));
        idle();
        // AuthActivity finishes once it has accepted the result.
        assertTrue(signIn.get().isFinishing());

        // The app collects the token when it resumes, so only after this step is access-token set
        // and the switch on.
        controller.pause().resume();
        idle();
        assertEquals("token-42", prefs().getString("access-token", null));
        assertEquals(R.mipmap.onswitch, icon(cloud, R.id.dousa_onoff1));

        // With a token stored, the same row unlinks the account and removes access-token.
        tap(cloud.findViewById(R.id.ripple1));
        idleFor(250);
        assertFalse(prefs().contains("access-token"));
        assertEquals(R.mipmap.offswitch, icon(cloud, R.id.dousa_onoff1));

        // Coming back to the app does not link the account again.
        controller.pause().resume();
        // The earlier sign-in result must not be picked up again on this resume.
        idle();
        assertFalse(prefs().contains("access-token"));
        assertEquals(R.mipmap.offswitch, icon(cloud, R.id.dousa_onoff1));
    }

    @Test
    public void rowsThatChangeRecordingAreRefusedWhileRecording() {
        // Permissions and overlays are allowed, so each refusal can only come from the recording
        // flag.
        returningUserWithPermissions();
        ShadowSettings.setCanDrawOverlays(true);
        open();
        // The flag is set after launch so that startup runs normally.
        prefs().edit().putBoolean("recording_tyuu", true).apply();
        drainStartedServices();
        shadowOf(app()).clearNextStartedActivities();

        int[] guarded = {R.id.ripple1, R.id.ripple4, R.id.ripple5, R.id.ripple7, R.id.ripple8, R.id.ripple9};
        for (int row : guarded) {
            tapRow(row);
            idleFor(200);
            Dialog refusal = shown(RecordingFragment.RecordingDialogFragment.class);
            assertNotNull("row " + activity.getResources().getResourceEntryName(row), refusal);
            // dialog_button2 closes the refusal without acting; the asserts after the loop confirm
            // that no pref, service, activity or dialog changed.
            refusal.findViewById(R.id.dialog_button2).performClick();
            idle();
        }
        assertFalse(prefs().getBoolean("statusbar_control", true));
        assertFalse(prefs().getBoolean("floating_button", true));
        // 3 is the value open() left, so the sample rate row changed nothing.
        assertEquals(3, prefs().getInt("sample_rate", 0));
        assertFalse(prefs().getBoolean("record_stereo", true));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof RecordingFragment.MicCheckFragment || f instanceof RecordingFragment.SampleRateDialog
                    || f instanceof RecordingFragment.ChannelDialog);
        }
    }

    // ---- prompts in MainActivity.onResume

    @Test
    public void rateDialogShownWhenDueAtMostTwiceAndNotOnceRated() {
        long now = System.currentTimeMillis();
        // rate_time five hours back is under the six-hour wait. An hdm_apps_time of now keeps the
        // other-apps prompt, which waits ten minutes, out of the way.
        prefs().edit().putLong("rate_time", now - 5 * HOUR).putLong("hdm_apps_time", now).apply();
        open();
        assertNull(shown(RateHelper.RateDialogFragment.class)); // not before 6 h
        // The first resume stores a count of 0; the default of -1 would show if it had not.
        assertEquals(0, prefs().getInt("rate_request_count", -1));

        // Seven hours passes the rate wait. The apps stamp is also old enough now, yet only the
        // rate prompt shows on this resume.
        prefs().edit().putLong("rate_time", now - 7 * HOUR).putLong("hdm_apps_time", now - HOUR).apply();
        controller.pause().resume();
        idle();
        Dialog rate = shown(RateHelper.RateDialogFragment.class);
        assertEquals(activity.getString(R.string.review100, str(R.string.app_name)), text(rate, R.id.title));
        assertEquals(1, prefs().getInt("rate_request_count", -1));
        // Showing the prompt resets rate_time to the current time.
        assertTrue(prefs().getLong("rate_time", 0) >= now);
        assertNull(shown(RateHelper.AppsDialogFragment.class)); // other-apps waits for another resume
        assertFalse(prefs().getBoolean("hdm_apps_zumi2", false));
        rate.dismiss();

        // hdm_apps_zumi2 marks the apps prompt as done, so only rate_time decides this resume.
        prefs().edit().putLong("rate_time", now - 7 * HOUR).putBoolean("hdm_apps_zumi2", true).apply();
        controller.pause().resume();
        idle();
        assertNotNull(shown(RateHelper.RateDialogFragment.class));
        assertEquals(2, prefs().getInt("rate_request_count", -1));
        shown(RateHelper.RateDialogFragment.class).dismiss();

        prefs().edit().putLong("rate_time", now - 7 * HOUR).apply();
        controller.pause().resume();
        idle();
        assertNull(shown(RateHelper.RateDialogFragment.class)); // count 2 reached
        assertEquals(2, prefs().getInt("rate_request_count", -1));

        // Even with the count back at 0, rate_zumi stops the prompt.
        prefs().edit().putInt("rate_request_count", 0).putBoolean("rate_zumi", true).apply();
        controller.pause().resume();
        idle();
        assertNull(shown(RateHelper.RateDialogFragment.class)); // already rated
    }

    @Test
    public void otherAppsDialogAfterTenMinutesOnceAndOnlyWithoutCheckedApps() {
        long now = System.currentTimeMillis();
        // Nine minutes is under the ten-minute wait.
        prefs().edit().putLong("hdm_apps_time", now - 9 * 60 * 1000L).apply();
        open();
        assertNull(shown(RateHelper.AppsDialogFragment.class)); // not before 10 min

        prefs().edit().putLong("hdm_apps_time", now - 11 * 60 * 1000L).apply();
        // Installing this package, one the app checks for, suppresses the apps prompt even after
        // the wait has passed.
        PackageInfo trial = new PackageInfo();
        trial.packageName = "com.example.android.autooptimization.trial";
        shadowOf(app().getPackageManager()).installPackage(trial);
        controller.pause().resume();
        idle();
        assertNull(shown(RateHelper.AppsDialogFragment.class)); // a checked app is installed

        shadowOf(app().getPackageManager()).deletePackage(trial.packageName);
        controller.pause().resume();
        idle();
        Dialog apps = shown(RateHelper.AppsDialogFragment.class);
        assertNotNull(apps);
        // Showing the apps prompt sets hdm_apps_zumi2, which blocks it on later resumes.
        assertTrue(prefs().getBoolean("hdm_apps_zumi2", false));
        apps.dismiss();

        controller.pause().resume();
        idle();
        assertNull(shown(RateHelper.AppsDialogFragment.class)); // only once
    }

    @Test
    public void reviewEitherButtonMarksDoneSecondOpensStore() {
        // reviewzumi is cleared before each activity so that each button's write can be seen.
        prefs().edit().putBoolean("reviewzumi", false).apply();
        Review first = Robolectric.buildActivity(Review.class).setup().get();
        // button1 marks the review as done and finishes without starting anything.
        first.findViewById(R.id.button1).performClick();
        assertTrue(prefs().getBoolean("reviewzumi", false));
        assertTrue(first.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        prefs().edit().putBoolean("reviewzumi", false).apply();
        Review second = Robolectric.buildActivity(Review.class).setup().get();
        // button2 also marks it done and finishes, and in addition opens the store page for this
        // package.
        second.findViewById(R.id.button2).performClick();
        assertTrue(prefs().getBoolean("reviewzumi", false));
        assertTrue(second.isFinishing());
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
    }

    // ---- helpers

    private void open() {
        // setup() runs create, start and resume, and idle() then runs the work they posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void returningUserWithPermissions() {
        TestSupport.grantRecordingPermissions();
        prefs().edit().putBoolean("syokai_permission_zumi", true).apply();
    }

    /**
     * Finds a page by its "position" argument. 0 is the page with the size estimate and 2 is the
     * settings list; any other value fails the test.
     */
    private View page(int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordingFragment && f.getArguments().getInt("position") == position) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private void tapRow(int rippleId) {
        tap(page(2).findViewById(rippleId));
    }

    /**
     * Each ripple is a ViewGroup whose first child takes the click. Idling afterwards runs posted
     * work, but delayed work still needs idleFor.
     */
    private static void tap(View ripple) {
        ((ViewGroup) ripple).getChildAt(0).performClick();
        idle();
    }

    /**
     * The picker is started after a posted delay, so the 200 ms idle is needed before its intent
     * can be read.
     */
    private Intent pickFolder() {
        tapRow(R.id.ripple4);
        idleFor(200);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent chosen(String title) {
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The intent wrapped by the chooser is the share or mail intent itself.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The showing dialog of the given dialog fragment, or null when none is showing. */
    private Dialog shown(Class<? extends DialogFragment> type) {
        // Returns the first match in fragment manager order; a fragment that exists but whose
        // dialog is hidden counts as none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    private static void drainStartedServices() {
        // Each call removes one intent from the queue, so the loop ends when the queue is empty.
        while (shadowOf(app()).getNextStartedService() != null) {
            // discard the services the app started at launch
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // Robolectric records the resource id a drawable was created from, so the icons can be
        // compared with R.mipmap ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int icon(Dialog dialog, int id) {
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
