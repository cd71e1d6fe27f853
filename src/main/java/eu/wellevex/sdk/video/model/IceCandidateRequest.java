/*
 * Wraps a WebRTC ICE candidate in the contract's IceCandidate DTO, copying its sdp, sdpMid and
 * line index, so the manager can send it over the socket.
 */
package eu.wellevex.sdk.video.model;

import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate;

import lombok.Data;

@Data
public final class IceCandidateRequest {

    private final IceCandidate candidate;

    public IceCandidateRequest(org.webrtc.IceCandidate candidate) {
        this.candidate = new IceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex);
    }

}
