/*
 * Robolectric tests that drive MainActivity through its lifecycle and check its screen, the HTTP
 * toggle requests it sends and its clap listener. A MockWebServer on the loopback address, with an
 * OS-chosen port, answers replies queued in request order, and the tests type that address into
 * the five host fields. The shadowed microphone returns silence, except for one loud sample
 * whenever the loud flag is set. Replies and sounds arrive from other threads, so the helpers poll
 * in real time while idling the main looper.
 */
package com.lordazo.raspberry;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh server; getRequestCount and takeRequest check what the activity
     * actually sent.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Used to grant RECORD_AUDIO or set the rationale flag before a launch.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /** The microphone hears one loud sample on its next read once this is set. */
    private final AtomicBoolean loud = new AtomicBoolean();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, which typeServer reads back with getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Every shadowed AudioRecord reads from this source, on whatever thread calls read.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The 10 ms sleep paces reads roughly like a real microphone; if interrupted,
                    // the read returns 0 samples.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 0);
                // getAndSet clears the flag in the same step that consumes it. Each set therefore
                // yields exactly one loud buffer, and sound() can see from the cleared flag that a
                // read took place.
                if (loud.getAndSet(false)) {
                    data[offset] = 5000;
                }
                // Always reports the full requested size as read.
                return size;
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void startShowsInstructionsAndDefaultHostAsHints() {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            // No permission is granted here, and the text is instructionsText alone, without the
            // clap line the granted tests expect.
            assertEquals(activity.instructionsText, activity.instructions.getText().toString());
            assertHints(activity, "192", "168", "1", "131", "8888");
            assertEquals(View.GONE, activity.ip.getVisibility());
        }
    }

    @Test
    public void settingsShowsAndHidesTheHostFields() {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            // Each click toggles the host group between VISIBLE and GONE, so two clicks return it
            // to hidden.
            toggleSettings(activity);
            assertEquals(View.VISIBLE, activity.ip.getVisibility());
            toggleSettings(activity);
            assertEquals(View.GONE, activity.ip.getVisibility());
        }
    }

    @Test
    public void tapSwitchesTheLedAndSavesTheHost() throws Exception {
        server.enqueue(new MockResponse().setBody("on"));
        server.enqueue(new MockResponse().setBody("off"));
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            typeServer(activity);
            // A bare click, rather than tap, lets the in-flight state be checked before the reply
            // is handled: progress bar shown, image hidden.
            activity.raspberry.performClick();
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
            assertEquals(View.INVISIBLE, activity.raspberry.getVisibility());
            // At click time the typed host has already become the hints and the first field is
            // cleared, so the host is saved before any reply.
            assertHints(activity, "127", "0", "0", "1", String.valueOf(server.getPort()));
            assertEquals("", activity.ip1.getText().toString());
            awaitReply(activity);
            assertEquals("/led", server.takeRequest().getPath());
            assertEquals("on", activity.message.getText().toString());
            // An "on" reply gives a white background with black text and hides the instructions;
            // "off" swaps the two colors.
            assertColors(activity, Color.WHITE, Color.BLACK);
            assertEquals(View.GONE, activity.instructions.getVisibility());
            assertEquals(View.VISIBLE, activity.raspberry.getVisibility());

            tap(activity);
            assertEquals("off", activity.message.getText().toString());
            assertColors(activity, Color.BLACK, Color.WHITE);
        }
    }

    @Test
    public void invalidHostGetsAnErrorAndSendsNothing() throws Exception {
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            toggleSettings(activity);
            // Each case breaks one field and keeps the others valid. An empty second octet gives
            // errorEmpty, while 256 in the third octet or port 0 gives errorInvalid. Each time,
            // focus moves to the offending field.
            type(activity, "127", "", "0", "1", "80");
            tap(activity);
            assertEquals(activity.errorEmpty, activity.ip2.getError().toString());
            assertTrue(activity.ip2.isFocused());

            type(activity, "127", "0", "256", "1", "80");
            tap(activity);
            assertEquals(activity.errorInvalid, activity.ip3.getError().toString());
            assertTrue(activity.ip3.isFocused());

            type(activity, "127", "0", "0", "1", "0");
            tap(activity);
            assertEquals(activity.errorInvalid, activity.port.getError().toString());
            assertTrue(activity.port.isFocused());
            // None of the invalid taps reaches the server, and the image stays visible.
            assertEquals(0, server.getRequestCount());
            assertEquals(View.VISIBLE, activity.raspberry.getVisibility());
        }
    }

    @Test
    public void hostValidationBoundaries() {
        // Octets 0 and 255 pass and 256 fails. The last octet rejects 0 and 255 but accepts 254.
        // Ports 1 and 65535 pass, while 0 and 65536 fail.
        assertTrue(HostValidation.validIPNumber(0));
        assertTrue(HostValidation.validIPNumber(255));
        assertFalse(HostValidation.validIPNumber(256));
        assertFalse(HostValidation.validIPLastNumber(0));
        assertTrue(HostValidation.validIPLastNumber(254));
        assertFalse(HostValidation.validIPLastNumber(255));
        assertFalse(HostValidation.validPort(0));
        assertTrue(HostValidation.validPort(1));
        assertTrue(HostValidation.validPort(65535));
        assertFalse(HostValidation.validPort(65536));
    }

    @Test
    public void failedReplyKeepsColorsAndNetworkFailureFades() throws Exception {
        server.enqueue(new MockResponse().setBody("on"));
        // The second reply has status 500 even though its body reads "off".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("off"));
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            typeServer(activity);
            tap(activity);
            tap(activity);
            // Both taps reach the server. After the 500, the message is empty and the colors stay
            // those of the earlier "on".
            assertEquals(2, server.getRequestCount());
            assertEquals("", activity.message.getText().toString());
            assertColors(activity, Color.WHITE, Color.BLACK);

            server.shutdown();
            tap(activity);
            assertTrue(activity.message.getText().toString().contains("127.0.0.1"));
            assertColors(activity, ContextCompat.getColor(activity, R.color.fade), Color.BLACK);
            assertEquals(View.VISIBLE, activity.instructions.getVisibility());
        }
    }

    @Test
    public void savedHostIsUsedAfterARestart() throws Exception {
        server.enqueue(new MockResponse().setBody("on"));
        server.enqueue(new MockResponse().setBody("off"));
        try (ActivityController<MainActivity> controller = launch()) {
            typeServer(controller.get());
            tap(controller.get());
        }
        // A new activity shows the host saved by the first launch as hints. Its tap, with nothing
        // typed, reaches the same server and gets the second reply.
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            assertHints(activity, "127", "0", "0", "1", String.valueOf(server.getPort()));
            tap(activity);
            assertEquals(2, server.getRequestCount());
            assertEquals("off", activity.message.getText().toString());
        }
    }

    @Test
    public void twoClapsSwitchLikeATap() throws Exception {
        // Granting before launch adds the clap line to the instructions and lets the activity
        // listen.
        shadowOf(application).grantPermissions(RECORD_AUDIO);
        server.enqueue(new MockResponse().setBody("on"));
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            assertEquals(activity.instructionsText + "\n" + activity.instructionsClapText,
                    activity.instructions.getText().toString());
            typeServer(activity);
            // Two sounds about half a second apart act as one tap: exactly one request, with its
            // reply shown.
            clapTwice(activity);
            assertEquals(1, server.getRequestCount());
            assertEquals("on", activity.message.getText().toString());
        }
    }

    @Test
    public void soundsTooCloseOrTooFarApartSendNothing() throws Exception {
        shadowOf(application).grantPermissions(RECORD_AUDIO);
        try (ActivityController<MainActivity> controller = launch()) {
            typeServer(controller.get());
            // Two sounds about 50 ms apart, then a third more than 1.3 s later: neither spacing
            // triggers. The final 300 ms gives any late request time to arrive before the count is
            // checked.
            sound();
            sound();
            pass(1300);
            sound();
            pass(300);
            assertEquals(0, server.getRequestCount());
        }
    }

    @Test
    public void pausingStopsListeningAndResumingStartsItAgain() throws Exception {
        shadowOf(application).grantPermissions(RECORD_AUDIO);
        server.enqueue(new MockResponse().setBody("on"));
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            typeServer(activity);
            // After pause and 200 ms of idling, two claps send nothing, so listening has stopped.
            controller.pause();
            pass(200);
            clapTwice(activity);
            assertEquals(0, server.getRequestCount());

            // A loud sample left unread while paused would otherwise count as a clap after resume.
            loud.set(false);
            controller.resume();
            clapTwice(activity);
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void withoutPermissionTapsWorkAndALaterGrantStartsListening() throws Exception {
        // Without a grant, the rationale flag makes launch show permissionRationale as a toast and
        // request the permission with code 2.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        server.enqueue(new MockResponse().setBody("on"));
        server.enqueue(new MockResponse().setBody("off"));
        try (ActivityController<MainActivity> controller = launch()) {
            MainActivity activity = controller.get();
            assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertEquals(activity.permissionRationale, ShadowToast.getTextOfLatestToast());
            assertEquals(activity.instructionsText, activity.instructions.getText().toString());
            typeServer(activity);
            tap(activity);
            assertEquals("on", activity.message.getText().toString());

            // The grant arrives between pause and resume, as after a device's permission dialog.
            // On resume, the clap line appears and two claps send the second request.
            shadowOf(application).grantPermissions(RECORD_AUDIO);
            controller.pause();
            activity.onRequestPermissionsResult(2, new String[]{RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
            assertEquals(activity.instructionsText + "\n" + activity.instructionsClapText,
                    activity.instructions.getText().toString());
            clapTwice(activity);
            assertEquals(2, server.getRequestCount());
            assertEquals("off", activity.message.getText().toString());
        }
    }

    private static ActivityController<MainActivity> launch() {
        // Callers close the returned controller through try-with-resources.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper in real time, as a device's would run. */
    private static void pass(long millis) throws InterruptedException {
        // Spins for at least millis, idling every 5 ms so that tasks posted from other threads run
        // promptly, then idles once more after the deadline.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    private static void toggleSettings(MainActivity activity) {
        activity.findViewById(R.id.settings).performClick();
        idle();
    }

    private static EditText[] fields(MainActivity activity) {
        // Same order for typing and hints: four octets, then the port.
        return new EditText[]{activity.ip1, activity.ip2, activity.ip3, activity.ip4, activity.port};
    }

    private static void type(MainActivity activity, String... values) {
        // Fewer values than fields leaves the remaining fields untouched.
        for (int i = 0; i < values.length; i++) {
            fields(activity)[i].setText(values[i]);
        }
    }

    private void typeServer(MainActivity activity) {
        // For example, with server port 54321 it types "127", "0", "0", "1" and "54321".
        type(activity, "127", "0", "0", "1", String.valueOf(server.getPort()));
    }

    private static void tap(MainActivity activity) throws InterruptedException {
        activity.raspberry.performClick();
        awaitReply(activity);
    }

    /** Idles the main looper until the request's reply or failure has been shown. */
    private static void awaitReply(MainActivity activity) throws InterruptedException {
        // Waits up to 5 s while the progress bar shows. If the bar never appeared, as with an
        // invalid host, it idles once and returns.
        long end = System.currentTimeMillis() + 5000;
        while (activity.progressBar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    /** One loud sound, heard by the listener and handed to the main looper. */
    private void sound() throws InterruptedException {
        loud.set(true);
        // Waits up to 1 s for a read to consume the flag. While paused, nothing reads it, so the
        // loop times out and the flag stays set. The 50 ms of idling then lets the main looper
        // handle the sound.
        long end = System.currentTimeMillis() + 1000;
        while (loud.get() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        pass(50);
    }

    private void clapTwice(MainActivity activity) throws InterruptedException {
        sound();
        // Since sound() itself takes about 50 ms, the two sounds land roughly 500 ms apart.
        pass(450);
        sound();
        awaitReply(activity);
    }

    private static void assertHints(MainActivity activity, String... hints) {
        for (int i = 0; i < hints.length; i++) {
            // Only as many fields as hints given are compared.
            assertEquals(hints[i], fields(activity)[i].getHint().toString());
        }
    }

    private static void assertColors(MainActivity activity, int background, int text) {
        // The cast requires the background to be a plain ColorDrawable.
        assertEquals(background, ((ColorDrawable) activity.background.getBackground()).getColor());
        assertEquals(text, activity.message.getCurrentTextColor());
    }
}
