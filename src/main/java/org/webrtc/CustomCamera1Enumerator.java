package org.webrtc;

/**
 * Camera1 enumerator whose capturers are {@link CustomCamera1Capturer}, so the SDK can
 * reach the open camera and its preview frames.
 */
public class CustomCamera1Enumerator extends Camera1Enumerator {

    private final boolean captureToTexture;

    public CustomCamera1Enumerator(boolean captureToTexture) {
        super(captureToTexture);
        this.captureToTexture = captureToTexture;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CustomCamera1Capturer(deviceName, eventsHandler, captureToTexture);
    }
}
