/*
 * Robolectric tests for three areas: the feedback mail sent from the rating prompt's feedback
 * form, the notification posted for a push message, and the mail helpers (TypedEvent and
 * ArrayEvent dispatch, and SliceInputStream). Each feedback test drives MainActivity through
 * rateThreeStarsAndWrite and then taps send through sendOnApi29. The mail lands in
 * SmtpStandInTransport, which setUp empties before each test, and the sender's AsyncTask runs
 * inline because of setUp's executor override. deviceReport rebuilds the expected mail body from
 * the same Build and Locale values.
 */
package jp.gartenia.android.voicerecorderpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import app.rate.RateHelper;
import io.event.ArrayEvent;
import io.event.ArrayEventListener;
import io.event.TypedEvent;
import io.event.TypedEventListener;
import io.stream.SliceInputStream;
import standins.SmtpStandInTransport;

/** The feedback mail, push messages, and the mail event and stream helpers. */
@RunWith(RobolectricTestRunner.class)
public class MailCloudPushJobTest {

    private final Application app = TestSupport.app();

    @Before
    public void setUp() {
        SmtpStandInTransport.clear();
        // The mail sender's background task runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void feedbackFromALowRatingIsMailedWithTheDeviceReport() throws Exception {
        // Three stars is a low rating, so the rate dialog hands over to the feedback form.
        Dialog form = rateThreeStarsAndWrite("The pause button is hard to find.");
        sendOnApi29(form);

        // A successful send dismisses the form.
        assertTrue(!form.isShowing());
        assertEquals(app.getString(R.string.review103), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SmtpStandInTransport.received().size());
        SmtpStandInTransport.Received mail = SmtpStandInTransport.received().get(0);
        // The message goes to smtp.gmail.com on port 465, logged in with the account's local part,
        // and is sent from that account to the same account.
        assertEquals("smtp.gmail.com", mail.host);
        assertEquals(465, mail.port);
        assertEquals("feedbacksender", mail.user);
        Address account = new InternetAddress("feedbacksender@gmail.com");
        assertArrayEquals(new Address[]{account}, mail.recipients);
        assertArrayEquals(new Address[]{account}, mail.message.getFrom());
        assertArrayEquals(new Address[]{account}, mail.message.getRecipients(MimeMessage.RecipientType.TO));
        assertEquals(app.getString(R.string.app_name), mail.message.getSubject());
        // The body is the device report, with the version line inserted after the API line, then a
        // blank line, then the user's text.
        assertEquals(deviceReport("\nApp Version: " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName) + "\n\nThe pause button is hard to find.", mail.message.getContent());
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        // The helper always types some text, so the field is cleared afterwards to test an empty
        // send.
        Dialog form = rateThreeStarsAndWrite("x");
        ((EditText) form.findViewById(R.id.edit_text)).setText("");
        sendOnApi29(form);

        // With empty text the form stays open, no toast is shown and no mail is sent.
        assertTrue(form.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(SmtpStandInTransport.received().isEmpty());
    }

    @Test
    public void feedbackReportLeavesOutAnUnknownVersion() throws Exception {
        // With a null versionName the whole "App Version" line is left out, so the expected report
        // gets an empty version line.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        sendOnApi29(rateThreeStarsAndWrite("Crashes on start."));

        assertEquals(deviceReport("") + "\n\nCrashes on start.",
                SmtpStandInTransport.received().get(0).message.getContent());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() throws Exception {
        Bundle message = new Bundle();
        // A "gcm.n.e" value of "1" makes RemoteMessage report a notification part, built from the
        // title and body keys, while "feature" is an ordinary data entry.
        message.putString("from", "/topics/news");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New in 2.0");
        message.putString("gcm.n.body", "Record in stereo");
        message.putString("feature", "stereo");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 6521, so the test looks it up by that id.
        Notification shown = shadowOf(manager).getNotification(6521);
        assertEquals("New in 2.0", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Record in stereo", shown.extras.getString(Notification.EXTRA_TEXT));
        // Firing the notification's content intent must start MainActivity.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessageWithoutDataOrWithoutNotificationShowsNothing() {
        // The first message has a notification part but no data, and the second has data but no
        // notification part; neither may post anything.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New in 2.0");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("feature", "stereo");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(dataOnly));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A count of zero on the shadow manager covers both messages.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void eventsReachTheListenerMethodOfTheirKind() throws Exception {
        List<String> calls = new ArrayList<>();
        // TypedEvent passes its first constructor argument as the source and its second as the
        // kind.
        TypedEventListener typed = new TypedEventListener() {
            public void onTypeOne(TypedEvent event) { calls.add("one " + event.getSource()); }
            public void onTypeTwo(TypedEvent event) { calls.add("two " + event.getSource()); }
            public void onTypeThree(TypedEvent event) { calls.add("three " + event.getSource()); }
        };
        // Kinds 0 and 4 fall outside 1 to 3 and must reach no method, so only three calls are
        // recorded.
        for (int kind = 0; kind <= 4; kind++) {
            new TypedEvent("k" + kind, kind).dispatch(typed);
        }
        assertEquals(Arrays.asList("one k1", "two k2", "three k3"), calls);

        // For ArrayEvent, kinds 1 and 2 have their own methods and any other kind, here 0 and 3,
        // goes to onOtherType.
        List<ArrayEvent> one = new ArrayList<>(), two = new ArrayList<>(), other = new ArrayList<>();
        ArrayEventListener arrays = new ArrayEventListener() {
            public void onTypeOne(ArrayEvent event) { one.add(event); }
            public void onTypeTwo(ArrayEvent event) { two.add(event); }
            public void onOtherType(ArrayEvent event) { other.add(event); }
        };
        // The Session and its smtp Transport only serve as the event source; the test never
        // connects the transport.
        Session session = Session.getInstance(new Properties());
        Transport transport = session.getTransport("smtp");
        Address[] to = InternetAddress.parse("a@example.com");
        ArrayEvent[] events = new ArrayEvent[4];
        for (int kind = 0; kind <= 3; kind++) {
            events[kind] = new ArrayEvent(transport, kind, to, new Address[0], new Address[0], new MimeMessage(session));
            events[kind].dispatch(arrays);
        }
        assertEquals(Arrays.asList(events[1]), one);
        assertEquals(Arrays.asList(events[2]), two);
        assertEquals(Arrays.asList(events[0], events[3]), other);
    }

    @Test
    public void mailMessageParsesFromASliceOfASharedBuffer() throws Exception {
        byte[] mail = "Subject: Hello\r\nFrom: a@example.com\r\n\r\nBody line one\r\nline two\r\n".getBytes(StandardCharsets.US_ASCII);
        // The 40 spare bytes are '#' padding, 25 before the mail and 15 after it; if the slice
        // read any padding, the subject or the body would change.
        byte[] buffer = new byte[mail.length + 40];
        Arrays.fill(buffer, (byte) '#');
        System.arraycopy(mail, 0, buffer, 25, mail.length);

        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new SliceInputStream(buffer, 25, mail.length));

        assertEquals("Hello", message.getSubject());
        // The content is everything after the blank line that ends the headers.
        assertEquals("Body line one\r\nline two\r\n", message.getContent());
    }

    @Test
    public void slicesReadTheirWindowAndCountFromItsStart() throws Exception {
        // Every byte equals its index, so each read shows which offsets it came from.
        byte[] buffer = new byte[60];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) i;
        }
        // The constructor takes an offset and a length, so this window covers indices 10 to 49.
        SliceInputStream window = new SliceInputStream(buffer, 10, 40);
        assertEquals(0, window.getPosition());
        assertArrayEquals(range(10, 15), window.readNBytes(5));
        assertEquals(5, window.getPosition());

        // newStream takes offsets relative to the window's start, and -1 means up to the window's
        // end, so this stream yields 15 to 49.
        InputStream tail = window.newStream(5, -1);
        assertArrayEquals(range(15, 50), tail.readAllBytes());
        // The second argument is an end offset, not a length: offsets 2 to 6 give indices 12 to
        // 15, four bytes, and the new slice's position starts again at 0.
        SliceInputStream middle = (SliceInputStream) window.newStream(2, 6);
        assertEquals(0, middle.getPosition());
        assertArrayEquals(range(12, 16), middle.readAllBytes());
        assertEquals(4, middle.getPosition());
        // Offsets are relative to the middle slice: its start 12 plus 1 gives 13, up to its end at
        // 16.
        assertArrayEquals(range(13, 16), middle.newStream(1, -1).readAllBytes());
        // The one-argument constructor spans the whole buffer.
        assertArrayEquals(range(0, 60), new SliceInputStream(buffer).readAllBytes());

        try {
            // A negative start offset must throw IllegalArgumentException.
            window.newStream(-1, 5);
            fail("a negative start must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Builds the bytes from to to-1, matching the index-filled buffer; every value here is below
     * 60, so the byte cast never wraps.
     */
    private static byte[] range(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            bytes[i - from] = (byte) i;
        }
        return bytes;
    }

    /**
     * Opens the app when the rating prompt is due (six hours after the last one), gives three
     * stars, which opens the feedback form, and types the text; returns the form.
     */
    private Dialog rateThreeStarsAndWrite(String text) {
        // Storing rate_time seven hours back clears the six-hour gap with an hour to spare.
        TestSupport.prefs().edit().putLong("rate_time", System.currentTimeMillis() - 7 * 60 * 60 * 1000L).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work that shows the rating dialog fragment.
        ShadowLooper.idleMainLooper();
        Dialog rate = dialogOf(activity, RateHelper.RateDialogFragment.class);
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        // ripple1 is the rate dialog's submit button; with three stars it closes that dialog and
        // opens the feedback form.
        rate.findViewById(R.id.ripple1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!rate.isShowing());

        Dialog form = dialogOf(activity, RateHelper.FeedbackDialogFragment.class);
        ((EditText) form.findViewById(R.id.edit_text)).setText(text);
        return form;
    }

    /**
     * Returns the dialog of the first fragment that is an instance of the type, and fails the test
     * with the type's name if none is shown.
     */
    private static Dialog dialogOf(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((androidx.fragment.app.DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Taps "send" as on an API 29 device: the form mails only below API 30 and reads the level
     * from Build.VERSION.SDK_INT, which Robolectric (SDK 35 only here) lets a test set for the
     * moment of the tap.
     */
    private static void sendOnApi29(Dialog form) {
        // The real SDK level is saved and restored in finally, so it comes back even if the click
        // throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            form.findViewById(R.id.ripple1).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Runs the posted dismissal and the toast after the send.
        ShadowLooper.idleMainLooper();
    }

    private String deviceReport(String versionLine) {
        // The API line is fixed at 29 because sendOnApi29 taps send at that level; the language
        // comes from the default Locale.
        return app.getString(R.string.my_rate_te88) + Build.MODEL + "\nAPI: 29" + versionLine + "\nBrand: " + Build.BRAND
                + "\nManufacturer: " + Build.MANUFACTURER + "\nLanguage : " + Locale.getDefault().getLanguage();
    }
}
