/*
 * Request payload that acknowledges a message with a video id, a notification id and free-text
 * input. Lombok adds setters, equals, hashCode and toString, and the getters are written by hand.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter
public class Ack {

	private String videoId;
	private String notificationId;
	private String input;

	/**
	 * Shared instance with all three fields null. It is not final and has setters, so any change
	 * to it is seen by every user of Ack.EMPTY.
	 */
	public static Ack EMPTY = new Ack();

	public Ack() {

	}

	public Ack(String videoId, String notificationId, String input) {
		this.videoId = videoId;
		this.notificationId = notificationId;
		this.input = input;
	}

	/**
	 * Sets only input, and videoId and notificationId stay null.
	 */
	public Ack(String input) {
		this.input = input;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public String getInput() {
		return input;
	}

}
