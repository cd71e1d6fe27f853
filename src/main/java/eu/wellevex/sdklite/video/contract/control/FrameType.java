package eu.wellevex.sdklite.video.contract.control;

/**
 * How the server should treat a streamed frame: a frame to scan, a frame for detection, or an
 * ordinary one.
 */
public enum FrameType {
    SCANNING, DETECTION, NONE
}
