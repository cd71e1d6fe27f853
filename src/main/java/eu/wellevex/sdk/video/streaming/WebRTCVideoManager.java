/*
 * Builds and runs one WebRTC video call for an activity. The constructor turns camera data and ICE
 * server info into peer-connection parameters and a client. On the UI thread it then sets up the
 * renderers, points the local proxy at the full-screen view (and, in app-to-app calls, the remote
 * proxy at the picture-in-picture view), and creates the factory, the capturer and the peer
 * connection. Signalling goes through the socket client: startCall asks for an offer,
 * onLocalDescription sends the local SDP, onRemoteDescription applies the answer, and ICE
 * candidates are relayed both ways. disconnect, disconnectLocal and destroy release the proxies,
 * the client and the renderers, and the remote-input callbacks ignore data once the client is
 * cleared.
 */
package eu.wellevex.sdk.video.streaming;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import eu.wellevex.sdk.video.model.IceCandidateRequest;
import eu.wellevex.sdk.video.model.NativeCamera;
import eu.wellevex.sdk.video.streaming.utils.PeerConnectionEvents;
import eu.wellevex.sdk.video.streaming.utils.PeerConnectionParameters;
import eu.wellevex.sdklite.video.camera.CameraHelper;
import eu.wellevex.sdklite.video.contract.api.stomp.VideoDestination;
import eu.wellevex.sdklite.video.contract.control.Messages;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.ConnectUserRequest;
import eu.wellevex.sdklite.video.domain.model.ReportError;
import eu.wellevex.sdklite.video.lite.IVideoManager;
import eu.wellevex.sdklite.video.network.WebSocketClient;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CustomCamera1Capturer;
import org.webrtc.CustomCamera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public class WebRTCVideoManager implements PeerConnectionEvents, IVideoManager {

    private static final String TAG = WebRTCVideoManager.class.getName();

    /**
     * Codec names passed into PeerConnectionParameters for video and audio.
     */
    private static final String VIDEO_FORMAT = "VP8";
    private static final String AUDIO_FORMAT = "OPUS";
    private final VideoBaseActivity activity;
    private final WebSocketClient wsClient;
    @Getter
    protected EglBase rootEglBase;
    @Getter
    protected SurfaceViewRenderer fullscreenRenderer;

    private PeerConnectionParameters peerConnectionParameters;
    @Getter
    private WebRTCPeerConnectionClient peerConnectionClient;
    /**
     * Drives mirroring of the full-screen view: true while the front camera is in use, set from
     * cameraData's side and flipped on each switchCamera.
     */
    private boolean isSwappedFeeds;

    // Proxy renderer that will be set with remote renderer
    private ProxyRenderer remoteProxyRenderer = new ProxyRenderer();

    /**
     * Sink lists handed to createPeerConnection; each holds only its proxy, so where frames go can
     * later be changed through the proxy's target alone.
     */
    private final List<VideoSink> remoteRenderers = new ArrayList<>();

    // Proxy renderer that will be set with local renderer
    private ProxyRenderer localProxyRenderer = new ProxyRenderer();

    private final List<VideoSink> localRenderers = new ArrayList<>();

    /**
     * Set only for app-to-app calls, where it shows remote video; disconnect and disconnectLocal
     * release it and set it to null.
     */
    private SurfaceViewRenderer pipRenderer = null;

    /**
     * Stays null when video calling is disabled or no camera faces the requested side; getCamera
     * then returns null.
     */
    @Getter
    private CustomCamera1Capturer videoCapturer;

    public WebRTCVideoManager(
            VideoBaseActivity activity,
            List<IceServerInfo> iceServerInfos,
            WebSocketClient wsClient,
            CameraHelper.CameraData cameraData,
            boolean isAppToAppCall,
            boolean isWebRtcEnabled) {
        this.activity = activity;
        this.wsClient = wsClient;

        // One EGL context is shared by the peer connection client and both renderers; destroy
        // releases it after everything else.
        this.rootEglBase = EglBase.create();

        fullscreenRenderer = (SurfaceViewRenderer) activity.getFullVideo();
        // The proxies go into the lists here, before the UI-thread block reads the lists in
        // createPeerConnection.
        localRenderers.add(localProxyRenderer);
        remoteRenderers.add(remoteProxyRenderer);

        // Frame sizes come from the camera's preview and output sizes; videoCallEnabled and
        // videoMaxBitrate, read later, are fixed by this call.
        peerConnectionParameters = new PeerConnectionParameters(
                true,
                false,
                cameraData.getPreviewSize().width,
                cameraData.getPreviewSize().height,
                0,
                cameraData.getOutputSize().getWidth(),
                cameraData.getOutputSize().getHeight(),
                15,
                0,
                VIDEO_FORMAT,
                AUDIO_FORMAT,
                isWebRtcEnabled);

        peerConnectionClient = new WebRTCPeerConnectionClient(
                activity.getApplicationContext(),
                rootEglBase,
                peerConnectionParameters,
                WebRTCVideoManager.this,
                cameraData.getSide());

        // Each IceServerInfo becomes one IceServer with its URL, username and password; an empty
        // input gives an empty server list.
        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        for (IceServerInfo iceServerInfo : iceServerInfos) {
            peerIceServers.add(new PeerConnection.IceServer(
                    iceServerInfo.getUrl(),
                    iceServerInfo.getUsername(),
                    iceServerInfo.getPassword()));
        }

        // Starting on the front camera means the full-screen view starts mirrored.
        isSwappedFeeds = cameraData.getSide() == CameraHelper.Side.FRONT;

        // If the constructor runs off the UI thread, this block runs later, so the client can
        // exist before its peer connection does.
        activity.runOnUiThread(() -> {

            if (fullscreenRenderer != null) {
                // The full-screen view is made visible and faded in only once its first frame has
                // been drawn.
                fullscreenRenderer.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {

                    @Override
                    public void onFirstFrameRendered() {
                        // Renderer events can come from a render thread, so view changes are
                        // posted to the UI thread.
                        activity.runOnUiThread(() -> {
                            fullscreenRenderer.setVisibility(View.VISIBLE);
                            activity.fadeInAnimation(null);
                        });
                    }

                    @Override
                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

                    }
                });
                fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                fullscreenRenderer.setEnableHardwareScaler(true);
                fullscreenRenderer.setMirror(isSwappedFeeds);
                fullscreenRenderer.setBackgroundColor(Color.TRANSPARENT);

                // App-to-app calls show local video full-screen and remote video in the
                // picture-in-picture view; otherwise the remote proxy has no target and drops
                // every remote frame.
                if (isAppToAppCall) {
                    pipRenderer = (SurfaceViewRenderer) activity.getPipVideo();
                    pipRenderer.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                        @Override
                        public void onFirstFrameRendered() {
                            Log.d(TAG, "onFirstFrameRendered: agent connected");
                            activity.runOnUiThread(() -> {
                                // A peer connection error or teardown may have released it since.
                                if (pipRenderer != null) {
                                    pipRenderer.setVisibility(View.VISIBLE);
                                }
                            });
                            // Called directly on the thread that delivers the event, not posted
                            // like the visibility change above.
                            activity.onAgentConnected();
                        }

                        @Override
                        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

                        }
                    });
                    pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    pipRenderer.setZOrderMediaOverlay(true);
                    pipRenderer.setEnableHardwareScaler(true /* enabled */);
                    pipRenderer.setMirror(false);

                    localProxyRenderer.setTarget(fullscreenRenderer);
                    remoteProxyRenderer.setTarget(pipRenderer);
                } else {
                    localProxyRenderer.setTarget(fullscreenRenderer);
                }
                peerConnectionClient.createPeerConnectionFactory(null);

                if (peerConnectionParameters.videoCallEnabled) {
                    // If no camera faces the requested side this is null, and that null capturer
                    // is still passed to createPeerConnection.
                    videoCapturer = (CustomCamera1Capturer) getVideoCapturer(cameraData.getSide());
                }

                // Create peer connection
                peerConnectionClient.createPeerConnection(localRenderers, remoteRenderers, videoCapturer, peerIceServers);
            } else {
                // Without a full-screen view no peer connection is created, and the activity is
                // told WebRTC is unavailable.
                activity.onError(
                        ReportError.WEB_RTC_NOT_AVAILABLE.getError(),
                        Messages.getErrorMessage("RTCConnection.Error"));
            }
        });
    }

    /**
     * Full teardown followed by release of the EGL context; a RuntimeException from release is
     * swallowed so teardown always finishes. Reached only through setCaptureRunning(false).
     */
    private void destroy() {
        disconnect();
        try {
            rootEglBase.release();
        } catch (RuntimeException e) {
            // Ignored
        }
    }

    /**
     * Clears the proxy targets first so no more frames reach views about to be released, then
     * closes the client and releases both renderers. Each field is set to null, so a second call
     * does nothing.
     */
    private void disconnect() {
        if (remoteProxyRenderer != null) {
            remoteProxyRenderer.setTarget(null);
            remoteProxyRenderer = null;
        }
        if (localProxyRenderer != null) {
            localProxyRenderer.setTarget(null);
            localProxyRenderer = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
    }

    /**
     * Partial teardown after a peer connection error: the remote proxy is detached but kept, the
     * client stays assigned after closeLocal, and only the picture-in-picture view is released,
     * leaving local video on the full-screen view.
     */
    private void disconnectLocal() {
        if (remoteProxyRenderer != null) {
            remoteProxyRenderer.setTarget(null);
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.closeLocal();
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
    }

    @Override
    public void onLocalDescription(SessionDescription localDescription) {
        // Sends the local SDP produced after createOffer to the server; the answer returns through
        // onRemoteDescription.
        wsClient.send(VideoDestination.KURENTO_CONNECT, new ConnectUserRequest(localDescription.description));
        // A bitrate cap is applied only when one was configured, that is, above zero.
        if (peerConnectionParameters.videoMaxBitrate > 0) {
            Log.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
            peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
        }
    }

    @Override
    public void onIceDisconnected() {
        // ICE disconnection ends the session: everything except the EGL context is released before
        // the error is reported.
        disconnect();
        activity.onError(
                ReportError.WEB_RTC_NOT_AVAILABLE.getError(),
                Messages.getErrorMessage("RTCConnection.Error"));
    }

    @Override
    public void onPeerConnectionError(final String description) {
        Log.e(TAG, "PeerConnectionError: " + description);
        // Only partial cleanup here, unlike onIceDisconnected.
        disconnectLocal();
        activity.onError(
                ReportError.WEB_RTC_NOT_AVAILABLE.getError(),
                Messages.getErrorMessage("RTCConnection.Error"));
    }

    @Override
    public void switchCamera(Runnable error) {
        if (peerConnectionClient != null) {
            // Flipped on each call before the client switches; with no client, nothing changes and
            // the error callback is not run.
            isSwappedFeeds = !isSwappedFeeds;
            // Null when the activity has no full-screen view.
            if (fullscreenRenderer != null) {
                fullscreenRenderer.setMirror(isSwappedFeeds);
            }
            peerConnectionClient.switchCamera(error);
        }
    }

    @Override
    public void onRemoteDescription(String sdp) {
        if (peerConnectionClient == null) {
            Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
            return;
        }
        // Remote SDP is always treated as an answer, because this side creates the offer in
        // startCall.
        SessionDescription sdpAnswer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnectionClient.setRemoteDescription(sdpAnswer);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each locally gathered candidate is forwarded to the server as an IceCandidateRequest.
        wsClient.send(VideoDestination.KURENTO_ADD_ICE_CANDIDATE, new IceCandidateRequest(candidate));
    }

    @Override
    public void onRemoteIceCandidate(eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate candidate) {
        if (peerConnectionClient == null) {
            Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
            return;
        }
        // WebRTC's IceCandidate takes sdpMid, then the line index, then the candidate string,
        // which differs from the DTO's field order.
        IceCandidate remoteIceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMLineIndex(), candidate.getCandidate());
        peerConnectionClient.addRemoteIceCandidate(remoteIceCandidate);
    }

    @Override
    public void startCall() {
        // Requires peerConnectionClient to still be set, so it must be called before any
        // disconnect.
        peerConnectionClient.createOffer();
    }

    @Override
    public void setCaptureRunning(boolean isCaptureRunning) {
        // Only stopping capture has an effect, and it tears down the whole session; passing true
        // does nothing.
        if (!isCaptureRunning) {
            destroy();
        }
    }

    public NativeCamera getCamera() {
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer.getCamera();
    }

    /**
     * Retrieves video capture device.
     */
    private VideoCapturer getVideoCapturer(CameraHelper.Side side) {
        // Devices are scanned in enumeration order, and the first one facing the requested side is
        // opened; the loop stops once a capturer exists.
        CameraEnumerator enumerator = new CustomCamera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();

        CameraVideoCapturer videoCapturer = null;
        int i = 0;
        while (videoCapturer == null && i < deviceNames.length) {
            if (enumerator.isFrontFacing(deviceNames[i]) &&
                    side == CameraHelper.Side.FRONT) {
                // No camera events handler is passed to the capturer.
                videoCapturer = enumerator.createCapturer(deviceNames[i], null);
            } else if (enumerator.isBackFacing(deviceNames[i]) &&
                    side == CameraHelper.Side.BACK) {
                videoCapturer = enumerator.createCapturer(deviceNames[i], null);
            }
            i++;
        }

        // Null when the device list is empty or no device faces the requested side; if
        // createCapturer returns null, the scan moves on to the next device.
        return videoCapturer;
    }

}
