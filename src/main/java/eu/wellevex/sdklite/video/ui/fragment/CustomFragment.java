/*
 * Base fragment for showing a server notification. It turns the notification data into
 * display-ready strings with empty-string defaults, sorts the notification into a NotificationType
 * and an InputType, and acknowledges it when the fragment is destroyed. Both setters must be
 * called before the fragment is used, because the getters, getPhase and onDestroy use the stored
 * objects without null checks. Subclasses record user input through setAckData before finishing.
 */
package eu.wellevex.sdklite.video.ui.fragment;

import androidx.fragment.app.Fragment;

import eu.wellevex.sdklite.video.contract.control.Phase;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.service.VideoIDBaseService;

import java.util.Objects;

public abstract class CustomFragment extends Fragment {

    private Notification notificationData;

    private VideoIDBaseService videoIDService;

    /**
     * This stays empty until setAckData is called, so an input notification closed without any
     * input is acknowledged with an empty string.
     */
    private String ackData = "";

    public void setNotificationData(Notification notificationData) {
        this.notificationData = notificationData;
    }

    public void setVideoService(VideoIDBaseService videoIDService) {
        this.videoIDService = videoIDService;
    }

    protected String getTitle() {
        return notificationData.getTitle() != null ? notificationData.getTitle() : "";
    }

    protected String getMessage() {
        return notificationData.getMessage() != null ? notificationData.getMessage().getText() : "";
    }

    protected String getImageURL() {
        return notificationData.getMessage() != null && notificationData.getMessage().getImage() != null ? notificationData.getMessage().getImage() : "";
    }

    protected String getVideoURL() {
        return notificationData.getMessage() != null && notificationData.getMessage().getVideo() != null ? notificationData.getMessage().getVideo() : "";
    }

    protected String getAudioURL() {
        return notificationData.getMessage() != null && notificationData.getMessage().getAudio() != null ? notificationData.getMessage().getAudio() : "";
    }

    protected String getActionTitle() {
        // Unlike the other message getters, this returns the action value as it is, with no
        // empty-string substitution.
        return notificationData.getMessage() != null ? notificationData.getMessage().getAction() : "";
    }

    protected int getTtl() {
        // Returns -1 when the notification carries no ttl.
        return notificationData.getTtl() != null ? notificationData.getTtl() : -1;
    }

    /**
     * Order matters: names are checked before actions, so an AudioCaptcha.Validate notification
     * with an INPUT action becomes AUDIO_CAPTCHA, not CAPTCHA. getName must be non-null.
     */
    protected NotificationType getNotificationType() {
        if (notificationData.getName().equals("AudioCaptcha.Validate"))
            return NotificationType.AUDIO_CAPTCHA;

        if (notificationData.getName().equals("Hologram.Help"))
            return NotificationType.HOLOGRAM;

        if (notificationData.getAction() == Notification.NotificationAction.FEEDBACK)
            return NotificationType.FEEDBACK;

        if (notificationData.getAction() == Notification.NotificationAction.INPUT)
            return NotificationType.CAPTCHA;

        return NotificationType.VIEW;
    }

    protected InputType getInputType() {
        if (notificationData.getAction() == Notification.NotificationAction.INPUT) {
            // A missing input spec counts as STRING, so it maps to TEXT; every other input type
            // maps to NUMBER.
            Notification.InputType type = notificationData.getInput() != null ? notificationData.getInput().getType() : Notification.InputType.STRING;
            return type == Notification.InputType.STRING ? InputType.TEXT : InputType.NUMBER;
        }
        return InputType.NONE;
    }

    protected Phase getPhase() {
        return videoIDService.getPhase();
    }

    protected void setAckData(String ackData) {
        this.ackData = ackData;
    }

    protected void finish() {
        // Throws NullPointerException if the fragment is not attached to an activity.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        // input notifications (except audio captcha) are acknowledged with the entered data
        if (notificationData.getAction() == Notification.NotificationAction.INPUT && !notificationData.getName().equals("AudioCaptcha.Validate"))
            notificationData.ack(ackData);
        else
            notificationData.ack();
        super.onDestroy();
    }

    public enum NotificationType {FEEDBACK, CAPTCHA, AUDIO_CAPTCHA, HOLOGRAM, VIEW}

    public enum InputType {TEXT, NUMBER, NONE}
}
