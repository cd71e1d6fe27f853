package eu.wellevex.sdklite.video.contract.api.rest;

/**
 * The three video services. The name is sent as the videoType header when the STOMP session
 * opens; it is also the prefix of the service's own events (VideoID.Started, VideoScan.Started,
 * SmileID.Started).
 */
public enum VideoService {

    VIDEO_ID("VideoID"),
    VIDEO_SCAN("VideoScan"),
    SMILE_ID("SmileID");

    private final String name;

    VideoService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
