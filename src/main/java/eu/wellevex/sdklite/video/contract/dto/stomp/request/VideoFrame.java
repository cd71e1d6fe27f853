/*
 * One video frame sent to the server: its index, encoded image, last-frame flag and two flags
 * derived from a FrameType. frameType is transient, so Gson and Java serialization skip it and
 * only the derived flags go out. setFrameType keeps the type and the flags in step.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import eu.wellevex.sdklite.video.contract.control.FrameType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@Setter
@Getter
@ToString
public class VideoFrame {

	private final int index;
	@NonNull
	private final String image;
	private boolean scanningFrame;
	private boolean detectionFrame;
	private final boolean lastFrame;

	private transient FrameType frameType;

	public VideoFrame(int index, String image, FrameType frameType, boolean lastFrame) {
		this.index = index;
		this.image = image;
		this.lastFrame = lastFrame;
		this.frameType = frameType;

		// This call fills scanningFrame and detectionFrame. A null frameType throws
		// NullPointerException here, because switching on a null enum does.
		setFrameType(frameType);
	}

	/**
	 * Derives the scanning and detection flags from the given frame type.
	 */
	public void setFrameType(FrameType type) {
		this.frameType = type;
		// Sets exactly one flag: for example SCANNING gives scanningFrame true and detectionFrame
		// false.
		switch (type) {
		case SCANNING:
			scanningFrame = true;
			detectionFrame = false;
			break;
		case DETECTION:
			scanningFrame = false;
			detectionFrame = true;
			break;
		// Every other FrameType value clears both flags.
		default:
			scanningFrame = false;
			detectionFrame = false;
			break;
		}
	}

}
