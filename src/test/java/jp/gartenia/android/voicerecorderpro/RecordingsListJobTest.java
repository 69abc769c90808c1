/*
 * Robolectric tests for the recordings tab. Each test stores WAV files and matching database rows,
 * launches MainActivity, switches to the tab, then drives the list rows and their dialogs. rows()
 * turns the laid-out list into strings and stored() does the same for the table, so each check
 * compares both the UI and the database. Every test seeds before openList, so the list's load sees
 * those rows. Timing is driven by idling the main looper by set amounts, and AsyncTasks run inline
 * because of setUp.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The recordings list (page 1), PlaybackDialog, memo, protect, delete and delete all.
 * The screen is made tall enough (h900dp) for three rows with their date headers to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class RecordingsListJobTest {
    /**
     * Placeholder written to data14 when a recording has no memo. The list shows it as empty
     * brackets and the memo editor loads it blank, as emptyMemoIsStoredAsPlaceholderAndLoadsBlank
     * checks.
     */
    private static final String NO_MEMO = "??????????";
    /**
     * Save folder under external storage. seed writes files here, and the provider URIs in the
     * share test end in VoiceRecorder/ plus the file name.
     */
    private File folder;
    /**
     * Set by openList. rows, tapRow, list and dialogFragment all read from it, so a test must call
     * openList before using them.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The app's AsyncTasks (list load, delete all) run their background part at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The folder must exist before seed opens a FileOutputStream in it. mkdirs returns false
        // when it already exists, and that result is ignored.
        folder = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
        folder.mkdirs();
    }

    /** Stores a recording the way RecordingService2 does: a file in the save folder and its row. */
    private File seed(String when, int protect, String memo) throws Exception {
        // Parse and format both use the default zone, so names round-trip the input text:
        // "2024-01-31 09:10:00" gives Rec_20240131_091000.wav.
        Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(when);
        File file = new File(folder, format("'Rec'_yyyyMMdd_HHmmss'.wav'", at));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes only make the file exist and be non-empty. The playback tests take
            // the duration from ShadowMediaPlayer's media info, not from these bytes.
            out.write(new byte[4096]);
        }
        ContentValues v = new ContentValues();
        // data1 is the slash date that Japanese headers show, e.g. 2024/01/01.
        v.put("data1", format("yyyy'/'MM'/'dd", at));
        // data2 is the header text in the default locale. With year 2024, the three-letter year
        // still prints in full, giving "Jan 31 , 2024".
        v.put("data2", format("MMM dd , yyy", at));
        // data3 is the timestamp key that stored() prints first, e.g. 20240131091000.
        v.put("data3", format("yyyyMMddHHmmss", at));
        // data4 is the clock time the playback dialog shows in text15, e.g. "09:10".
        v.put("data4", format("HH':'mm", at));
        // data5 is the name without extension, shown in each row's text1 and the dialog's text100.
        v.put("data5", format("'Rec'_yyyyMMdd_HHmmss", at));
        v.put("data6", "wav");
        // data7 is the absolute path. Playback uses it as the data source and delete removes this
        // file.
        v.put("data7", file.getPath());
        v.put("data8", format("yyyyMMdd", at));
        // Fixed duration string, shown as text14 "00:00:05" in the playback dialog.
        v.put("data9", "00:00:05");
        v.put("data10", "0.1 MB");
        v.put("data11", at.getTime());
        // data12 is the protect flag, 0 or 1. Rows with 1 show hogo_img and survive delete all.
        v.put("data12", protect);
        // data13 is shown in the memo dialog's text1.
        v.put("data13", "44 kHz");
        v.put("data14", memo);
        v.put("data15", "./VoiceRecorder");
        v.put("data16", 1);
        // Opens the same database the app reads, through the app context, and closes it after each
        // insert so the activity sees the row.
        SQLiteDatabase db = new DatabaseHelper(TestSupport.app()).getWritableDatabase();
        db.insert("mytable", null, v);
        db.close();
        return file;
    }

    private static String format(String pattern, Date at) {
        return new SimpleDateFormat(pattern).format(at);
    }

    /** Launches the app and selects the recordings tab. */
    private void openList() {
        // setup() runs create, start and resume. The following idle runs work the app posted,
        // including the list's load results.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        LinearLayout content = activity.findViewById(R.id.content_main2);
        // The tab strip is found by position (first child of the first child of content_main2), so
        // a layout change breaks this lookup. Index 1 is the recordings tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // Gives the tab switch 300 ms of looper time to show the list.
        idleFor(300);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private StickyListHeadersListView list() {
        return activity.findViewById(R.id.listView);
    }

    /** Each laid-out row as "header > name [memo text] memo protected". */
    private List<String> rows() {
        // Only laid-out children are read, which is why the class asks for h900dp. A header
        // appears only on the first row of each date group, and text9 is blank when data14 holds
        // the placeholder.
        List<String> rows = new ArrayList<>();
        StickyListHeadersListView list = list();
        for (int i = 0; i < list.getListChildCount(); i++) {
            WrapperView w = (WrapperView) list.getListChildAt(i);
            View item = w.getItem();
            String row = w.hasHeader()
                    ? ((TextView) w.getHeader().findViewById(R.id.header_textview)).getText() + " > " : "";
            row += ((TextView) item.findViewById(R.id.text1)).getText()
                    + " [" + ((TextView) item.findViewById(R.id.text9)).getText() + "]";
            if (item.findViewById(R.id.memo_img).getVisibility() == View.VISIBLE) row += " memo";
            if (item.findViewById(R.id.hogo_img).getVisibility() == View.VISIBLE) row += " protected";
            rows.add(row);
        }
        return rows;
    }

    /** Taps row i; its MaterialRippleLayout hands the click to its child. */
    private Dialog tapRow(int i) {
        // getItem is the ripple wrapper. The 500 ms idle lets the playback dialog open before
        // getLatestDialog picks it up.
        ViewGroup ripple = (ViewGroup) ((WrapperView) list().getListChildAt(i)).getItem();
        ripple.getChildAt(0).performClick();
        idleFor(500);
        // getLatestDialog returns the newest dialog ever shown. Callers rely on this tap having
        // opened a new one.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        (view instanceof MaterialRippleLayout ? ((ViewGroup) view).getChildAt(0) : view).performClick();
        idleFor(300);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** data3 -> "data12 data14" of every stored row, newest first. */
    private static List<String> stored() {
        SQLiteDatabase db = new DatabaseHelper(TestSupport.app()).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // Ordering by _id desc lists the last inserted row first. Because tests seed oldest first,
        // index 0 is the newest recording; in seedThree, get(1) is the 09:10 row.
        try (Cursor c = db.rawQuery("select data3, data12, data14 from mytable order by _id desc", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
        }
        db.close();
        return rows;
    }

    /**
     * Three rows over two days: one with a memo, one protected, inserted oldest first.
     */
    private void seedThree() throws Exception {
        seed("2024-01-30 18:00:00", 0, NO_MEMO);
        seed("2024-01-31 09:10:00", 0, "ideas");
        seed("2024-01-31 14:25:01", 1, NO_MEMO);
    }

    @Test
    public void listShowsRecordingsNewestFirstUnderDateHeaders() throws Exception {
        seedThree();
        openList();

        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        // Newest first. The 31st header sits only on its first row. The 14:25 row is protected
        // with no memo, and the 09:10 row shows its memo text and icon.
        assertEquals(Arrays.asList(
                "Jan 31 , 2024 > Rec_20240131_142501 [] protected",
                "Rec_20240131_091000 [ideas] memo",
                "Jan 30 , 2024 > Rec_20240130_180000 []"), rows());
    }

    @Test
    public void emptyTableShowsEmptyView() {
        openList();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(0, list().getListChildCount());
    }

    @Test
    @Config(qualifiers = "ja-rJP-h900dp")
    public void japaneseHeadersShowData1AndChangeWithTheDay() throws Exception {
        // Recordings one second apart across midnight must fall under different headers, which
        // come from data1 in Japanese.
        seed("2023-12-31 23:59:59", 0, NO_MEMO);
        seed("2024-01-01 00:00:01", 0, NO_MEMO);
        seed("2024-01-01 12:00:00", 0, NO_MEMO);
        openList();

        assertEquals(Arrays.asList(
                "2024/01/01 > Rec_20240101_120000 []",
                "Rec_20240101_000001 []",
                "2023/12/31 > Rec_20231231_235959 []"), rows());
    }

    @Test
    public void tapOpensPlaybackThatPlaysPausesAndSeeks() throws Exception {
        File file = seed("2024-01-31 09:10:00", 0, "ideas");
        // 5000 ms duration with no preparation delay. It is returned for every source because the
        // file is opened by descriptor.
        ShadowMediaPlayer.MediaInfo fiveSeconds = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // RecordingService2.getDuration opens the file by descriptor, which has no stable key.
        ShadowMediaPlayer.setMediaInfoProvider(source -> fiveSeconds);
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer made, so the last one is the one playback created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openList();

        Dialog playback = tapRow(0);
        assertEquals("Jan 31 , 2024", text(playback, R.id.header_textview));
        assertEquals("Rec_20240131_091000", text(playback, R.id.text100));
        assertEquals("ideas", text(playback, R.id.text300));
        assertEquals(activity.getString(R.string.te111), text(playback, R.id.text9));
        assertEquals("00:00:05", text(playback, R.id.text14));
        assertEquals("09:10", text(playback, R.id.text15));
        assertEquals(View.VISIBLE, playback.findViewById(R.id.memo_img).getVisibility());
        assertEquals(View.INVISIBLE, playback.findViewById(R.id.hogo_img).getVisibility());

        tap(playback, R.id.ripple1);
        // Play creates the player 400 ms after the tap, so the extra idle is needed before reading
        // players.
        idleFor(400);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        idleFor(2000);
        TextView position = playback.findViewById(R.id.saisei_position_text0);
        // Advancing looper time does not move the position text alone, so awaitTick polls in real
        // time.
        awaitTick(position, "00:00:02");
        assertEquals(" / 00:00:05", text(playback, R.id.saisei_position_text));

        tap(playback, R.id.pause);
        assertFalse(player.isPlaying());

        // Drag the seek bar (5 s in 50 ms steps = 100) to 80 %: 4 s, still paused.
        SeekBar seekBar = playback.findViewById(R.id.seekbar);
        // Max 100 is 5000 ms divided into 50 ms steps.
        assertEquals(100, seekBar.getMax());
        // x is 80 % of the track width inside the padding, so progress 80 maps to 80 × 50 = 4000
        // ms.
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.8f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same x and y 5, 50 ms apart, act as a tap on that point of the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        idleFor(200);
        assertEquals(4000, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        awaitTick(position, "00:00:04");

        // reverse jumps to 0 and next jumps to the 5000 ms end; neither restarts playback.
        tap(playback, R.id.reverse);
        assertEquals(0, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        tap(playback, R.id.next);
        assertEquals(5000, player.getCurrentPosition());

        playback.onBackPressed();
        idle();
        // Closing the dialog releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void stopBeforeThePlayerIsMadeLeavesNothingPlaying() throws Exception {
        seed("2024-01-31 09:10:00", 0, NO_MEMO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openList();

        Dialog playback = tapRow(0);
        // The second tap lands before the 400 ms creation delay ends.
        tap(playback, R.id.ripple1); // play: the player is made 400 ms later
        tap(playback, R.id.ripple1); // stop, 300 ms after
        // Lets the delayed creation run. No player may then be STARTED; the loop also passes if
        // none was created.
        idleFor(400);
        for (MediaPlayer player : players) {
            assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    /** The position text follows the player on the dialog's 50 ms timer, which runs in real time. */
    private static void awaitTick(TextView position, String expected) throws InterruptedException {
        // Polls up to 250 × 20 ms, about 5 s, idling each pass so posted updates reach the text.
        for (int i = 0; i < 250 && !expected.contentEquals(position.getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, position.getText().toString());
    }

    @Test
    public void shareAndTheExternalPlayerGetTheFileThroughTheProvider() throws Exception {
        seed("2024-01-31 09:10:00", 0, NO_MEMO);
        openList();
        // Provider authority, then the external_files root, then the path relative to external
        // storage.
        String uri = "content://jp.gartenia.android.voicerecorderpro.provider/external_files/VoiceRecorder/"
                + "Rec_20240131_091000.wav";

        tap(tapRow(0), R.id.ripple2);
        // Share starts a chooser whose EXTRA_INTENT holds the SEND intent carrying the stream URI.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // With gaibu_player on, play hands the file to another app through ACTION_VIEW instead of
        // the dialog's player.
        TestSupport.prefs().edit().putBoolean("gaibu_player", true).commit();
        tap(tapRow(0), R.id.ripple1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData().toString());
        assertEquals("audio/x-wav", view.getType());
    }

    @Test
    public void autoVolumeAppliesDuringPlaybackAndIsRestoredOnClose() throws Exception {
        seed("2024-01-31 09:10:00", 0, NO_MEMO);
        // Auto volume is set to 3 while the music stream starts at 7, so both the change and the
        // restore are visible.
        TestSupport.prefs().edit().putBoolean("volume_auto_change", true).putInt("volume_auto_change_int", 3).commit();
        AudioManager audio = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        openList();

        Dialog playback = tapRow(0);
        tap(playback, R.id.ripple1);
        idleFor(400);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        playback.onBackPressed();
        idle();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void memoIsSavedToData14AndShownInItsRowInPlace() throws Exception {
        seedThree();
        openList();

        // Row 1 is the 09:10 recording with memo "ideas"; ripple3 on its playback dialog opens the
        // memo editor.
        Dialog memo = openMemo(1);
        assertEquals("44 kHz", text(memo, R.id.text1));
        EditText edit = memo.findViewById(R.id.edit_memo);
        assertEquals("ideas", edit.getText().toString());
        edit.setText("call back Tuesday");
        // dialog_button2 saves. The row updates in place, without reopening the tab.
        tap(memo, R.id.dialog_button2);

        // Index 1 is the middle row, since stored() lists rows newest first.
        assertEquals("20240131091000 0 call back Tuesday", stored().get(1));
        assertEquals(Arrays.asList(
                "Jan 31 , 2024 > Rec_20240131_142501 [] protected",
                "Rec_20240131_091000 [call back Tuesday] memo",
                "Jan 30 , 2024 > Rec_20240130_180000 []"), rows());
    }

    private Dialog openMemo(int row) {
        tap(tapRow(row), R.id.ripple3);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void emptyMemoIsStoredAsPlaceholderAndLoadsBlank() throws Exception {
        seed("2024-01-31 09:10:00", 0, "ideas");
        openList();

        Dialog memo = openMemo(0);
        ((EditText) memo.findViewById(R.id.edit_memo)).setText("");
        // Saving an empty memo writes the placeholder, not an empty string.
        tap(memo, R.id.dialog_button2);
        assertEquals("20240131091000 0 " + NO_MEMO, stored().get(0));
        assertEquals(Arrays.asList("Jan 31 , 2024 > Rec_20240131_091000 []"), rows());

        memo = openMemo(0);
        // Reopening shows the placeholder as blank again.
        assertEquals("", ((EditText) memo.findViewById(R.id.edit_memo)).getText().toString());
    }

    @Test
    public void protectFlipsData12AndTheRowIconInPlace() throws Exception {
        seedThree();
        openList();

        // ripple6 on the playback dialog toggles protection at once, with no confirmation.
        tap(tapRow(1), R.id.ripple6);
        assertEquals("20240131091000 1 ideas", stored().get(1));
        assertEquals(Arrays.asList(
                "Jan 31 , 2024 > Rec_20240131_142501 [] protected",
                "Rec_20240131_091000 [ideas] memo protected",
                "Jan 30 , 2024 > Rec_20240130_180000 []"), rows());

        Dialog playback = tapRow(0);
        assertEquals(View.VISIBLE, playback.findViewById(R.id.hogo_img).getVisibility());
        tap(playback, R.id.ripple6);
        // Row 0 was seeded protected, so the same button clears it back to 0.
        assertEquals("20240131142501 0 " + NO_MEMO, stored().get(0));
        assertEquals("Jan 31 , 2024 > Rec_20240131_142501 []", rows().get(0));
    }

    @Test
    public void deleteRemovesTheRowAndItsFile() throws Exception {
        File older = seed("2024-01-30 18:00:00", 0, NO_MEMO);
        File newer = seed("2024-01-31 09:10:00", 0, "ideas");
        openList();

        // ripple5 asks for confirmation, and dialog_button2 on that dialog confirms.
        tap(tapRow(0), R.id.ripple5);
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_button2);

        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(Arrays.asList("20240130180000 0 " + NO_MEMO), stored());
        assertEquals(Arrays.asList("Jan 30 , 2024 > Rec_20240130_180000 []"), rows());
    }

    @Test
    public void deleteAllRemovesEveryUnprotectedRowAndFileAndSparesProtected() throws Exception {
        File a = seed("2024-01-30 18:00:00", 0, NO_MEMO);
        File kept = seed("2024-01-31 09:10:00", 1, "ideas");
        File b = seed("2024-01-31 14:25:01", 0, NO_MEMO);
        openList();

        // floatingActionButton2 starts delete all. The idle shows its confirmation dialog.
        activity.findViewById(R.id.floatingActionButton2).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog(), R.id.dialog_button2);

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList("20240131091000 1 ideas"), stored());
        assertEquals(Arrays.asList("Jan 31 , 2024 > Rec_20240131_091000 [ideas] memo protected"), rows());
        // The empty view stays hidden because the protected row remains.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void whileRecordingTheRowAndDeleteAllOpenOnlyWarnings() throws Exception {
        seed("2024-01-31 09:10:00", 0, NO_MEMO);
        openList();
        // The flag is set after the list opens; the row tap and delete all read it when tapped.
        TestSupport.prefs().edit().putBoolean("recording_tyuu", true).commit();

        tapRow(0);
        assertTrue(dialogFragment() instanceof RecordingFragment.ConfirmDialogFragment);
        activity.findViewById(R.id.floatingActionButton2).performClick();
        idle();
        assertTrue(dialogFragment() instanceof RecordingFragment.RecordingHelpDialog);
        // Neither warning deletes anything.
        assertEquals(1, stored().size());
    }

    private Fragment dialogFragment() {
        // The last fragment in the manager's list is taken as the dialog just shown.
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1);
    }
}
