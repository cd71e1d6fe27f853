/*
 * Contract for a video call: start it, apply the remote description and ICE candidates, switch
 * camera, toggle capture.
 */
package eu.wellevex.sdklite.video.lite

import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate

internal interface IVideoManager {
    fun startCall()
    fun onRemoteDescription(description: String)
    fun onRemoteIceCandidate(candidate: IceCandidate)
    fun switchCamera(runnable: Runnable)
    fun setCaptureRunning(status: Boolean)
}
