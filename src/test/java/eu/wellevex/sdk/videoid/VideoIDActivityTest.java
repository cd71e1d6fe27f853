/*
 * Drives VideoIDActivity end to end under Robolectric, on the phone that VideoDevice simulates,
 * against an in-process IdentificationServer. Each test builds the activity from an intent and
 * then polls with await. Each pass of await feeds one camera frame, draws the window and runs the
 * main looper until a condition holds. The server records what the activity sends, and it lets a
 * test push notifications, flash switches and scan requests. setUp must run before start, because
 * it resets the static device state, starts the server and publishes its endpoint. tearDown
 * destroys the activity before it stops the server.
 */
package eu.wellevex.sdk.videoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.network.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.identification.IdentificationServer;

/**
 * VideoIDActivity started as MainActivity starts it, against the stand-in identification server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {VideoDevice.DeviceCamera.class, VideoDevice.DeviceSurfaceView.class,
        VideoDevice.DeviceVideoView.class, VideoDevice.DeviceJpeg.class})
public class VideoIDActivityTest {

    // The server is built with this token, start hands it to the activity's Environment, and the
    // warm-up REST call in setUp uses it too, so all three match.
    private static final String TOKEN = "token-1";
    // Registered with ShadowMediaPlayer in the sound test so that preparing it finishes at once.
    private static final String SOUND = "https://media.example.com/hold.mp3";
    // Registered so that preparing it never finishes on its own; the test ends it through the
    // error listener.
    private static final String STALLING = "https://media.example.com/broken.mp3";

    private IdentificationServer server;
    // Stays null until start has built the activity, which is what tearDown checks for.
    private ActivityController<VideoIDActivity> controller;
    private VideoIDActivity activity;

    @Before
    public void setUp() throws Exception {
        // The scene and the camera that is previewing are static, so they must be cleared here or
        // one test would see the last test's picture and camera.
        VideoDevice.setUp(RuntimeEnvironment.getApplication());
        server = new IdentificationServer(TOKEN);
        String endpoint = server.start();
        // Cleared in tearDown, so each test sees only its own server's endpoint.
        System.setProperty("eu.wellevex.endpoint", endpoint);
        // The SDK gives its first REST call 3 s; class loading under Robolectric must not eat them.
        new RestClient(endpoint, TOKEN, null).getEidApi().getSdkSettings().blockingGet();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("eu.wellevex.endpoint");
        // Null when start never ran or threw. Pausing, stopping and destroying the activity before
        // the server stops lets the activity close its connections while the server still answers.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** As MainActivity.initEid: the sandbox URL (the endpoint setting points it at the stand-in). */
    private void start(int documentType, String token) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoIDActivity.class);
        // Only the token differs between tests; the fixed URL is kept as it is, and the endpoint
        // property set in setUp is what points at the local server.
        intent.putExtra("eu.wellevex.sdk.videoid.ENVIRONMENT", new Environment(new URL("https://etrust-sandbox.wellevex.eu/v2"), token));
        intent.putExtra("eu.wellevex.sdk.videoid.INTENT_DOCUMENT_TYPE", Integer.valueOf(documentType));
        intent.putExtra("eu.wellevex.sdk.videoid.INTENT_LANGUAGE", "en");
        // setup() takes the activity through create, start, resume and visible, so its window has
        // a size that await can draw.
        controller = Robolectric.buildActivity(VideoIDActivity.class, intent).setup();
        activity = controller.get();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // A 30 s wall-clock deadline; the simulated clock alone would never run out while
        // background threads are slow.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Names the finish extras, if any, and how often the server sent Video.Connected
                // and VideoID.Started, so a timeout shows whether the session ever connected or
                // started.
                fail("timed out" + (activity.isFinishing() ? ", finished: " + shadowOf(activity).getResultIntent().getExtras() : "")
                        + "; the server sent Video.Connected " + server.sent("Video.Connected").size()
                        + ", VideoID.Started " + server.sent("VideoID.Started").size() + " time(s)");
            }
            // Delivers one preview frame to the camera that holds a preview callback, then draws
            // the decor view so views that work only while drawn still run.
            VideoDevice.frame(activity.getWindow().getDecorView());
            // Advances the main looper by 50 ms of simulated time so posted and delayed work runs;
            // the 20 ms real sleep leaves time to the network threads.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The text of the notification screen on top, or null without one. */
    private String shown() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager is taken as the one on top; a fragment whose view is
        // not yet created counts as no notification.
        View view = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1).getView();
        // The top fragment's view must hold notificationTextView, or findViewById returns null and
        // this throws.
        return view == null ? null : ((TextView) view.findViewById(R.id.notificationTextView)).getText().toString();
    }

    /** Waits for the notification screen with that text on top and presses its button. */
    private void acknowledge(String text) throws InterruptedException {
        await(() -> text.equals(shown()));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Captured before the click so that the next wait checks that this very fragment went
        // away, not merely that some fragment is on top.
        Fragment top = fragments.get(fragments.size() - 1);
        top.getView().findViewById(R.id.notificationCloseButton).performClick();
        await(() -> !top.isAdded());
    }

    private void awaitPhaseStarting() throws InterruptedException {
        // Any notification on top counts, whatever its text.
        await(() -> shown() != null);
    }

    @Test
    public void identificationCompletesWithTheServersVideoId() throws Exception {
        // Document type 1 leads to three phases, each opened by a notification that waits for the
        // button.
        start(1, TOKEN);
        // Each phase waits for the user's acknowledgement before the resume goes out.
        awaitPhaseStarting();
        // No resume is sent before the first acknowledgement; after three the server has received
        // exactly three.
        assertEquals(0, server.received("/videoId.resume").size());
        acknowledge("Show the front of your document");
        acknowledge("Show the back of your document");
        acknowledge("Look at the camera");
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Takes the videoId from the first VideoID.Completed event the server sent, which the
        // activity's result must repeat.
        String videoId = server.sent("VideoID.Completed").get(0).getAsJsonObject().get("videoId").getAsString();
        JsonObject result = JsonParser.parseString(shadowOf(activity).getResultIntent()
                .getStringExtra("eu.wellevex.sdk.videoid.RESULT")).getAsJsonObject();
        assertEquals(videoId, result.get("videoId").getAsString());
        assertEquals(3, server.received("/videoId.resume").size());
    }

    @Test
    public void aFailedRestCallCancelsWithTheApiErrorCode() throws Exception {
        // With document type 99 the run is expected to end in Api.CallError, cancelled with the
        // connection-lost message.
        start(99, TOKEN);
        await(activity::isFinishing);

        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Api.CallError", data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE"));
        assertEquals("The connection to the server was lost", data.getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE"));
    }

    @Test
    public void backClosesTheNotificationThenAbortsTheIdentification() throws Exception {
        start(1, TOKEN);
        awaitPhaseStarting();
        // The first back press only closes the notification: the activity must still be running
        // afterwards.
        activity.onBackPressed();
        await(() -> shown() == null);
        assertFalse(activity.isFinishing());

        // With no notification left, a second back press aborts with User.Aborted.
        activity.onBackPressed();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("User.Aborted", shadowOf(activity).getResultIntent().getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_CODE"));
        assertEquals("The identification was cancelled",
                shadowOf(activity).getResultIntent().getStringExtra("eu.wellevex.sdk.videoid.RESULT_ERROR_MESSAGE"));
    }

    /** Has the server show a notification that wants an ack; the message's fields come as name, value pairs. */
    private void showNotification(String action, String type, int ttl, String... message) {
        JsonObject body = new JsonObject();
        // The message comes as name, value pairs; an odd count throws at message[i + 1].
        for (int i = 0; i < message.length; i += 2) {
            body.addProperty(message[i], message[i + 1]);
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("name", "Document.Hint");
        notification.addProperty("action", action);
        notification.addProperty("type", type);
        notification.addProperty("ttl", ttl);
        // Every notification from here asks for an ack, so each one that closes, by its button or
        // by its ttl, adds one /videoId.ack.
        notification.addProperty("ack", true);
        notification.add("message", body);
        server.showNotification(notification);
    }

    @Test
    public void aNotificationIsShownAndAcknowledged() throws Exception {
        start(1, TOKEN);
        awaitPhaseStarting();
        showNotification("feedback", "text", 0, "text", "Hold the document still", "action", "Done");
        acknowledge("Hold the document still");
        // The ack counts grow across this test: 1, then 2, then 3.
        await(() -> server.received("/videoId.ack").size() == 1);

        // An input without its details is answered in the free-text field.
        showNotification("input", "text", 0, "text", "Type the document number", "action", "Send");
        await(() -> "Type the document number".equals(shown()));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        ((TextView) fragments.get(fragments.size() - 1).getView().findViewById(R.id.notificationInputTextView)).setText("X123");
        acknowledge("Type the document number");
        await(() -> server.received("/videoId.ack").size() == 2);
        assertTrue(server.received("/videoId.ack").get(1).toString().contains("X123"));

        // A video that cannot be played still closes on its ttl.
        showNotification("info", "video", 100, "text", "See how to hold it", "video", "not a url");
        await(() -> server.received("/videoId.ack").size() == 3);
    }

    @Test
    public void aNotificationSoundThatFailsLeavesTheNextOnePlaying() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer made from here on; when the first phase shows, exactly one
        // exists.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(1000, -1) is a 1 s clip whose preparation never completes by itself;
        // MediaInfo(1000, 0) prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STALLING), new ShadowMediaPlayer.MediaInfo(1000, -1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(1, TOKEN);
        awaitPhaseStarting();
        assertEquals(1, players.size());
        // All later checks go to this first player, so each sound is expected to reuse it.
        ShadowMediaPlayer player = shadowOf(players.get(0));
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

        // One that fails to prepare, one that cannot be set, and one that is refused the audio focus.
        sound("Broken sound", STALLING);
        // Fails the preparation that would otherwise hang.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        sound("Unknown sound", "not a url");
        // Only the next focus request is refused; the one after is granted again.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        sound("Refused sound", SOUND);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        sound("Sound", SOUND);
        // After the three failed sounds, the player ends up set to SOUND.
        assertEquals(DataSource.toDataSource(SOUND), player.getDataSource());
    }

    private void sound(String text, String audio) throws InterruptedException {
        showNotification("feedback", "text", 0, "text", text, "audio", audio, "action", "OK");
        await(() -> text.equals(shown()));
    }

    @Test
    public void flashOnAndOffGetTheirControlReplies() throws Exception {
        start(1, TOKEN);
        awaitPhaseStarting();
        // Each flash switch returns its request id; the control replies must come back in order,
        // on first, each naming its id and succeeding.
        int on = server.flash(true);
        await(() -> server.received("/videoId.control").size() == 1);
        int off = server.flash(false);
        await(() -> server.received("/videoId.control").size() == 2);

        for (int i = 0; i < 2; i++) {
            JsonObject data = server.received("/videoId.control").get(i).getAsJsonObject().getAsJsonObject("data");
            assertEquals(i == 0 ? on : off, data.getAsJsonObject("request").get("id").getAsInt());
            assertTrue(data.getAsJsonObject("response").get("succeeded").getAsBoolean());
        }
    }

    @Test
    public void aBarcodeScanFrameRequestGetsTheDecodedText() throws Exception {
        // Set before start, so every preview frame and picture from the first one on shows the
        // code.
        VideoDevice.scene = barcode("ID-4711-XYZ");
        start(1, TOKEN);
        awaitPhaseStarting();
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "QR_CODE");
        JsonObject features = new JsonObject();
        features.add("code", feature);
        JsonObject scan = new JsonObject();
        // Scan every 1000 ms at most 10 times for one feature named code of type QR_CODE, in
        // frames 640 wide at JPEG quality 80.
        scan.addProperty("interval", 1000);
        scan.addProperty("attempts", 10);
        scan.add("features", features);
        JsonObject request = new JsonObject();
        request.addProperty("width", 640);
        request.addProperty("quality", 80);
        request.add("scan", scan);
        int id = server.requestScanFrame(request);

        await(() -> server.received("/videoId.control").size() == 1);
        JsonElement reply = server.received("/videoId.control").get(0);
        assertEquals(id, reply.getAsJsonObject().getAsJsonObject("data").getAsJsonObject("request").get("id").getAsInt());
        // The decoded text must appear in the reply as a JSON string, quotes included.
        assertTrue(reply.toString(), reply.toString().contains("\"ID-4711-XYZ\""));
    }

    /** A QR code on white, as a 640x480 picture. */
    private static BufferedImage barcode(String text) throws WriterException {
        // The 300x300 code sits at (170, 90), which centres it: 170 + 300 + 170 = 640 across and
        // 90 + 300 + 90 = 480 down.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int qx = x - 170;
                int qy = y - 90;
                boolean black = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && matrix.get(qx, qy);
                image.setRGB(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return image;
    }
}
