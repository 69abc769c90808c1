/*
 * Robolectric tests for the status-bar notification and for the receivers that restore it after
 * boot or an update. deliver() stands in for Android's service dispatch: it keeps one
 * ServiceController per class in running and creates it on the first start. pump() passes on the
 * starts and stops the app recorded, and waitFor calls it repeatedly until a condition holds,
 * because recording runs on other threads. setUp seeds the recording prefs and replaces the
 * microphone with generated samples, keeping the newest AudioRecord in input. Taps build the
 * activity behind an action's PendingIntent, the layout test walks a table of states, and the
 * receiver test fakes ActivityManager's running-service list.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The status-bar notification's actions reach RecordingService2 through the
 * NotifiRecord*Activity and *Service pairs; boot and update broadcasts bring the notification back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.gartenia.android.voicerecorderpro")
public class StatusBarJobTest {

    /**
     * Matched against component class names in pump(); a started intent for any other class is
     * dropped.
     */
    private static final List<String> THIS_JOB = List.of(NotifiService.class.getName(),
            NotifiRecordStartService.class.getName(), NotifiRecordStopService.class.getName(),
            NotifiRecordPauseService.class.getName(), NotifiRecordResumeService.class.getName(),
            RecordingService2.class.getName());

    private final Application app = TestSupport.app();
    private final SharedPreferences prefs = TestSupport.prefs();
    /** Services as Android keeps them: one instance per class while it runs. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Class names in delivery order; every deliver() call appends, so the permission test can see
     * exactly which service received a command.
     */
    private final List<String> delivered = new ArrayList<>();
    /**
     * Written by the source provider on whatever thread creates the AudioRecord and read by
     * waitFor conditions on the test thread, hence volatile.
     */
    private volatile AudioRecord input;
    /**
     * Increases by one on each delivered command, so startIds run from 1 as they do under Android.
     */
    private int startId;

    @Before
    public void setUp() {
        // The recording setup: a VoiceRecorder folder in external storage, sample_rate 3,
        // record_source 1, mono, not recording, and status-bar control on.
        prefs.edit().putString("save_dir", new File(Environment.getExternalStorageDirectory(), "VoiceRecorder").getPath())
                .putInt("sample_rate", 3).putInt("record_source", 1).putBoolean("record_stereo", false)
                .putBoolean("recording_tyuu", false).putBoolean("statusbar_control", true).apply();
        // Fills each requested run with TestSupport.sample values from a counter that keeps
        // counting, so consecutive reads continue the same signal. Every read is a full read, and
        // the 5 ms sleep paces the recording loop.
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = TestSupport.sample(next++);
                }
                TestSupport.sleep(5);
                return size;
            }
        };
        // Runs for each AudioRecord the app creates, so input always holds the newest one.
        ShadowAudioRecord.setSourceProvider(record -> {
            input = record;
            return microphone;
        });
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void notificationActionsStartPauseResumeAndStopTheRecorder() {
        // Permissions are granted so that the start action records instead of opening the
        // permission check.
        TestSupport.grantRecordingPermissions();
        // The statusbar_control extra makes NotifiService post the idle notification, te126.
        deliver(new Intent(app, NotifiService.class).putExtra("statusbar_control", true));
        assertEquals(app.getString(R.string.te126), text(notification()));

        tap(R.string.te127);
        // The start reaches RecordingService2 only after pump() delivers the intermediate service
        // starts, which is why this waits and does not assert at once.
        waitFor("the recording", () -> input != null && input.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        assertTrue(prefs.getBoolean("recording_tyuu", false));
        waitFor("the recording notification", () -> app.getString(R.string.te96).equals(text(notification())));

        tap(R.string.te129);
        // Pausing stops the AudioRecord and sets recording_pause_tyuu; resuming clears that flag
        // and records again.
        waitFor("the pause", () -> input.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        assertTrue(prefs.getBoolean("recording_pause_tyuu", false));
        waitFor("the paused notification", () -> app.getString(R.string.te131).equals(text(notification())));

        tap(R.string.te130);
        waitFor("the resume", () -> input.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        assertFalse(prefs.getBoolean("recording_pause_tyuu", true));
        waitFor("the recording notification", () -> app.getString(R.string.te96).equals(text(notification())));

        tap(R.string.te128);
        // Waits until RecordingService2 has left running and TestSupport.rows() returns 1.
        waitFor("the saved recording", () -> !running.containsKey(RecordingService2.class.getName())
                && TestSupport.rows() == 1);
        assertFalse(prefs.getBoolean("recording_tyuu", true));
        waitFor("the idle notification", () -> app.getString(R.string.te126).equals(text(notification())));
        // File names follow Rec_, eight digits, an underscore, six digits and .wav. A size above
        // 44 bytes means data beyond the standard WAV header.
        File[] saved = new File(prefs.getString("save_dir", "")).listFiles((dir, name) -> name.matches("Rec_\\d{8}_\\d{6}\\.wav"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 44);
    }

    @Test
    public void bootBringsBackTheStatusBarControl() {
        // The package is set so that only this app's receivers get the broadcast, and idle() lets
        // them run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifiService.class.getName(), started.getComponent().getClassName());
        // The receiver only asked for the start; delivering it here makes NotifiService post its
        // notification.
        deliver(started);
        Notification shown = notification();
        assertEquals(app.getString(R.string.te126), text(shown));
        assertEquals(R.mipmap.icon_notifi, shown.icon);
        assertEquals(NotificationCompat.PRIORITY_MIN, shown.priority);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void receiversStartTheNotificationOnlyWhenSetOnNotRunningAndForTheirAction() {
        // The receivers are called directly, so each onReceive can be checked on its own.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);

        // UpdateBroadcastReceiver starts NotifiService for MY_PACKAGE_REPLACED only.
        // PACKAGE_REPLACED and BOOT_COMPLETED start nothing, and peek leaves the queue untouched.
        new UpdateBroadcastReceiver().onReceive(app, replaced);
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        new UpdateBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        new UpdateBroadcastReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).peekNextStartedService());

        // Once NotifiService is listed as running, neither receiver starts it again.
        markRunning(NotifiService.class);
        new StartupReceiver().onReceive(app, boot);
        new UpdateBroadcastReceiver().onReceive(app, replaced);
        assertNull(shadowOf(app).peekNextStartedService());

        // With no arguments the list is emptied, so here only the switched-off pref blocks the
        // start.
        markRunning();
        prefs.edit().putBoolean("statusbar_control", false).apply();
        new StartupReceiver().onReceive(app, boot);
        new UpdateBroadcastReceiver().onReceive(app, replaced);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void notificationLayoutFollowsTheState() {
        String rec = app.getString(R.string.te127);
        String stop = app.getString(R.string.te128);
        String pause = app.getString(R.string.te129);
        String resume = app.getString(R.string.te130);
        // Maps each action title to the activity its PendingIntent must open.
        Map<String, Class<?>> opens = Map.of(rec, NotifiRecordStartActivity.class, stop, NotifiRecordStopActivity.class,
                pause, NotifiRecordPauseActivity.class, resume, NotifiRecordResumeActivity.class);
        // {status bar control, recording_tyuu, extra} -> text, icon, priority, actions
        Object[][] cases = {
                {true, false, null, R.string.te126, R.mipmap.icon_notifi, NotificationCompat.PRIORITY_MIN, new String[] {rec, stop, pause}},
                {true, false, "recording", R.string.te96, R.mipmap.recording, NotificationCompat.PRIORITY_MAX, new String[] {rec, stop, pause}},
                {true, true, null, R.string.te96, R.mipmap.recording, NotificationCompat.PRIORITY_MAX, new String[] {rec, stop, pause}},
                {true, true, "pause", R.string.te131, R.mipmap.recording, NotificationCompat.PRIORITY_MAX, new String[] {rec, stop, resume}},
                {true, false, "pause", R.string.te126, R.mipmap.recording, NotificationCompat.PRIORITY_MIN, new String[] {rec, stop, resume}},
                {false, true, null, R.string.te96, R.mipmap.recording, NotificationCompat.PRIORITY_MAX, new String[] {stop, pause}},
                {false, true, "pause", R.string.te131, R.mipmap.recording, NotificationCompat.PRIORITY_MAX, new String[] {stop, resume}},
                {false, true, "resume", R.string.te96, R.mipmap.recording, NotificationCompat.PRIORITY_MAX, new String[] {stop, pause}},
        };
        // Every case goes to the same running NotifiService, so this checks how one instance
        // updates. For example, control off, recording on and extra "pause" give te131, the
        // recording icon, PRIORITY_MAX, and only the stop and resume actions.
        for (Object[] c : cases) {
            String label = "control=" + c[0] + " recording=" + c[1] + " extra=" + c[2];
            prefs.edit().putBoolean("statusbar_control", (Boolean) c[0]).putBoolean("recording_tyuu", (Boolean) c[1]).apply();
            Intent command = new Intent(app, NotifiService.class);
            if (c[2] != null) {
                command.putExtra((String) c[2], true);
            }
            deliver(command);
            Notification shown = notification();
            assertEquals(label, app.getString((Integer) c[3]), text(shown));
            assertEquals(label, (int) (Integer) c[4], shown.icon);
            assertEquals(label, (int) (Integer) c[5], shown.priority);
            assertArrayEquals(label, (String[]) c[6], actionTitles(shown));
            for (String title : (String[]) c[6]) {
                assertEquals(label, opens.get(title).getName(), target(shown, title).getComponent().getClassName());
            }
        }

        // With the floating button on, the button is told on each start and restarted on the way out.
        prefs.edit().putBoolean("floating_button", true).apply();
        // Nothing is pending before the start, so the next started service below comes from this
        // delivery.
        assertNull(shadowOf(app).peekNextStartedService());
        deliver(new Intent(app, NotifiService.class));
        // With the floating button on, each start of NotifiService sends out a start intent whose
        // notifi_delete extra is true.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("notifi_delete", false));
        // Destroying NotifiService, as a stop would, makes it start FloatButtonService with the
        // phantom extra.
        running.remove(NotifiService.class.getName()).destroy();
        Intent handover = shadowOf(app).getNextStartedService();
        assertEquals(FloatButtonService.class.getName(), handover.getComponent().getClassName());
        assertTrue(handover.getBooleanExtra("phantom", false));
    }

    @Test
    public void staleActionsOutsideARecordingDoNothing() {
        // recording_pause_tyuu is set but recording_tyuu is not, so stop, pause and resume find no
        // recording and just finish.
        prefs.edit().putBoolean("recording_pause_tyuu", true).apply();
        for (Class<? extends Activity> action : List.of(NotifiRecordStopActivity.class,
                NotifiRecordPauseActivity.class, NotifiRecordResumeActivity.class)) {
            assertTrue(Robolectric.buildActivity(action).setup().get().isFinishing());
        }
        prefs.edit().putBoolean("recording_tyuu", true).apply();
        // With a recording already under way, the start action also finishes without effect. The
        // 100 ms sleep gives any background work time before the checks that nothing was started
        // and both flags are unchanged.
        assertTrue(Robolectric.buildActivity(NotifiRecordStartActivity.class).setup().get().isFinishing());
        TestSupport.sleep(100);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(prefs.getBoolean("recording_tyuu", false));
        assertTrue(prefs.getBoolean("recording_pause_tyuu", false));
    }

    @Test
    public void startActionWithoutPermissionsOpensThePermissionCheck() {
        // No permissions are granted in this test. The start activity sets recording_tyuu first;
        // pump() then hands the start to NotifiRecordStartService, which opens
        // PermissionCheckActivity and clears the flag again.
        Robolectric.buildActivity(NotifiRecordStartActivity.class).setup();
        assertTrue(prefs.getBoolean("recording_tyuu", false));
        waitFor("the start service", () -> !delivered.isEmpty());
        assertEquals(List.of(NotifiRecordStartService.class.getName()), delivered);
        assertEquals(PermissionCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("recording_tyuu", true));
    }

    // ---------------------------------------------------------------- helpers

    /** Runs a started service's command on its running instance (made on first start), as Android does. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // A service that is already in running receives the command on the same instance, as
        // Android does for a running service.
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
        }
        delivered.add(name);
        // Flags are 0 and startId is new on each call.
        service.withIntent(intent).startCommand(0, ++startId);
        // A service that called stopSelf during the command is destroyed and removed, so the next
        // start creates a fresh instance.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            running.remove(name).destroy();
        }
    }

    /**
     * Lets the app run: delivers the starts and stops it asked for to the services of this job (the
     * widget and floating button are other jobs) and idles the main looper.
     */
    private void pump() {
        // Idling first lets posted code record its starts before the queue is read.
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (THIS_JOB.contains(i.getComponent().getClassName())) {
                deliver(i);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a service that is not in running, such as one from another job, is
            // ignored.
            ServiceController<? extends Service> stopped = running.remove(i.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        // Idles again for work posted by the commands just delivered.
        idle();
    }

    /** Taps the notification action with this title, as the status bar does: starts its activity. */
    private void tap(int title) {
        // Uses the notification of the running NotifiService, so NotifiService must have been
        // delivered first.
        Intent intent = target(notification(), app.getString(title));
        Class<? extends Activity> activity;
        try {
            activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Each action activity must finish right away, having passed the command on.
        assertTrue(Robolectric.buildActivity(activity, intent).setup().get().isFinishing());
    }

    private Notification notification() {
        // The notification NotifiService last passed to startForeground.
        return shadowOf(running.get(NotifiService.class.getName()).get()).getLastForegroundNotification();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String[] actionTitles(Notification n) {
        return Arrays.stream(n.actions).map(a -> a.title.toString()).toArray(String[]::new);
    }

    private static Intent target(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(title)) {
                PendingIntent pending = a.actionIntent;
                // Every action must open an activity; a broadcast or service PendingIntent fails
                // here.
                assertTrue(shadowOf(pending).isActivityIntent());
                return shadowOf(pending).getSavedIntent();
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no action " + title);
        return null;
    }

    private void markRunning(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> s : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, s);
            list.add(info);
        }
        // Replaces ActivityManager's running-service list, which is what the receivers read to see
        // if NotifiService is running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private void waitFor(String what, BooleanSupplier condition) {
        // Between checks TestSupport.waitFor runs pump(), and the label names the condition that
        // failed.
        TestSupport.waitFor(what, this::pump, condition);
    }

    private static void idle() {
        // Runs every task now due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
