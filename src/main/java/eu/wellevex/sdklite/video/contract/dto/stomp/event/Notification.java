/*
 * Models a notification with its kind, action, title, content, an optional input request and an
 * acknowledgement callback. Gson maps lower-case JSON names such as "warning" or "video" onto the
 * nested enums. Acknowledging passes optional data to the stored callback and runs it once.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import com.google.gson.annotations.SerializedName;

import eu.wellevex.sdklite.video.service.NotificationAcknowledge;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Notification {

	public static enum NotificationType {
		@SerializedName("text")
		TEXT, @SerializedName("video")
		VIDEO, @SerializedName("image")
		IMAGE
	}

	/**
	 * UNKNOWN has no serialized name. getAction returns it whenever action is null, so callers
	 * never receive null.
	 */
	public static enum NotificationAction {
		@SerializedName("info")
		INFO, @SerializedName("warning")
		WARNING, @SerializedName("error")
		ERROR, @SerializedName("feedback")
		FEEDBACK, @SerializedName("input")
		INPUT, UNKNOWN
	}

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Message {
		String text;
		String audio;
		String video;
		String image;
		String action;
	}

	public static enum InputType {
		@SerializedName("string")
		STRING, @SerializedName("number")
		NUMBER
	}

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Input {
		InputType type;
		int length;
	}

	private String name;
	private NotificationAction action;
	private NotificationType type;
	private Integer ttl;
	private Boolean ack;
	private String title;
	private Message message;
	private Input input;
	private NotificationAcknowledge acknowledge;

	public NotificationAction getAction() {
		if (action != null) {
			return action;
		} else {
			return NotificationAction.UNKNOWN;
		}
	}

	public void ack() {
		ack(null);
	}

	/**
	 * Stores the data, runs the callback, then clears it, so later calls do nothing. The
	 * no-argument overload passes null as the data.
	 */
	public void ack(String data) {
		if (acknowledge != null) {
			acknowledge.setData(data);
			acknowledge.run();
			acknowledge = null;
		}
	}
}
