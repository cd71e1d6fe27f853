/*
 * Maps event names received as strings to constants. Exact names go through a lookup table built
 * once from each constant's name, and unknown names fall back to suffix rules that end in
 * Notification. Four constants carry no name and are reached from a string only through these
 * rules or a null lookup.
 */
package eu.wellevex.sdklite.video.contract.api.stomp;

import java.util.HashMap;
import java.util.Map;

public enum VideoEventType {

    RectDetectionAttempted("RectDetection.Attempted"),
    FaceDetectionAttempted("FaceDetection.Attempted"),
    ScanFrameRequested("ScanFrame.Requested"),
    IceCandidateFound("IceCandidate.Found"),
    SdpAnswerGenerated("SdpAnswer.Generated"),
    RTCConnectionEstablished("RTCConnection.Established"),
    VideoConnected("Video.Connected"),

    VideoIDStarted("VideoID.Started"),
    VideoIDCompleted("VideoID.Completed"),
    VideoScanStarted("VideoScan.Started"),
    VideoScanCompleted("VideoScan.Completed"),
    SmileIDStarted("SmileID.Started"),
    SmileIDCompleted("SmileID.Completed"),

    VideoFailed(null),
    Scanning(null),
    Scanned(null),

    Notification("Notification.Show"),

    IceServers("IceServer.List"),

    FlashOn("Flash.On"),
    FlashOff("Flash.Off"),

    HighlightShow("Highlight.Show"),
    HighlightClear("Highlight.Clear"),

    NONE(null);

    private static final Map<String, VideoEventType> NAME_TO_VALUE = new HashMap<>(values().length);
    static {
        for (VideoEventType videoEventType : VideoEventType.values()) {
            // The four null-named constants all share the null key, so each overwrites the one
            // before, and null maps to NONE, which is declared last.
            NAME_TO_VALUE.put(videoEventType.getName(), videoEventType);
        }
    }

    String name;

    VideoEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static VideoEventType getValue(String value) {
        if (NAME_TO_VALUE.containsKey(value))
            return NAME_TO_VALUE.get(value);
        // Suffix tests run only for names missing from the table, e.g. "VideoID.Failed" gives
        // VideoFailed and "Doc.Scanned" gives Scanned.
        if (value.endsWith("Scanning.Started"))
            return Scanning;
        if (value.endsWith(".Failed"))
            return VideoFailed;
        if (value.endsWith("StartScanning"))
            return NONE;
        if (value.endsWith(".Scanned"))
            return Scanned;
        // Anything unmatched, e.g. "Camera.Warning", is treated as a notification.
        return Notification;
    }
}
