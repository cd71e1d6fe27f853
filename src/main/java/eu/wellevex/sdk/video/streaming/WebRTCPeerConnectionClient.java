/*
 * Calls must come in order: createPeerConnectionFactory, then createPeerConnection, then
 * createOffer, then setRemoteDescription and addRemoteIceCandidate as the answer and candidates
 * arrive, and close last. Each public method only posts a task to the single executor, so tasks
 * run in call order, and a task that finds no factory or connection does nothing. SDPObserver
 * takes the offer through setLocalDescription to events.onLocalDescription and, once the remote
 * description is set, adds the candidates queued until then. PCObserver passes local candidates
 * and ICE state to the events, and after the first reported error most calls do nothing.
 */
package eu.wellevex.sdk.video.streaming;

import android.content.Context;
import android.util.Log;

import eu.wellevex.sdk.video.streaming.utils.PeerConnectionEvents;
import eu.wellevex.sdk.video.streaming.utils.PeerConnectionParameters;
import eu.wellevex.sdklite.video.camera.CameraHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Owns the WebRTC peer connection of a call: the factory, the local camera and microphone tracks,
 * the offer and the remote answer and ICE candidates. Every WebRTC call runs on one executor
 * thread; results go back through {@link PeerConnectionEvents}.
 */
public class WebRTCPeerConnectionClient {

    private static final String TAG = WebRTCPeerConnectionClient.class.getName();

    /**
     * The ids given to the local stream and tracks; both tracks join the same stream id.
     */
    private static final String STREAM_ID = "local_stream";
    private static final String VIDEO_TRACK_ID = "video_track";
    private static final String AUDIO_TRACK_ID = "audio_track";

    /**
     * Tasks posted here run one at a time in submission order, which keeps the WebRTC calls in the
     * order the methods were called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    /**
     * Each observer kind has one instance for the whole connection; SDPObserver serves both
     * creating and setting descriptions.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    /**
     * The side the capturer films now; switchCamera moves it to the other one.
     */
    private CameraHelper.Side side;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private RtpSender localVideoSender;
    /**
     * Remote candidates that came before the remote description; added once it is set.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Set by the first reported error and never cleared; createPeerConnection, createOffer,
     * setRemoteDescription, addRemoteIceCandidate, switchCamera and the SDP callbacks then skip
     * their work, while close and closeLocal still run.
     */
    private boolean isError;

    /**
     * Only stores its arguments; no WebRTC work starts until createPeerConnectionFactory.
     */
    public WebRTCPeerConnectionClient(Context appContext, EglBase rootEglBase, PeerConnectionParameters parameters,
                                      PeerConnectionEvents events, CameraHelper.Side side) {
        this.appContext = appContext;
        this.rootEglBase = rootEglBase;
        this.parameters = parameters;
        this.events = events;
        this.side = side;
    }

    /**
     * Loads WebRTC and builds the factory, with hardware codecs when the parameters ask for them.
     * Null options take the defaults.
     */
    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        post(() -> {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .createInitializationOptions());
            // When loopback is on, the caller's own options object is changed in place.
            PeerConnectionFactory.Options factoryOptions = options != null ? options : new PeerConnectionFactory.Options();
            if (parameters.loopback) {
                // A zero mask ignores no network adapter type, so loopback interfaces can be used.
                factoryOptions.networkIgnoreMask = 0;
            }
            VideoEncoderFactory encoderFactory;
            VideoDecoderFactory decoderFactory;
            if (parameters.videoCodecHwAcceleration) {
                // Hardware codecs share the root EGL context; the two flags turn Intel VP8
                // encoding on and leave H.264 High Profile off.
                encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, false);
                decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
            } else {
                // Software codecs need no EGL context.
                encoderFactory = new SoftwareVideoEncoderFactory();
                decoderFactory = new SoftwareVideoDecoderFactory();
            }
            JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule();
            factory = PeerConnectionFactory.builder()
                    .setOptions(factoryOptions)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
            // The factory holds its own reference to the module.
            audioDeviceModule.release();
        });
    }

    /**
     * Creates the connection with the microphone and, when a capturer is given, the camera. Local
     * frames go to localSinks and the remote video to remoteSinks.
     */
    public void createPeerConnection(List<VideoSink> localSinks, List<VideoSink> remoteSinks,
                                     VideoCapturer videoCapturer, List<PeerConnection.IceServer> iceServers) {
        // Kept even when the task below bails out, so close can still dispose the capturer.
        this.videoCapturer = videoCapturer;
        post(() -> {
            // Checked inside the task, so any createPeerConnectionFactory call made earlier has
            // already run.
            if (factory == null || isError) {
                Log.e(TAG, "Peer connection factory is not created");
                return;
            }
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            // Unified Plan gives each added track its own transceiver, which the codec loop below
            // walks.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Candidates keep being gathered after the first set, so PCObserver can report them at
            // any point in the call.
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
            if (peerConnection == null) {
                // reportError posts the error, so the events hear of it after this task ends.
                reportError("Failed to create the peer connection");
                return;
            }
            List<String> streamIds = Collections.singletonList(STREAM_ID);

            // Video needs both a capturer and videoCallEnabled; otherwise the call is audio only
            // and localVideoSender stays null, which makes setVideoMaxBitrate do nothing.
            if (videoCapturer != null && parameters.videoCallEnabled) {
                // Frames are captured on their own thread, which shares the root EGL context.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
                videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
                // Capture starts here, before any offer exists, at the requested width, height and
                // frame rate.
                videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
                // The sent format is adapted only when both output sizes are positive; with either
                // at 0, frames go out at capture size.
                if (parameters.outputWidth > 0 && parameters.outputHeight > 0) {
                    videoSource.adaptOutputFormat(parameters.outputWidth, parameters.outputHeight, parameters.videoFps);
                }
                localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                localVideoTrack.setEnabled(true);
                // Local sinks take frames straight from the track, not from the connection.
                for (VideoSink sink : localSinks) {
                    localVideoTrack.addSink(sink);
                }
                // The sender is kept so setVideoMaxBitrate can cap it later.
                localVideoSender = peerConnection.addTrack(localVideoTrack, streamIds);
            }

            // Audio is added with default constraints whether or not video was.
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            localAudioTrack.setEnabled(true);
            RtpSender audioSender = peerConnection.addTrack(localAudioTrack, streamIds);
            // The audio cap is applied at once; video gets a cap only through setVideoMaxBitrate.
            setMaxBitrate(audioSender, parameters.audioMaxBitrate);

            // Runs after both addTrack calls, so it sees the audio transceiver and, when added,
            // the video one; each receiver's track already exists, so the remote video sinks
            // attach before any media arrives.
            for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
                MediaStreamTrack.MediaType type = transceiver.getMediaType();
                preferCodec(transceiver, type, type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? parameters.videoCodec : parameters.audioCodec);
                MediaStreamTrack remoteTrack = transceiver.getReceiver().track();
                if (remoteTrack instanceof VideoTrack) {
                    for (VideoSink sink : remoteSinks) {
                        ((VideoTrack) remoteTrack).addSink(sink);
                    }
                }
            }
        });
    }

    /**
     * Puts the named codec first in the transceiver's list, so the offer prefers it.
     */
    private void preferCodec(RtpTransceiver transceiver, MediaStreamTrack.MediaType type, String codec) {
        // A null codec name leaves the default order in place.
        if (codec == null) {
            return;
        }
        // Copied so that removeAll below changes this list and not the capabilities object.
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>(factory.getRtpSenderCapabilities(type).codecs);
        List<RtpCapabilities.CodecCapability> preferred = new ArrayList<>();
        for (RtpCapabilities.CodecCapability capability : codecs) {
            // The match ignores case and keeps every capability of that name, e.g. asking for vp8
            // with sender codecs [VP9, VP8, H264] yields [VP8, VP9, H264].
            if (codec.equalsIgnoreCase(capability.name)) {
                preferred.add(capability);
            }
        }
        codecs.removeAll(preferred);
        preferred.addAll(codecs);
        transceiver.setCodecPreferences(preferred);
    }

    /**
     * Caps the sender's encodings at kbps; 0 or less leaves them uncapped.
     */
    private void setMaxBitrate(RtpSender sender, int kbps) {
        // On an audio-only call the video sender is null, so setVideoMaxBitrate returns here.
        if (sender == null || kbps <= 0) {
            return;
        }
        RtpParameters rtpParameters = sender.getParameters();
        for (RtpParameters.Encoding encoding : rtpParameters.encodings) {
            // Converts kbps to bps, e.g. 32 becomes 32000; the int product overflows above 2147483
            // kbps.
            encoding.maxBitrateBps = kbps * 1000;
        }
        // setParameters returns false when the change is refused, and that is only logged.
        if (!sender.setParameters(rtpParameters)) {
            Log.e(TAG, "RtpSender.setParameters failed");
        }
    }

    public void setVideoMaxBitrate(int kbps) {
        // Posted, so it runs after the createPeerConnection task has set localVideoSender.
        post(() -> setMaxBitrate(localVideoSender, kbps));
    }

    public void createOffer() {
        post(() -> {
            if (peerConnection != null && !isError) {
                // The offer comes back to SDPObserver.onCreateSuccess, which sets it as the local
                // description.
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        post(() -> {
            if (peerConnection != null && !isError) {
                // Success lands in SDPObserver.onSetSuccess, which then adds the queued
                // candidates.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        post(() -> {
            if (peerConnection != null && !isError) {
                // The queue exists until onSetSuccess, after the remote description, nulls it;
                // from then on candidates go straight to the connection.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Moves the capturer to the other side. Camera1 capturers step through the cameras in index
     * order, so it takes as many steps as CameraHelper counted for that side. The runnable runs
     * once the camera has switched; a failed switch is reported as a peer connection error.
     */
    public void switchCamera(Runnable onSwitched) {
        post(() -> {
            // Only camera capturers can switch, and a recorded error stops the switch too.
            if (!(videoCapturer instanceof CameraVideoCapturer) || isError) {
                Log.e(TAG, "Will not switch camera, video capturer is not a camera");
                return;
            }
            // Any side other than FRONT switches to FRONT.
            CameraHelper.Side target = side == CameraHelper.Side.FRONT ? CameraHelper.Side.BACK : CameraHelper.Side.FRONT;
            Integer steps = CameraHelper.NUM_SWITCH_TO_CHANGE_CAMERA.get(target);
            // A missing, zero or negative count falls back to one step.
            switchCameraSteps((CameraVideoCapturer) videoCapturer, steps != null && steps > 0 ? steps : 1, () -> {
                // side changes only after every step succeeds; a failed step leaves it as it was.
                side = target;
                onSwitched.run();
            });
        });
    }

    /**
     * Chains switches through the done callback, so each starts only after the previous one ends;
     * e.g. 3 steps switch three times and then run onSwitched.
     */
    private void switchCameraSteps(CameraVideoCapturer capturer, int steps, Runnable onSwitched) {
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                if (steps > 1) {
                    switchCameraSteps(capturer, steps - 1, onSwitched);
                } else {
                    onSwitched.run();
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                // The remaining steps are dropped and onSwitched never runs.
                reportError("Camera switch failed: " + errorDescription);
            }
        });
    }

    /**
     * Stops the camera and mutes the local tracks; the connection itself stays until close().
     */
    public void closeLocal() {
        post(() -> {
            // Capture stops, but the capturer and sources stay for close to dispose.
            stopCapture();
            if (localVideoTrack != null) {
                // Both tracks stay attached to their senders; disabling them only stops their
                // content.
                localVideoTrack.setEnabled(false);
            }
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(false);
            }
        });
    }

    /**
     * Releases the connection, the capturer, the sources and the factory; the client cannot be used
     * afterwards.
     */
    public void close() {
        post(() -> {
            // The connection goes first, before the capturer and sources it uses, and the factory
            // last, after everything it created.
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            stopCapture();
            if (videoCapturer != null) {
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
        });
        // Runs on the caller's thread once the close task is queued, so that task and any queued
        // before it still run; tasks posted afterwards, WebRTC callbacks included, are dropped by
        // post.
        executor.shutdown();
    }

    private void stopCapture() {
        if (videoCapturer != null) {
            try {
                // stopCapture waits for capture to end and can be interrupted.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the executor thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the task on the WebRTC thread; after close() tasks are dropped.
     */
    private void post(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Client closed, task dropped");
        }
    }

    /**
     * Reports the first error only; later calls on the client are then ignored.
     */
    private void reportError(String description) {
        // Logged at once on the calling thread, so every error is logged, even those that never
        // reach the events.
        Log.e(TAG, "Peer connection error: " + description);
        // Posted, so isError is only read and written on the executor thread; when two errors
        // race, only the first one posted reaches onPeerConnectionError.
        post(() -> {
            if (!isError) {
                isError = true;
                events.onPeerConnectionError(description);
            }
        });
    }

    private class PCObserver implements PeerConnection.Observer {

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Moved onto the executor so candidates reach the events in order with the other
            // results.
            post(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            post(() -> {
                Log.d(TAG, "IceConnectionState: " + newState);
                // DISCONNECTED is only passed on as a notice, while FAILED ends the client through
                // reportError.
                if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed");
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(org.webrtc.MediaStream stream) {
        }

        @Override
        public void onRemoveStream(org.webrtc.MediaStream stream) {
        }

        @Override
        public void onDataChannel(org.webrtc.DataChannel dataChannel) {
        }

        /**
         * No renegotiation starts here; an offer is made only through createOffer.
         */
        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * The offer is set as local description and then handed to the events; once the remote
     * answer is set, the queued remote candidates are added.
     */
    private class SDPObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            post(() -> {
                if (peerConnection != null && !isError) {
                    // The created offer becomes the local description, and this same observer then
                    // gets onSetSuccess.
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            post(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                // No remote description yet means this success was for the local offer, so the
                // offer goes to the events; otherwise it was the remote answer.
                if (peerConnection.getRemoteDescription() == null) {
                    events.onLocalDescription(peerConnection.getLocalDescription());
                } else if (queuedRemoteCandidates != null) {
                    // The null check makes the flush happen once, even if onSetSuccess fires
                    // again.
                    for (IceCandidate candidate : queuedRemoteCandidates) {
                        peerConnection.addIceCandidate(candidate);
                    }
                    // Nulling the queue makes addRemoteIceCandidate add candidates directly.
                    queuedRemoteCandidates = null;
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // A failed createOffer, like a failed set below, stops the client through the error
            // latch.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
