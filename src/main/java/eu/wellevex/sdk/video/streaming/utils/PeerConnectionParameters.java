package eu.wellevex.sdk.video.streaming.utils;

/**
 * Settings of one WebRTC call: what is sent, the capture and output sizes, frame rate, bitrate caps
 * (kbps, 0 leaves them unset) and codecs.
 */
public class PeerConnectionParameters {

    public final boolean videoCallEnabled;
    public final boolean loopback;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoMaxBitrate;
    public final int outputWidth;
    public final int outputHeight;
    public final int videoFps;
    public final int audioMaxBitrate;
    public final String videoCodec;
    public final String audioCodec;
    /**
     * Hardware video codecs when true, software ones otherwise.
     */
    public final boolean videoCodecHwAcceleration;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback,
                                    int videoWidth, int videoHeight, int videoMaxBitrate,
                                    int outputWidth, int outputHeight, int videoFps, int audioMaxBitrate,
                                    String videoCodec, String audioCodec, boolean videoCodecHwAcceleration) {
        this.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoMaxBitrate = videoMaxBitrate;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.videoFps = videoFps;
        this.audioMaxBitrate = audioMaxBitrate;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }
}
