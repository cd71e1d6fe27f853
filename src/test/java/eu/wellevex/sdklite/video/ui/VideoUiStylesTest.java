/*
 * Robolectric tests that build the SDK's notification views in a set-up FragmentActivity and check
 * what they show. They cover the label DefaultUIViewGroup uses for WARNING and INFO notifications,
 * and the MediaNotificationFragment screen for a feedback notification. They also check that the
 * fragment removes itself on its timer once a video is prepared, and that a CircularFrameLayout
 * draws at zero size. Sizes and colours are compared with values from the SDK's resources where
 * those exist, and with literal ARGB colours otherwise.
 */
package eu.wellevex.sdklite.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.media.AudioPlayer;
import eu.wellevex.sdklite.video.ui.config.MediaNotificationConfiguration;
import eu.wellevex.sdklite.video.ui.fragment.MediaNotificationFragment;
import eu.wellevex.sdklite.video.ui.view.CircularFrameLayout;
import eu.wellevex.sdklite.video.ui.view.DefaultUIViewGroup;

/**
 * The SDK's two view layouts, inflated by the classes that own them, styled from R.style.*, and its own views.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUiStylesTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own freshly
     * set-up activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void defaultUiViewShowsNotificationsInTheNotificationStyle() {
        DefaultUIViewGroup ui = new DefaultUIViewGroup(activity);
        activity.setContentView(ui);
        TextView label = ui.findViewById(R.id.notificationLabel);

        ui.showNotification("Move closer", Notification.NotificationAction.WARNING, null, 0);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Move closer", label.getText().toString());
        // getDimension gives pixels for the current density and getTextSize is also in pixels, so
        // they compare directly, with 0.01 allowed for float rounding.
        assertEquals(activity.getResources().getDimension(R.dimen.notificationTextSize), label.getTextSize(), 0.01f);
        // The cast also fails the test if the background is not a GradientDrawable; the expected
        // value is an ARGB int whose alpha byte 0xE6 is 230 of 255.
        assertEquals(0xE6E65100, ((GradientDrawable) label.getBackground()).getColor().getDefaultColor());

        ui.showNotification("Hold still", Notification.NotificationAction.INFO, null, 0);
        assertEquals(0xE61565C0, ((GradientDrawable) label.getBackground()).getColor().getDefaultColor());
        assertEquals(View.VISIBLE, ui.getAudioSwitch().getVisibility());
    }

    @Test
    public void notificationUiViewTakesTheMediaNotificationStyle() {
        Notification notification = new Notification();
        notification.setAction(Notification.NotificationAction.FEEDBACK);
        notification.setTitle("Document");
        // Only the first and fifth Message arguments are given; the button assertions below show
        // that the fifth becomes the answer button's text.
        notification.setMessage(new Notification.Message("Is the photo sharp?", null, null, null, "Yes"));
        MediaNotificationFragment fragment = MediaNotificationFragment.newInstance(
                new MediaNotificationConfiguration(activity), new AudioPlayer(activity));
        fragment.setData(notification);
        // commitNow runs the transaction before returning, so the fragment's view exists when
        // requireView is called just after; requireView throws if it does not.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(android.R.id.content, fragment)
                .commitNow();

        View view = fragment.requireView();
        TextView title = view.findViewById(R.id.notificationTitleView);
        Button button = view.findViewById(R.id.notificationCloseButton);
        assertEquals("Document", title.getText().toString());
        assertEquals(activity.getResources().getDimension(R.dimen.titleTextSize), title.getTextSize(), 0.01f);
        assertEquals(activity.getResources().getColor(R.color.colorCivitana), title.getCurrentTextColor());
        // The feedback answer is a button; its white text comes from the style (the code's default is colorCivitana).
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Yes", button.getText().toString());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(View.GONE, view.findViewById(R.id.notificationInputTextView).getVisibility());
        // Without an image the background is the video background colour.
        assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void aVideoNotificationClosesOnItsTimerOnceTheVideoIsReady() {
        Notification notification = new Notification();
        notification.setType(Notification.NotificationType.VIDEO);
        notification.setMessage(new Notification.Message("See how to hold it", null, "https://media.example.com/hold.mp4", null, null));
        MediaNotificationFragment fragment = MediaNotificationFragment.newInstance(
                new MediaNotificationConfiguration(activity), new AudioPlayer(activity));
        fragment.setData(notification);
        fragment.setTimeToShow(1000);
        // addToBackStack cannot be combined with commitNow, so this uses commit, which only queues
        // the transaction; idleMainLooper below runs it and creates the fragment's view.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        ShadowLooper.idleMainLooper();

        VideoView video = fragment.requireView().findViewById(R.id.notificationVideoView);
        // Calls the VideoView's prepared listener through its Robolectric shadow, since nothing is
        // actually loaded; this is the moment the test treats as the video being ready.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Moves the main looper's clock on by one second and runs what falls due; the fragment has
        // closed if it is no longer added.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void aCircularFrameOfNoSizeStillDraws() {
        CircularFrameLayout frame = new CircularFrameLayout(activity);
        frame.addView(new View(activity));
        // Zero width and height; the test has no assert and passes as long as draw does not throw.
        // The bitmap is 1×1 because createBitmap rejects a zero size.
        frame.layout(0, 0, 0, 0);
        frame.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
