package jp.gartenia.android.voicerecorderpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** Shared set-up for the job tests: the app's prefs, its permissions and a microphone. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Tests see the app's prefs only while this name and mode match the ones the app opens.
        return app().getSharedPreferences("voice", Context.MODE_PRIVATE);
    }

    static void grantRecordingPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Makes Robolectric's AudioRecord deliver sample i as (short) (i * 7) (a saw tooth), paced at
     * about real time so that recordings in tests have a bounded size.
     */
    static void installMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the saw tooth carries on from one buffer to the next instead
            // of restarting at 0.
            private int next;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = sample(next++);
                }
                sleep(5);
                return sizeInShorts;
            }
        });
    }

    static short sample(int index) {
        // The product wraps into a short: index 5000 gives 35000, which is stored as -30536.
        return (short) (index * 7);
    }

    /** The number of rows in the recordings table. */
    static long rows() {
        // Opened and closed on every call, so polling in waitFor holds no database open.
        try (SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "mytable");
        }
    }

    /** Pumps until the condition holds (the probe, recorder and timer run on their own threads). */
    static void waitFor(String what, Runnable pump, BooleanSupplier condition) {
        // 2000 tries, each sleeping 10 ms, give at least 20 seconds before the test fails.
        for (int i = 0; i < 2000; i++) {
            pump.run();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // With the flag set again, later sleeps return at once, so waitFor can run out of
            // tries early.
            Thread.currentThread().interrupt();
        }
    }
}
