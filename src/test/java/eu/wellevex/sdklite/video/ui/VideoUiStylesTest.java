package eu.wellevex.sdklite.video.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.wellevex.sdklite.video.R;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.media.AudioPlayer;
import eu.wellevex.sdklite.video.ui.config.MediaNotificationConfiguration;
import eu.wellevex.sdklite.video.ui.fragment.MediaNotificationFragment;
import eu.wellevex.sdklite.video.ui.view.DefaultUIViewGroup;

/**
 * The SDK's two view layouts, inflated by the classes that own them, styled from R.style.*.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUiStylesTest {

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void defaultUiViewShowsNotificationsInTheNotificationStyle() {
        DefaultUIViewGroup ui = new DefaultUIViewGroup(activity);
        activity.setContentView(ui);
        TextView label = ui.findViewById(R.id.notificationLabel);

        ui.showNotification("Move closer", Notification.NotificationAction.WARNING, null, 0);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Move closer", label.getText().toString());
        assertEquals(activity.getResources().getDimension(R.dimen.notificationTextSize), label.getTextSize(), 0.01f);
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
        notification.setMessage(new Notification.Message("Is the photo sharp?", null, null, null, "Yes"));
        MediaNotificationFragment fragment = MediaNotificationFragment.newInstance(
                new MediaNotificationConfiguration(activity), new AudioPlayer(activity));
        fragment.setData(notification);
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
}
