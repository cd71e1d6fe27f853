/*
 * Request that carries an SDP offer and a media profile, with VIDEO as the default profile.
 * Lombok's @NonNull makes each constructor throw NullPointerException when sdpOffer is null.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Setter
public class ConnectUserRequest {

	public enum KurentoProfile {
		VIDEO,
		VIDEO_ONLY,
		AUDIO_ONLY;
	}

	@NonNull
	private final String sdpOffer;

	private KurentoProfile profile = KurentoProfile.VIDEO;

	public ConnectUserRequest(@NonNull String sdpOffer) {
		this.sdpOffer = sdpOffer;
	}

	/**
	 * profile has no null check, so passing null replaces the VIDEO default with null.
	 */
	public ConnectUserRequest(@NonNull String sdpOffer, KurentoProfile profile) {
		this.sdpOffer = sdpOffer;
		this.profile = profile;
	}
}
