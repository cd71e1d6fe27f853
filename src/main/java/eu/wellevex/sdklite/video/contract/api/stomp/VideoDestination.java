/*
 * Builds STOMP destination strings for the video flows. VIDEO_PREFIX is process-wide mutable
 * state: updatePrefix must run before the getVideo methods, which append an action to whatever
 * prefix was set last, so only one service's prefix is active at a time.
 */
package eu.wellevex.sdklite.video.contract.api.stomp;

import eu.wellevex.sdklite.video.contract.api.rest.VideoService;

/** The video related destination paths in the STOMP protocol.
 */
public class VideoDestination {

    // video id
    private static final String USER_PREFIX = "/user";
    private static final String VIDEO_SCAN_PREFIX = "/videoScan.";
    private static final String VIDEO_ID_PREFIX = "/videoId.";
    private static final String SMILE_ID_PREFIX = "/smileId.";
    /**
     * Null until updatePrefix runs; a getter called earlier yields text such as
     * "nullstartScanning".
     */
    public static String VIDEO_PREFIX;

    public static final String VIDEO_EVENT = USER_PREFIX + VIDEO_ID_PREFIX + "event";

    //Control for the video stream
    public static final String CONTROL = VIDEO_ID_PREFIX + "control";
    /**
     * Unlike the getters, CONTROL and this value always use the videoId prefix, whatever
     * updatePrefix chose.
     */
    public static final String VIDEO_ADD_FRAME = VIDEO_ID_PREFIX + "frame";

    public static String getVideoStart() {
        // e.g. after updatePrefix(VIDEO_SCAN) this returns "/videoScan.startScanning".
        return VIDEO_PREFIX + "startScanning";
    }

    public static String getVideoFinish() {
        return VIDEO_PREFIX + "stopScanning";
    }

    public static String getVideoResume() {
        return VIDEO_PREFIX + "resume";
    }

    public static String getVideoAck() {
        return VIDEO_PREFIX + "ack";
    }

    // kurento
    private static final String KURENTO_PREFIX = "/conference.";

    public static final String KURENTO_CONNECT = KURENTO_PREFIX + "connectUser";
    public static final String KURENTO_ADD_ICE_CANDIDATE = KURENTO_PREFIX + "addIceCandidate";

    // Ice servers
    public static final String ICE_SERVERS = "/iceServer.list";

    public static void updatePrefix(VideoService videoService) {
        switch (videoService) {
            case VIDEO_ID:
                VIDEO_PREFIX = VIDEO_ID_PREFIX;
                break;
            case VIDEO_SCAN:
                VIDEO_PREFIX = VIDEO_SCAN_PREFIX;
                break;
            case SMILE_ID:
                VIDEO_PREFIX = SMILE_ID_PREFIX;
                break;
            // Any other service value leaves the previous prefix in place.
            default:
                break;
        }
    }
}
