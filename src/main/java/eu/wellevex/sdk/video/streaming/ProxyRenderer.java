/*
 * Forwards each video frame to a sink that can be changed or cleared while frames keep arriving.
 * onFrame and setTarget lock the same instance, so once setTarget returns, no frame reaches the
 * old sink.
 */
package eu.wellevex.sdk.video.streaming;

import lombok.Data;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Takes {@link VideoFrame}s and delivers them to the current {@link #target}.
 */
@Data
public class ProxyRenderer implements VideoSink {

    private static final String TAG = ProxyRenderer.class.getName();

    private VideoSink target;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
        // Frames that arrive before a target is set, or after it is cleared, are logged and
        // discarded.
        if (target == null) {
            Logging.d(TAG, "Dropping frame in proxy because target is null.");
            return;
        }

        target.onFrame(frame);
    }

    synchronized public void setTarget(VideoSink target) {
        this.target = target;
    }

}
