/*
 * Callback contract through which a WebRTC peer connection reports its local SDP, ICE candidates,
 * ICE disconnection and errors.
 */
package eu.wellevex.sdk.video.streaming.utils;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface PeerConnectionEvents {

    void onLocalDescription(SessionDescription sdp);

    void onIceCandidate(IceCandidate candidate);

    void onIceDisconnected();

    void onPeerConnectionError(String description);
}
