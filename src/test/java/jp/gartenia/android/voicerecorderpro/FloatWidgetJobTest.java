/*
 * Drives recording from the floating overlay button and from the home-screen widget, checking the
 * images shown, the services started and stopped, the recording_tyuu preference, and the WAV file
 * and mytable row left afterwards. Services are not started automatically: each test pulls the
 * queued intents with nextStarted and builds the matching service itself, in order. The main
 * looper is advanced with idle to step past time-based behaviour such as the one-tap-per-second
 * rule. setUp fixes the save folder and permissions and installs a test microphone, and WidgetHost
 * supplies the provider-wide widget update.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The floating record button and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FloatWidgetJobTest.WidgetHost.class)
public class FloatWidgetJobTest {

    /**
     * Must equal the action on the tap PendingIntent; tapWidget looks that PendingIntent up by
     * this action with FLAG_NO_CREATE, so a different string finds nothing.
     */
    private static final String WIDGET_TOUCH = "jp.gartenia.android.voicerecorderpro.intent.ACTION_WIDGET_TOUCH";

    /**
     * The home screen's part that Robolectric leaves out: an update sent for a provider redraws
     * every widget of that provider, as the system's widget service does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id update, so each id the shadow holds for the provider gets the
            // views, and getViewFor then returns the redrawn layout.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Its shadow keeps the queues of started and stopped services and activities that every test
     * reads.
     */
    private final Application app = TestSupport.app();
    private File saveDir;

    @Before
    public void setUp() {
        // recordedBytes and assertSavedRecording look for the Rec_ file in this folder, so the
        // same path is written to save_dir below.
        saveDir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
        // commit writes synchronously, so the services built afterwards read these values.
        TestSupport.prefs().edit().putString("save_dir", saveDir.getPath()).putInt("sample_rate", 3)
                .putBoolean("record_stereo", false).commit();
        // Without these grants a widget tap goes to PermissionCheckActivity, as the test without
        // permissions shows.
        TestSupport.grantRecordingPermissions();
        // assertSavedRecording compares the saved samples against this microphone's
        // TestSupport.sample values.
        TestSupport.installMicrophone();
        // The microphone probe runs at once instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void overlayTapStartsThenStopsRecording() throws Exception {
        View overlay = showOverlay();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        View button = overlay.findViewById(R.id.button1);
        ImageView image = overlay.findViewById(R.id.img1);
        // float_button1 is the idle image and float_button2 the recording one.
        assertEquals(R.mipmap.float_button1, imageOf(image));

        // A zero offset is a tap, which should queue RecordingService2 and swap the image within
        // 100 ms of looper time.
        touch(button, 0, 0);
        idle(100);
        assertEquals(R.mipmap.float_button2, imageOf(image));
        // runRecording builds the queued recorder and waits until audio reaches the file.
        ServiceController<RecordingService2> recording = runRecording(nextStarted(RecordingService2.class));

        // A full second passes first because the overlay ignores a second tap within one second.
        idle(1000);
        touch(button, 0, 0);
        assertEquals(RecordingService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The shadow only records the stop request, so the service is destroyed here; the idle
        // image and the saved row are checked after that.
        recording.destroy();
        idle(100);
        assertEquals(R.mipmap.float_button1, imageOf(image));
        assertSavedRecording();
    }

    @Test
    public void dragPastTwentyPixelsMovesAndSavesTheButtonAndLessIsATap() {
        View overlay = showOverlay();
        View button = overlay.findViewById(R.id.button1);

        // Moves 40 px right and 30 px up, past the 20 px limit: the overlay's x and y become 40
        // and -30, are saved to params_x_capture and params_y_capture, and nothing starts
        // recording.
        touch(button, 40, -30);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(40, params.x);
        assertEquals(-30, params.y);
        assertEquals(40, TestSupport.prefs().getInt("params_x_capture", 0));
        assertEquals(-30, TestSupport.prefs().getInt("params_y_capture", 0));
        assertNull(nextStarted(RecordingService2.class));

        // 20 px on both axes is not a drag: the button stays and the touch is a tap
        touch(button, 20, 20);
        // The position is unchanged from the first drag, because a 20 px move does not count as a
        // drag.
        assertEquals(40, params.x);
        assertEquals(-30, params.y);
        assertNotNull(nextStarted(RecordingService2.class));

        // a new overlay opens where the button was left
        View reopened = showOverlay();
        // The position is read back from the saved preferences when the overlay is built again.
        WindowManager.LayoutParams reopenedParams = (WindowManager.LayoutParams) reopened.getLayoutParams();
        assertEquals(40, reopenedParams.x);
        assertEquals(-30, reopenedParams.y);
    }

    @Test
    public void overlayTakesOneTapPerSecond() {
        View button = showOverlay().findViewById(R.id.button1);

        // Times are counted from this first tap: the next tap at 900 ms is dropped, and the one at
        // 1000 ms stops recording.
        touch(button, 0, 0);
        assertNotNull(nextStarted(RecordingService2.class));
        idle(900);
        touch(button, 0, 0);
        // Nothing is stopped and recording_tyuu stays true, so the early tap was ignored rather
        // than taken as a stop.
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(TestSupport.prefs().getBoolean("recording_tyuu", false));

        // These extra 100 ms make a full second since the first tap, so this tap stops the
        // recorder and clears recording_tyuu.
        idle(100);
        touch(button, 0, 0);
        assertEquals(RecordingService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(TestSupport.prefs().getBoolean("recording_tyuu", true));
    }

    @Test
    public void widgetTapStartsThenStopsRecording() throws Exception {
        // addWidget has already run the first WidgetService pass, so widget1, the idle image, is
        // showing.
        int widgetId = addWidget();
        assertEquals(R.mipmap.widget1, widgetImage(widgetId));

        // The tap goes through WidgetService, which should redraw widget2 and queue
        // RecordingService2.
        runWidgetService(tapWidget(widgetId));
        assertEquals(R.mipmap.widget2, widgetImage(widgetId));
        ServiceController<RecordingService2> recording = runRecording(nextStarted(RecordingService2.class));

        // One second passes before the stop tap, as in the overlay test.
        idle(1000);
        runWidgetService(tapWidget(widgetId));
        assertEquals(R.mipmap.widget1, widgetImage(widgetId));
        assertEquals(RecordingService2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        recording.destroy();
        assertSavedRecording();
    }

    /** Android O and later may refuse to start the recorder from the background: nothing is flagged. */
    @Test
    public void widgetTapWhoseRecorderStartIsRefusedLeavesTheWidgetIdle() throws Exception {
        int widgetId = addWidget();
        Intent tap = tapWidget(widgetId);

        // The tap is handed to the subclass whose startService throws for RecordingService2; the
        // test expects recording_tyuu to stay false and widget1 to stay shown.
        Robolectric.buildService(RefusedStartWidgetService.class, tap).create().startCommand(0, 1).destroy();
        assertFalse(TestSupport.prefs().getBoolean("recording_tyuu", false));
        assertEquals(R.mipmap.widget1, widgetImage(widgetId));
    }

    /** WidgetService where the system refuses a background start of RecordingService2. */
    public static class RefusedStartWidgetService extends WidgetService {
        /**
         * Only RecordingService2 is refused; any other service is started through the normal path.
         */
        @Override
        public ComponentName startService(Intent service) {
            if (RecordingService2.class.getName().equals(service.getComponent().getClassName())) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
            return super.startService(service);
        }
    }

    @Test
    public void widgetTapWithoutPermissionsOpensThePermissionScreen() throws Exception {
        // Only RECORD_AUDIO is withdrawn after setUp granted both permissions.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        int widgetId = addWidget();

        runWidgetService(tapWidget(widgetId));
        assertEquals(PermissionCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(nextStarted(RecordingService2.class));
        assertFalse(TestSupport.prefs().getBoolean("recording_tyuu", false));
        assertEquals(R.mipmap.widget1, widgetImage(widgetId));
    }

    /**
     * What the floating-button setting starts: FloatButtonService, with no notification of its own
     * yet, has NotifiPhantomService take the foreground; the phantom starts it again and, once the
     * system lists the phantom as running, the button takes the foreground over and shows.
     */
    private View showOverlay() {
        // The first start command queues NotifiPhantomService, which is then built and run from
        // that intent.
        ServiceController<FloatButtonService> floatButton = Robolectric.buildService(FloatButtonService.class).create().startCommand(0, 1);
        NotifiPhantomService phantom = Robolectric.buildService(NotifiPhantomService.class, nextStarted(NotifiPhantomService.class))
                .create().startCommand(0, 1).get();
        // 999 is the foreground notification id the test expects from the phantom here and from
        // the button below.
        assertEquals(999, shadowOf(phantom).getLastForegroundNotificationId());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotifiPhantomService.class);
        ActivityManager system = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager lists no services on its own, so the phantom is entered as
        // running for the button's check.
        shadowOf(system).setServices(Collections.singletonList(running));
        // The second start, with the intent the phantom queued, should move the foreground to the
        // button under the same id and stop the phantom.
        floatButton.withIntent(nextStarted(FloatButtonService.class)).startCommand(0, 2);
        assertEquals(999, shadowOf(floatButton.get()).getLastForegroundNotificationId());
        assertEquals(NotifiPhantomService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Cleared so that a later showOverlay call in the same test starts from an empty list.
        shadowOf(system).setServices(Collections.emptyList());

        // Runs 300 ms of queued work before the window manager's views are read.
        idle(300);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The newest overlay is the last view added, which matters when showOverlay runs twice in
        // one test.
        View overlay = views.get(views.size() - 1);
        assertNotNull(overlay.findViewById(R.id.zentai));
        return overlay;
    }

    /** A touch that goes down, moves by (dx, dy) and comes up there. */
    private static void touch(View button, float dx, float dy) {
        // The three events sit 10 ms apart at (300, 300) plus the offset, so a zero offset puts
        // the move and the up on the down point.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    private int addWidget() {
        // Creating the widget calls the provider's onUpdate, which queues WidgetService; running
        // that service draws the first image.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.main);
        runWidgetService(nextStarted(WidgetService.class));
        return widgetId;
    }

    /**
     * A tap on the widget: the home screen sends the tap PendingIntent that WidgetService set on
     * the widget, which starts WidgetService with the touch action.
     */
    private Intent tapWidget(int widgetId) throws PendingIntent.CanceledException {
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // Checks that a click handler is set, so the tap really reaches the widget through its
        // PendingIntent.
        assertTrue(widget.findViewById(R.id.widgetview).hasOnClickListeners());
        // FLAG_NO_CREATE returns the PendingIntent WidgetService registered with this action and
        // never makes a new one.
        PendingIntent tap = PendingIntent.getService(app, 0,
                new Intent(app, WidgetService.class).setAction(WIDGET_TOUCH), PendingIntent.FLAG_NO_CREATE);
        assertTrue(shadowOf(tap).isServiceIntent());
        tap.send();
        Intent intent = nextStarted(WidgetService.class);
        while (!WIDGET_TOUCH.equals(intent.getAction())) { // skips the recorder's own redraw requests
            intent = nextStarted(WidgetService.class);
        }
        return intent;
    }

    private static void runWidgetService(Intent intent) {
        // Each pass builds a fresh service, starts it once and destroys it.
        Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1).destroy();
    }

    private int widgetImage(int widgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        return imageOf(widget.findViewById(R.id.ImageViewId));
    }

    private static int imageOf(ImageView image) {
        // Compares the resource id the drawable was made from, not its pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Runs the recorder service the app started and lets it record for a moment. */
    private ServiceController<RecordingService2> runRecording(Intent intent) throws InterruptedException {
        ServiceController<RecordingService2> recording = Robolectric.buildService(RecordingService2.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The wait uses wall-clock time, not looper time, because the file grows while the test
        // thread sleeps. Passing 44 + 4000 bytes means audio is there beyond the 44-byte WAV
        // header.
        long end = System.currentTimeMillis() + 10_000;
        while (recordedBytes() < 44 + 4000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return recording;
    }

    private long recordedBytes() {
        File[] files = saveDir.listFiles((dir, name) -> name.startsWith("Rec_"));
        // listFiles gives null when the folder is missing, and that counts as 0 bytes, as does a
        // folder with no Rec_ file.
        return files == null || files.length == 0 ? 0 : files[0].length();
    }

    /** One row in mytable whose WAV file holds the microphone's samples from the start. */
    private void assertSavedRecording() throws Exception {
        // The test expects data7 to hold the full path and data5 the file name without .wav.
        try (Cursor row = new DatabaseHelper(app).getReadableDatabase().query("mytable", new String[]{"data5", "data7"},
                null, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            File wav = new File(row.getString(1));
            assertEquals(saveDir, wav.getParentFile());
            assertEquals(row.getString(0) + ".wav", wav.getName());
            // The name is Rec_, then 8 digits, an underscore and 6 digits.
            assertTrue(wav.getName().matches("Rec_\\d{8}_\\d{6}\\.wav"));
            try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
                assertTrue(in.length() > 44 + 200);
                // Skips the 44-byte header; WAV samples are 16-bit little-endian, so each short
                // that readShort reads big-endian is byte-swapped before it is compared.
                in.seek(44);
                for (int i = 0; i < 100; i++) {
                    assertEquals(TestSupport.sample(i), Short.reverseBytes(in.readShort()));
                }
            }
        }
    }

    private Intent nextStarted(Class<?> service) {
        // Takes intents off the started-service queue until one matches, so any intents for other
        // services before it are dropped; returns null when the queue runs out.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
