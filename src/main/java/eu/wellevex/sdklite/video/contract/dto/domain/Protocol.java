package eu.wellevex.sdklite.video.contract.dto.domain;

/**
 * How the video reaches the server: frames over the STOMP session, or a WebRTC call.
 */
public enum Protocol {
    Adhoc, WebRTC
}
