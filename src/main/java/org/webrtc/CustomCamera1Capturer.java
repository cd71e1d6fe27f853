/*
 * Wraps each camera session the parent capturer creates, so that when a session opens, its Camera
 * is read by reflection and stored with its camera index as a NativeCamera. While a preview
 * listener is set, each frame is copied to NV21 and given to that listener before it reaches the
 * caller's events handler. Every other session callback and event is passed on unchanged. The
 * camera and listener fields are volatile, so a write made on one thread is seen by readers on
 * another. getCamera stays null until a session has opened and its camera could be read.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import eu.wellevex.sdk.video.model.NativeCamera;
import eu.wellevex.sdklite.video.domain.IPreviewImageListener;
import eu.wellevex.sdklite.video.domain.model.PreviewImage;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Camera1 capturer that also hands the SDK the open {@link Camera} (for pictures and the flash) and
 * every captured frame as an NV21 {@link PreviewImage}. It lives in org.webrtc to wrap the
 * package-private camera session of its parent.
 */
public class CustomCamera1Capturer extends Camera1Capturer implements IPreviewImageListener {

    private static final String TAG = CustomCamera1Capturer.class.getName();

    /**
     * Replaced on each session that opens and whose camera can be read; if the read fails for a
     * new session, the previous session's camera stays here.
     */
    private volatile NativeCamera camera;
    /**
     * While this is null, frames are forwarded without any NV21 copy.
     */
    private volatile Function1<? super PreviewImage, Unit> previewListener;

    public CustomCamera1Capturer(String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler,
                                 boolean captureToTexture) {
        super(cameraName, eventsHandler, captureToTexture);
    }

    /**
     * The camera of the last session opened, or null until the first one is open.
     */
    public NativeCamera getCamera() {
        return camera;
    }

    /**
     * Replaces the listener that receives each captured frame.
     */
    @Override
    public void onPreview(Function1<? super PreviewImage, Unit> listener) {
        previewListener = listener;
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback callback, CameraSession.Events events,
                                       Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                                       String cameraName, int width, int height, int framerate) {
        // The camera is stored before the caller's onDone runs, so a caller that asks for
        // getCamera in its own onDone already gets this session's camera.
        CameraSession.CreateSessionCallback sessionCallback = new CameraSession.CreateSessionCallback() {
            @Override
            public void onDone(CameraSession session) {
                Camera openCamera = openCamera(session);
                if (openCamera != null) {
                    // The index comes from the device name through Camera1Enumerator, so the
                    // NativeCamera carries the Camera1 id that matches the Camera object.
                    camera = new NativeCamera(openCamera, Camera1Enumerator.getCameraIndex(cameraName));
                }
                callback.onDone(session);
            }

            @Override
            public void onFailure(CameraSession.FailureType failureType, String error) {
                // Failures pass straight through and leave the stored camera as it was.
                callback.onFailure(failureType, error);
            }
        };
        CameraSession.Events sessionEvents = new CameraSession.Events() {
            @Override
            public void onCameraOpening() {
                events.onCameraOpening();
            }

            @Override
            public void onCameraError(CameraSession session, String error) {
                events.onCameraError(session, error);
            }

            @Override
            public void onCameraDisconnected(CameraSession session) {
                events.onCameraDisconnected(session);
            }

            @Override
            public void onCameraClosed(CameraSession session) {
                events.onCameraClosed(session);
            }

            @Override
            public void onFrameCaptured(CameraSession session, VideoFrame frame) {
                // The volatile field is read once into a local, so an onPreview call on another
                // thread cannot swap the listener between the null check and the invoke.
                Function1<? super PreviewImage, Unit> listener = previewListener;
                if (listener != null) {
                    // The copy and the listener run on the frame's callback thread before the
                    // frame is forwarded, so a slow listener delays frame delivery.
                    listener.invoke(toPreviewImage(frame));
                }
                events.onFrameCaptured(session, frame);
            }
        };
        super.createCameraSession(sessionCallback, sessionEvents, applicationContext, surfaceTextureHelper,
                cameraName, width, height, framerate);
    }

    /**
     * The session keeps its camera in a private field; it is read once per opened session.
     */
    private static Camera openCamera(CameraSession session) {
        try {
            // getDeclaredField looks only at the session's own runtime class, not its
            // superclasses, so the field must be declared there with this name.
            Field field = session.getClass().getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(session);
        } catch (ReflectiveOperationException e) {
            // On failure the result is null, and the session still completes, only without a
            // stored camera.
            Log.e(TAG, "Camera of the session not readable", e);
            return null;
        }
    }

    /**
     * Copies the frame as NV21: the Y plane, then V and U interleaved at half resolution.
     */
    private static PreviewImage toPreviewImage(VideoFrame frame) {
        // The I420 buffer from toI420 belongs to this method and is released in the finally block,
        // even if the copy throws; the frame itself is not released here.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            int width = i420.getWidth();
            int height = i420.getHeight();
            // Chroma sizes round up for odd sizes: width 5 gives 3. At 640x480 the planes are
            // 320x240, and the array is 307200 + 2*76800 = 460800 bytes.
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
            ByteBuffer y = i420.getDataY();
            for (int row = 0; row < height; row++) {
                // A stride can be wider than the image, so each row is positioned by stride and
                // only width bytes are copied, which packs the rows tightly.
                y.position(row * i420.getStrideY());
                y.get(nv21, row * width, width);
            }
            ByteBuffer u = i420.getDataU();
            ByteBuffer v = i420.getDataV();
            int out = width * height;
            for (int row = 0; row < chromaHeight; row++) {
                for (int col = 0; col < chromaWidth; col++) {
                    // V comes before U in each pair, which is the NV21 order. The absolute get
                    // calls leave the chroma buffers' positions unchanged.
                    nv21[out++] = v.get(row * i420.getStrideV() + col);
                    nv21[out++] = u.get(row * i420.getStrideU() + col);
                }
            }
            // The rotation travels with the image; the pixels themselves are not rotated.
            return new PreviewImage(nv21, width, height, frame.getRotation());
        } finally {
            i420.release();
        }
    }
}
