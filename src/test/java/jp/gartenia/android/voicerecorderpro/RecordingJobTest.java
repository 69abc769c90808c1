/*
 * Robolectric tests that record through MainActivity's controls and check the saved WAV file, its
 * database row, the list page, the notification and the Dropbox upload. The app's requests to
 * start RecordingService2 and NotifiService are taken from the shadow application's queue and run
 * by hand through ServiceControllers, each with a new start id. Microphone feeds every AudioRecord
 * a known signal, Wave parses the saved file, and lastRow reads the newest row. The recorder's
 * threads are real, so waitFor polls, running the main looper between checks, while idleFor moves
 * the clock that the timer and the file names read.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dropbox.core.http.StandardHttpRequestor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.gartenia.android.voicerecorderpro.dropbox.DropboxClientFactory;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standins.DropboxStandInRequestor;

/**
 * The controls page records, pauses, resumes and stops through RecordingService2,
 * which hands each saved recording to the Dropbox upload. The app's package is instrumented so that
 * its System.currentTimeMillis() (timer, file names, dates) reads Robolectric's clock, which the
 * tests move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.gartenia.android.voicerecorderpro")
public class RecordingJobTest {

    /**
     * The colour of an unlit level meter row; litRows counts a row as lit when its colour differs
     * from this.
     */
    private static final int GREY = Color.parseColor("#e0e0e0");

    private final Application app = TestSupport.app();
    private final SharedPreferences prefs = TestSupport.prefs();
    private final Microphone mic = new Microphone();
    private final DropboxStandInRequestor dropbox = new DropboxStandInRequestor(new File(app.getCacheDir(), "dropbox"));

    @Before
    public void setUp() {
        // Every AudioRecord that Robolectric creates from now on reads its samples from mic.
        ShadowAudioRecord.setSourceProvider(mic);
        DropboxClientFactory.httpRequestor = dropbox;
    }

    @After
    public void restoreDropbox() {
        DropboxClientFactory.httpRequestor = StandardHttpRequestor.INSTANCE;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void tabSelectionGrowsAndShrinksTheListButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        LinearLayout content = activity.findViewById(R.id.content_main2);
        LinearLayout tabs = (LinearLayout) ((PagerSlidingTabStrip) content.getChildAt(0)).getChildAt(0);
        View listButton = activity.findViewById(R.id.floatingActionButton2);
        // The list button is invisible (alpha 0) on the first tab, fully shown on the second and
        // invisible again on the third; idleFor(1000) lets the animations finish.
        assertEquals(0f, listButton.getAlpha(), 0.01f);

        tabs.getChildAt(1).performClick();
        idleFor(1000);
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        assertEquals(1, ((ViewPager) content.getChildAt(2)).getCurrentItem());
        assertEquals(1f, listButton.getAlpha(), 0.01f);
        assertEquals(1f, listButton.getScaleX(), 0.01f);

        tabs.getChildAt(2).performClick();
        idleFor(1000);
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
        assertEquals(0f, listButton.getAlpha(), 0.01f);
    }

    @Test
    public void recordPauseResumeStopFromTheControlsSavesTheWavAndItsRow() {
        // The duration the app decodes for a recording is the real length of the newest WAV, read
        // when the app decodes it, so data9 can be checked against wavMillis.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                wavMillis(Wave.read(newestRecording())), 0));
        // openApp leaves syokai_permission_zumi unset and grants nothing, so this is a new user.
        MainActivity activity = openApp();
        View record = activity.findViewById(R.id.floatingActionButton);

        // A new user: the first tap explains and asks for the permissions, nothing is recorded.
        record.performClick();
        idle();
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.te202), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No recorder may have been started before the permissions are granted.
        assertNull(shadowOf(app).peekNextStartedService());
        // The grant is set on the shadow before the result arrives, so any permission check made
        // while handling it already passes.
        TestSupport.grantRecordingPermissions();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Record.
        ServiceController<RecordingService2> recorder = bindableRecorder();
        record.performClick();
        idleFor(1000); // the button's animations run (and move the clock) before the recorder starts
        Intent start = nextStarted(RecordingService2.class);
        // Both extras default to true here, so an intent that lacks either one fails as well.
        assertFalse(start.getBooleanExtra("pause", true) || start.getBooleanExtra("resume", true));
        // before and after bracket the recorder's start, so the start time stored in data11 must
        // fall between them.
        long before = ShadowSystem.currentTimeMillis(); // the app's clock
        recorder.withIntent(start).startCommand(0, 1);
        // More than 44 bytes, the WAV header's size, means samples are being written.
        waitFor("the recorder to write", () -> newestRecording() != null && newestRecording().length() > 44);
        long after = ShadowSystem.currentTimeMillis();
        assertTrue(prefs.getBoolean("recording_tyuu", false));
        ServiceController<NotifiService> notifier =
                Robolectric.buildService(NotifiService.class, nextStarted(NotifiService.class)).create().startCommand(0, 1);
        // Lists NotifiService as running in ActivityManager for the rest of the test.
        markRunning(NotifiService.class);
        assertEquals(app.getString(R.string.te96), text(notifier));
        idleFor(2000);
        TextView time = activity.findViewById(R.id.count_text);
        // Two seconds of clock must show as 00:00:02.
        waitFor("the elapsed time", () -> "00:00:02".equals(time.getText().toString()));
        waitFor("the level meter", () -> litRows(activity) > 0);

        // Pause: the microphone is released, the button offers resume, the notification says paused.
        activity.findViewById(R.id.floatingActionButton30).performClick();
        // The pause tap asks for a new NotifiService start and a new RecordingService2 start,
        // which are delivered with start id 2.
        notifier.withIntent(nextStarted(NotifiService.class)).startCommand(0, 2);
        recorder.withIntent(nextStarted(RecordingService2.class)).startCommand(0, 2);
        waitFor("the microphone to stop", () -> mic.record().getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        idleFor(200);
        // After a pause the button shows the resume image, float_button_img2_2.
        assertEquals(R.drawable.float_button_img2_2, imageOf(activity, R.id.floatingActionButton30));
        assertEquals(0, litRows(activity));
        assertEquals(app.getString(R.string.te131), text(notifier));
        assertTrue(prefs.getBoolean("recording_pause_tyuu", false));
        // A full minute passes while paused.
        idleFor(60_000);

        // Resume: the minute spent paused is left out of the elapsed time.
        activity.findViewById(R.id.floatingActionButton30).performClick();
        notifier.withIntent(nextStarted(NotifiService.class)).startCommand(0, 3);
        recorder.withIntent(nextStarted(RecordingService2.class)).startCommand(0, 3);
        waitFor("the microphone to restart", () -> mic.record().getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        assertEquals(R.drawable.float_button_img2, imageOf(activity, R.id.floatingActionButton30));
        assertEquals(app.getString(R.string.te96), text(notifier));
        assertFalse(prefs.getBoolean("recording_pause_tyuu", true));
        idleFor(3000);
        // Two seconds before the pause plus three after it give 00:00:05; the 60 paused seconds
        // are not counted.
        waitFor("the elapsed time without the pause", () -> "00:00:05".equals(time.getText().toString()));

        // End.
        activity.findViewById(R.id.floatingActionButton20).performClick();
        // The queue of stopped services lists RecordingService2 after the end tap and
        // NotifiService once the recorder is destroyed.
        assertEquals(RecordingService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        recorder.destroy();
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("00:00:00", time.getText().toString());
        assertEquals(0, litRows(activity));
        assertFalse(prefs.getBoolean("recording_tyuu", true));

        ContentValues row = lastRow();
        long started = row.getAsLong("data11");
        assertTrue(started >= before && started <= after);
        File wav = newestRecording();
        // The file name is built from the start time, as Rec_ followed by the date, an underscore,
        // the time to the second, and .wav.
        assertEquals(format("'Rec'_yyyyMMdd_HHmmss'.wav'", started), wav.getName());
        Wave wave = Wave.read(wav);
        // The sample_rate default of 3 selects 22050 Hz, and the recording is mono.
        assertEquals(22050, wave.rate);
        assertEquals(1, wave.channels);
        assertTrue(wave.samples.length > 0);
        // Every sample must match the saw-tooth at its index, so no samples were lost or repeated
        // across the pause and resume.
        for (int i = 0; i < wave.samples.length; i++) {
            assertEquals("sample " + i, TestSupport.sample(i), wave.samples[i]);
        }

        // Each date column is the start time in its own pattern, formatted with the default locale
        // and time zone.
        String[][] dates = {{"data1", "yyyy'/'MM'/'dd"}, {"data2", "MMM dd , yyy"}, {"data3", "yyyyMMddHHmmss"},
                {"data4", "HH':'mm"}, {"data5", "'Rec'_yyyyMMdd_HHmmss"}, {"data8", "yyyyMMdd"}};
        for (String[] d : dates) {
            assertEquals(d[0], format(d[1], started), row.getAsString(d[0]));
        }
        assertEquals("wav", row.getAsString("data6"));
        assertEquals(wav.getPath(), row.getAsString("data7"));
        // data9 holds the decoded length in whole seconds as HH:MM:SS.
        assertEquals(clock(wavMillis(wave) / 1000), row.getAsString("data9"));
        assertEquals(megabytes(wav.length()) + " MB", row.getAsString("data10"));
        assertEquals("0", row.getAsString("data12"));
        // 22050 / 1000 in integer division gives the 22 in "22 kHz".
        assertEquals("22 kHz", row.getAsString("data13"));
        assertEquals("./VoiceRecorder", row.getAsString("data15"));
        // data16 is "1" for mono and "0" for stereo, as the settings test below also checks.
        assertEquals("1", row.getAsString("data16"));

        // The list page is rebuilt and shows the new recording.
        idleFor(600);
        waitFor("the list to load", () -> {
            StickyListHeadersListView list = activity.findViewById(R.id.listView);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        StickyListHeadersListView list = activity.findViewById(R.id.listView);
        // The first row's text1 shows the name stored in data5.
        View shown = list.getAdapter().getView(0, null, list.getWrappedList());
        assertEquals(row.getAsString("data5"), ((TextView) shown.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void firstTapRecordsWhenThePermissionsWereGrantedBeforeFirstUse() {
        TestSupport.grantRecordingPermissions();
        MainActivity activity = openApp();
        ServiceController<RecordingService2> recorder = recordFromControls(activity);
        activity.findViewById(R.id.floatingActionButton20).performClick();
        recorder.destroy();
        assertEquals(1, TestSupport.rows());
    }

    @Test
    public void endedRecordingIsUploadedToDropboxButNotWithoutWifiWhenWifiOnly() throws IOException {
        // An access token enables the upload; Wi-Fi-only upload is off by default.
        prefs.edit().putString("access-token", "token").apply();
        MainActivity activity = openWithPermissions();
        ServiceController<RecordingService2> recorder = recordFromControls(activity);
        activity.findViewById(R.id.floatingActionButton20).performClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the upload runs within destroy()
        recorder.destroy();
        File wav = newestRecording();
        // The uploaded copy at "/" plus the file name must equal the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(wav.toPath()),
                Files.readAllBytes(dropbox.fileAt("/" + wav.getName()).toPath()));

        // With Wi-Fi-only on and Wi-Fi disabled, a new recording must not be uploaded, even though
        // uploads now run inline.
        prefs.edit().putBoolean("wifi_tyuu_nomi_upload", true).apply();
        wifi(WifiManager.WIFI_STATE_DISABLED);
        recordOnce(() -> { });
        assertFalse(dropbox.fileAt("/" + newestRecording().getName()).exists());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void microphoneInUseSavesNothingAndShowsTheConflictDialog() {
        MainActivity activity = openWithPermissions();
        // MediaRecorder.start throws under BusyMicrophone, and the recorder stops itself.
        ServiceController<RecordingService2> recorder = recordUntilItStopsItself(activity);
        recorder.destroy();
        idleFor(1000);

        // tyouhuku is set, recording_tyuu is cleared and no file or row is left behind.
        assertTrue(prefs.getBoolean("tyouhuku", false));
        assertFalse(prefs.getBoolean("recording_tyuu", true));
        assertNull(newestRecording());
        assertEquals(0, TestSupport.rows());
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.count_text)).getText().toString());
        // The controls return to their idle state: only the record button is shown.
        assertTrue(shown(activity.findViewById(R.id.floatingActionButton)));
        assertFalse(shown(activity.findViewById(R.id.floatingActionButton20)));
        assertFalse(shown(activity.findViewById(R.id.floatingActionButton30)));

        Intent conflict = shadowOf(app).getNextStartedActivity();
        assertEquals(KyougouDialogActivity.class.getName(), conflict.getComponent().getClassName());
        FragmentActivity dialogHost = Robolectric.buildActivity(KyougouDialogActivity.class, conflict).setup().get();
        idle();
        // KyougouDialogActivity shows its dialog fragment under the tag "dialog"; dialog_button2
        // closes it and finishes the host.
        DialogFragment dialog = (DialogFragment) dialogHost.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.dialog_button2).performClick();
        idle();
        assertTrue(dialogHost.isFinishing());
    }

    @Test
    @Config(shadows = NoSuchRate.class)
    public void recorderThatCannotStartSavesNothingAndEndsAsAConflict() {
        MainActivity activity = openWithPermissions();
        ServiceController<RecordingService2> recorder = recordUntilItStopsItself(activity);
        // Drains every service start the app requested; none of them may be NotifiService, because
        // a recorder that never starts shows no notification.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(NotifiService.class.getName()));
        }
        recorder.destroy();
        idleFor(1000);

        assertEquals(0, TestSupport.rows());
        assertFalse(prefs.getBoolean("recording_tyuu", true));
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.count_text)).getText().toString());
        assertTrue(shown(activity.findViewById(R.id.floatingActionButton)));
        assertEquals(KyougouDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** AudioRecord on a device without the chosen sample rate: it has no buffer size and cannot start. */
    @Implements(AudioRecord.class)
    public static class NoSuchRate {
        /**
         * Returned for every rate, channel setting and format, so no AudioRecord can get a buffer
         * size.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    /** Robolectric's MediaRecorder while another app holds the microphone: start fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Raised on every start, as happens when another app holds the microphone.
            throw new IllegalStateException("start failed: microphone in use");
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void elapsedTimeIsShownAsHoursMinutesSeconds() {
        MainActivity activity = openWithPermissions();
        ServiceController<RecordingService2> recorder = recordFromControls(activity);
        TextView time = activity.findViewById(R.id.count_text);
        // Clock steps to 7 s, 12 s, 65 s, 725 s, 3725 s and 36610 s after the start.
        int[] steps = {7, 5, 53, 660, 3000, 32885};
        // The steps add up to 7, 12, 65, 725, 3725 and 36610 seconds; for example, 3725 s is 1 h,
        // 2 min and 5 s, which shows as 01:02:05.
        String[] expected = {"00:00:07", "00:00:12", "00:01:05", "00:12:05", "01:02:05", "10:10:10"};
        for (int i = 0; i < steps.length; i++) {
            idleFor(steps[i] * 1000L);
            String want = expected[i];
            waitFor("elapsed " + want, () -> want.equals(time.getText().toString()));
            // The recording_count preference must carry the same text as the screen.
            assertEquals(want, prefs.getString("recording_count", null));
        }
        recorder.destroy();
    }

    @Test
    public void levelMeterLightsOneRowPerTenPercent() {
        MainActivity activity = openWithPermissions();
        ServiceController<RecordingService2> recorder = recordFromControls(activity);
        // Each pair is a level in percent and the rows it lights: the floor of the level over ten,
        // except that any level from 1 to 19 lights one row, and 100 lights all ten.
        int[][] levelToRows = {{0, 0}, {1, 1}, {19, 1}, {20, 2}, {39, 3}, {40, 4}, {55, 5}, {60, 6},
                {79, 7}, {80, 8}, {90, 9}, {99, 9}, {100, 10}};
        for (int[] c : levelToRows) {
            // ceil keeps the peak at or above the percentage, for example 20 % gives ceil(6553.4)
            // = 6554.
            mic.peak = (int) Math.ceil(c[0] * 32767 / 100.0);
            // Waits for two more reads, because the read in progress when the peak changed may
            // still carry the old one.
            int after = mic.reads.get() + 2;
            waitFor("level " + c[0], () -> mic.reads.get() >= after);
            idle();
            assertEquals("rows lit at level " + c[0], c[1], litRows(activity));
        }
        recorder.destroy();
    }

    @Test
    public void rateSourceAndStereoSettingsConfigureTheRecorder() {
        // The sample_rate setting picks index setting - 1 in this table.
        int[] hz = {44100, 32000, 22050, 16000, 11025};
        // record_source picks index setting - 1; settings 1 and 7 both use MIC.
        int[] sources = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_CALL,
                MediaRecorder.AudioSource.VOICE_DOWNLINK, MediaRecorder.AudioSource.VOICE_UPLINK,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC};
        for (int setting = 1; setting <= 7; setting++) {
            // Settings 1 to 7 cycle the rate index through 0 to 4 and then 0 and 1, and odd
            // settings are stereo; for example, setting 6 gives 44100 Hz, VOICE_RECOGNITION and
            // mono.
            int rate = (setting - 1) % 5;
            boolean stereo = setting % 2 == 1;
            settings(rate + 1, setting, stereo);
            ContentValues row = recordOnce(() -> { });
            AudioRecord input = mic.record();
            Wave wave = Wave.read(newestRecording());
            String label = "setting " + setting;
            assertEquals(label, sources[setting - 1], input.getAudioSource());
            assertEquals(label, hz[rate], input.getSampleRate());
            assertEquals(label, hz[rate], wave.rate);
            assertEquals(label, hz[rate] / 1000 + " kHz", row.getAsString("data13"));
            assertEquals(label, stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                    input.getChannelConfiguration());
            assertEquals(label, stereo ? 2 : 1, wave.channels);
            assertEquals(label, stereo ? 0 : 1, (int) row.getAsInteger("data16"));
        }
    }

    @Test
    public void storedDurationIsHoursMinutesSecondsOfTheDecodedLength() {
        // The decoded length is cut to whole seconds, so 9,999 ms is stored as 00:00:09.
        int[] millis = {0, 9_999, 42_000, 65_000, 725_000, 3_725_000, 36_610_000};
        String[] expected = {"00:00:00", "00:00:09", "00:00:42", "00:01:05", "00:12:05", "01:02:05", "10:10:10"};
        // Setting 3 with source 1 in mono gives 22050 Hz from MIC.
        settings(3, 1, false);
        for (int i = 0; i < millis.length; i++) {
            int decoded = millis[i];
            // Each recording decodes to this iteration's fixed length, whatever its real size.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(decoded, 0));
            assertEquals(expected[i], recordOnce(() -> { }).getAsString("data9"));
        }
    }

    @Test
    public void storedSizeIsRoundedToATenthOfAMegabyteButNeverZero() {
        settings(5, 1, false);
        // At 11025 Hz mono with 50 ms between reads the file stays below 0.05 MB, which rounds to
        // 0.0 and is stored as 0.1.
        mic.pauseMillis = 50;
        ContentValues tiny = recordOnce(() -> { });
        assertTrue(newestRecording().length() < 0.05 * 1024 * 1024);
        assertEquals("0.1 MB", tiny.getAsString("data10"));

        settings(1, 1, true);
        mic.pauseMillis = 1;
        // At 44100 Hz stereo with 1 ms between reads the file quickly grows past 300,000 bytes.
        ContentValues large = recordOnce(() -> waitFor("0.3 MB", () -> newestRecording().length() > 300_000));
        long bytes = newestRecording().length();
        assertEquals(megabytes(bytes) + " MB", large.getAsString("data10"));
    }

    @Test
    public void uploadNeedsATokenAndUnderWifiOnlyAWifiThatIsOnOrTurningOn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings(3, 1, false);
        wifi(WifiManager.WIFI_STATE_ENABLED);
        recordOnce(() -> { });
        // With Wi-Fi on but no token, nothing is uploaded.
        assertFalse("no token", dropbox.fileAt("/" + newestRecording().getName()).exists());

        prefs.edit().putString("access-token", "token").putBoolean("wifi_tyuu_nomi_upload", true).apply();
        int[] states = {WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING,
                WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_UNKNOWN};
        // Under Wi-Fi-only, a Wi-Fi that is enabled or enabling allows the upload, while one that
        // is disabling or in an unknown state does not.
        boolean[] uploaded = {true, true, false, false};
        for (int i = 0; i < states.length; i++) {
            wifi(states[i]);
            recordOnce(() -> { });
            assertEquals("Wi-Fi state " + states[i], uploaded[i], dropbox.fileAt("/" + newestRecording().getName()).exists());
        }
    }

    // ---------------------------------------------------------------- helpers

    private void wifi(int state) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiState(state);
    }

    /** Robolectric's AudioRecord input: TestSupport's saw-tooth, or a square wave of a given peak. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
        /**
         * Each AudioRecord that asked for a source, in first-seen order; the list is copy-on-write
         * because the provider is called from the threads that read the AudioRecord while the test
         * reads the list.
         */
        final List<AudioRecord> records = new CopyOnWriteArrayList<>();
        /**
         * The number of reads so far; the level meter test waits on it.
         */
        final AtomicInteger reads = new AtomicInteger();
        /**
         * -1 selects the saw-tooth; any value of 0 or more gives a square wave of that peak.
         */
        volatile int peak = -1;
        /**
         * The sleep after each read, which sets how fast the file grows.
         */
        volatile int pauseMillis = 5;
        /**
         * The saw-tooth's sample index; it carries on across recordings, so only the first
         * saw-tooth recording of a test starts at sample 0.
         */
        private int next;
        private final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                int p = peak;
                for (int i = 0; i < size; i++) {
                    // The square wave alternates +p and -p by position within the buffer.
                    data[offset + i] = p < 0 ? TestSupport.sample(next++) : (short) (i % 2 == 0 ? p : -p);
                }
                TestSupport.sleep(pauseMillis);
                return size;
            }
        };

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
            // The provider may be asked again for the same AudioRecord, so each one is added only
            // once.
            if (!records.contains(record)) {
                records.add(record);
            }
            return source;
        }

        /** The input of the newest recording. */
        AudioRecord record() {
            return records.get(records.size() - 1);
        }
    }

    /** A PCM WAV file as written: format fields and 16-bit samples. */
    private static final class Wave {
        int channels;
        int rate;
        short[] samples;

        /**
         * Expects the canonical 44-byte header with the data chunk directly after the fmt chunk;
         * any other layout fails the size checks.
         */
        static Wave read(File file) {
            ByteBuffer b;
            try {
                b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            assertEquals("RIFF", new String(b.array(), 0, 4));
            // The RIFF size at offset 4 is the file length minus 8, and the data size at offset 40
            // is the file length minus 44.
            assertEquals(b.capacity() - 8, b.getInt(4));
            assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
            assertEquals(b.capacity() - 44, b.getInt(40));
            Wave w = new Wave();
            // The channel count is at offset 22 and the sample rate at 24; stereo samples stay
            // interleaved in samples.
            w.channels = b.getShort(22);
            w.rate = b.getInt(24);
            w.samples = new short[(b.capacity() - 44) / 2];
            b.position(44);
            b.asShortBuffer().get(w.samples);
            return w;
        }
    }

    private static int wavMillis(Wave w) {
        // Frames are samples divided by channels, and milliseconds are frames times 1000 divided
        // by the rate; for example, 44100 mono samples at 22050 Hz give 2000 ms.
        return (int) (w.samples.length / w.channels * 1000L / w.rate);
    }

    private static String clock(long seconds) {
        // For example, 3725 seconds give 01:02:05.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static double megabytes(long bytes) {
        // 104857.6 bytes is a tenth of 1,048,576, so 350,000 bytes give 3.34 tenths, rounded to 3,
        // which is 0.3; anything that rounds to 0 is raised to 0.1.
        return Math.max(0.1, Math.round(bytes / 104857.6) / 10.0);
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private void settings(int sampleRate, int source, boolean stereo) {
        // Also turns off statusbar_control and points save_dir at VoiceRecorder on external
        // storage.
        prefs.edit().putString("save_dir", new File(Environment.getExternalStorageDirectory(), "VoiceRecorder").getPath())
                .putInt("sample_rate", sampleRate).putInt("record_source", source)
                .putBoolean("record_stereo", stereo).putBoolean("statusbar_control", false).apply();
    }

    /** Starts RecordingService2 as the record button does, lets it record, stops it; returns the row. */
    private ContentValues recordOnce(Runnable whileRecording) {
        idleFor(1000); // a new file name each second
        // A new recording is recognised by a name that differs from the newest one before the
        // start.
        String before = newestRecording() == null ? "" : newestRecording().getName();
        // Carries the same extras as a fresh start from the record button.
        Intent start = new Intent(app, RecordingService2.class).putExtra("pause", false).putExtra("resume", false);
        ServiceController<RecordingService2> recorder =
                Robolectric.buildService(RecordingService2.class, start).create().startCommand(0, 1);
        waitFor("the recorder to write", () -> newestRecording() != null
                && !newestRecording().getName().equals(before) && newestRecording().length() > 44);
        whileRecording.run();
        recorder.destroy();
        ContentValues row = lastRow();
        // The last row must belong to this recording's file.
        assertEquals(newestRecording().getPath(), row.getAsString("data7"));
        return row;
    }

    /** A user who granted the permissions at an earlier tap. */
    private MainActivity openWithPermissions() {
        // Setting syokai_permission_zumi skips the explanation dialog on the first tap.
        prefs.edit().putBoolean("syokai_permission_zumi", true).apply();
        TestSupport.grantRecordingPermissions();
        return openApp();
    }

    private static MainActivity openApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        // Each frame (redraw) moves Robolectric's clock by this much; 1 ms instead of 15 keeps the
        // app's clock close to what the test sets while it waits for the recorder's threads.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        return activity;
    }

    private ServiceController<RecordingService2> recordFromControls(MainActivity activity) {
        ServiceController<RecordingService2> recorder = tapRecord(activity);
        waitFor("the recorder to write", () -> newestRecording() != null && newestRecording().length() > 44);
        return recorder;
    }

    /** Taps record and runs the recorder that the app started until it stops itself. */
    private ServiceController<RecordingService2> recordUntilItStopsItself(MainActivity activity) {
        ServiceController<RecordingService2> recorder = tapRecord(activity);
        // Waits for RecordingService2 to call stopSelf.
        waitFor("the recorder to stop itself", () -> shadowOf(recorder.get()).isStoppedBySelf());
        return recorder;
    }

    /** Taps record on the controls page and starts the recorder that the app asked for. */
    private ServiceController<RecordingService2> tapRecord(MainActivity activity) {
        // The binding must exist before the tap, since the tap binds to the recorder.
        ServiceController<RecordingService2> recorder = bindableRecorder();
        activity.findViewById(R.id.floatingActionButton).performClick();
        idleFor(1000);
        return recorder.withIntent(nextStarted(RecordingService2.class)).startCommand(0, 1);
    }

    /** A created RecordingService2 that the controls page's bindService reaches. */
    private ServiceController<RecordingService2> bindableRecorder() {
        Intent bind = new Intent(app, RecordingService2.class);
        ServiceController<RecordingService2> recorder = Robolectric.buildService(RecordingService2.class, bind).create();
        // Any bindService call with this intent receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RecordingService2.class), recorder.get().onBind(bind));
        return recorder;
    }

    private Intent nextStarted(Class<?> service) {
        // Any other service starts met on the way are dropped from the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        fail("nothing started " + service.getSimpleName());
        // Never reached, because fail throws.
        return null;
    }

    private void markRunning(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        // Replaces the list of running services with just this one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
    }

    private static boolean shown(View button) {
        // A button can be VISIBLE but animated to zero alpha or scale, so all three values are
        // checked.
        return button.getVisibility() == View.VISIBLE && button.getAlpha() > 0.5f && button.getScaleX() > 0.5f;
    }

    private static String text(ServiceController<NotifiService> notifier) {
        // Reads the text of the last notification the service showed in the foreground.
        Notification n = shadowOf(notifier.get()).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static int imageOf(MainActivity activity, int id) {
        // The id of the drawable resource the image was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lit rows of the level meter, counted from the bottom row up to the first unlit one. */
    private static int litRows(MainActivity activity) {
        int[] ids = {R.id.volume_block1, R.id.volume_block2, R.id.volume_block3, R.id.volume_block4, R.id.volume_block5,
                R.id.volume_block6, R.id.volume_block7, R.id.volume_block8, R.id.volume_block9, R.id.volume_block10};
        int lit = 0;
        // Counting stops at the first row that has no ColorDrawable or is grey, so lit rows above
        // a gap are not counted.
        while (lit < ids.length && activity.findViewById(ids[lit]).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) activity.findViewById(ids[lit]).getBackground()).getColor() != GREY) {
            lit++;
        }
        return lit;
    }

    private File newestRecording() {
        // The names end in date then time, so the greatest name is the newest file; the result is
        // null when the folder is missing or holds no recording.
        File[] files = new File(prefs.getString("save_dir", "")).listFiles((dir, n) -> n.matches("Rec_\\d{8}_\\d{6}\\.wav"));
        return files == null ? null : Arrays.stream(files).max(Comparator.comparing(File::getName)).orElse(null);
    }

    private ContentValues lastRow() {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        // The highest _id is the row inserted last.
        try (Cursor c = db.query("mytable", null, null, null, null, null, "_id DESC", "1")) {
            assertTrue("a row in mytable", c.moveToFirst());
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        } finally {
            db.close();
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Runs the main looper between checks so that work posted by the recorder's threads
        // reaches the views.
        TestSupport.waitFor(what, RecordingJobTest::idle, condition);
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves Robolectric's clock forward and runs every task that comes due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
