/*
 * Holds WebRTC-style ICE candidate fields; here sdpMid is never null.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event

data class IceCandidate(
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int
)
