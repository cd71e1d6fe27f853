package eu.wellevex.sdk.videoid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The phone under Robolectric: a back and a front camera (sensors turned as on phones) with autofocus and
 * flash, a display held in landscape whose surfaces are valid, a JPEG encoder, and a scene in front of the
 * cameras. frame() delivers one preview frame of the scene through the open camera's preview callback and
 * draws the screen once.
 */
final class VideoDevice {

    /** What the cameras see; a plain grey picture until a test puts something in front of them. */
    static volatile BufferedImage scene;

    private VideoDevice() {
    }

    static void setUp(Context context) {
        scene = null;
        DeviceCamera.open = null;
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Held in landscape, as the identification asks for the document phases.
        shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        PackageManager packageManager = context.getPackageManager();
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_AUTOFOCUS, PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(packageManager).setSystemFeature(feature, true);
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, 2, 2, 2_000_000, 30, 640, 480, 3, 96_000, 44_100, 1));
    }

    /** One preview frame to the camera that is previewing, then one drawing of the screen. */
    static void frame(View screen) {
        DeviceCamera camera = DeviceCamera.open;
        if (camera != null && !camera.isReleased()) {
            Camera.Size size = camera.camera.getParameters().getPreviewSize();
            camera.invokePreviewCallback(nv21(size.width, size.height));
        }
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private static BufferedImage look(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, width, height);
        if (scene != null) {
            graphics.drawImage(scene, 0, 0, width, height, null);
        }
        graphics.dispose();
        return image;
    }

    private static byte[] nv21(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        look(width, height).getRaster().getDataElements(0, 0, width, height, frame);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    private static byte[] jpeg(BufferedImage image, OutputStream out) {
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) out).toByteArray() : null;
    }

    /** Records the camera that previews, and takes pictures of the scene. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static volatile DeviceCamera open;

        @RealObject
        Camera camera;

        @Implementation
        @Override
        protected void setPreviewCallback(Camera.PreviewCallback callback) {
            super.setPreviewCallback(callback);
            if (callback != null) {
                open = this;
            }
        }

        /** Turns the preview only: the sensor's orientation stays (ShadowCamera would overwrite it). */
        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            jpeg.onPictureTaken(VideoDevice.jpeg(look(size.width, size.height), new ByteArrayOutputStream()), camera);
        }
    }

    /** The display: every surface view's surface is valid. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** VideoView is a surface view too. */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends DeviceSurfaceView {
    }

    /** The JPEG encoder of camera frames (NV21; the luminance is kept). */
    @Implements(YuvImage.class)
    public static class DeviceJpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            BufferedImage gray = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
            int stride = image.getStrides()[0];
            for (int row = 0; row < rectangle.height(); row++) {
                int start = (rectangle.top + row) * stride + rectangle.left;
                gray.getRaster().setDataElements(0, row, rectangle.width(), 1,
                        Arrays.copyOfRange(image.getYuvData(), start, start + rectangle.width()));
            }
            jpeg(gray, stream);
            return true;
        }
    }
}
