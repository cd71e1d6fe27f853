/*
 * Looks up display texts by key in a shared dictionary. MESSAGES is a public static field that
 * must be assigned before any lookup: while it is null every lookup returns an empty string, and
 * once it is set, a key with no entry is returned as itself.
 */
package eu.wellevex.sdklite.video.contract.control;

import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.MessagesDictionary;

/** Holds the complete lists of errors and notifications, as well as constants of the most common of them.
 *
 */
public class Messages {
    public static MessagesDictionary MESSAGES;

    public static String getNotificationMessage(String key) {
        String message = key;

        if (MESSAGES != null) {
            // e.g. with the dictionary loaded, "User.Aborted" absent from the notifications comes
            // back as "User.Aborted".
            if (MESSAGES.getNotifications().get(message) != null) {
                message = MESSAGES.getNotifications().get(message);
            }
        } else {
            message = "";
        }

        return message;
    }

    public static String getErrorMessage(String key) {
        String message = key;

        if (MESSAGES != null) {
            if (MESSAGES.getErrors().get(message) != null) {
                message = MESSAGES.getErrors().get(message);
            }
        } else {
            message = "";
        }

        return message;
    }

    /**
     * Keys to pass to these lookups, not display texts.
     */
    public static final String USER_ABORTED = "User.Aborted";
    public static final String WEB_RTC_NOT_AVAILABLE = "RTCConnection.Error";
    public static final String CONNECTION_LOST = "Connection.Lost";
    public static final String CAMERA_REQUIREMENTS_NOT_SATISFIED = "Camera.InvalidRequeriments";
    public static final String NOTIFICATION_SAVING = "VideoID.Finishing";
    public static final String NOTIFICATION_WAITING_AGENT = "User.WaitingAgent";

}
