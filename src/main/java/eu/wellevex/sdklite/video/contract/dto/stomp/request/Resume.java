/*
 * Request payload that tells the server how to resume, as one of three types. Gson writes these
 * types as "Ack", "Timeout" and "Continue" through @SerializedName.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Setter
@AllArgsConstructor
public class Resume {

	public enum ResumeType {
		@SerializedName("Ack") ACK,
		@SerializedName("Timeout") TIMEOUT,
		@SerializedName("Continue") CONTINUE,
	}

	/**
	 * Shared instances, one for each type. They are not final and Lombok generates setType, so a
	 * change to one is seen by every user.
	 */
	public static Resume CONTINUE = new Resume(ResumeType.CONTINUE);
	public static Resume ACK = new Resume(ResumeType.ACK);
	public static Resume TIMEOUT = new Resume(ResumeType.TIMEOUT);

	private ResumeType type;

	public ResumeType getType() {
		return type;
	}

}
