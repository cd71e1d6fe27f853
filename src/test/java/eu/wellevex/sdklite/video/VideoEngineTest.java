/*
 * Tests the video engine's parts on their own, with no activity and no server. CameraHelper's
 * choice of sizes and its requirement check run against cameras registered with ShadowCamera.
 * NativeCameraImp opens cameras while BusyCamera makes one id fail. VideoManagerImp's capture loop
 * runs over FakeCamera, BarcodeDecoderImp reads a generated QR image, and ScanFrameManagerImp gets
 * scan streams the test feeds by hand. The static helpers build the inputs. Capture and scans run
 * off the test thread, so several tests wait by polling with short sleeps or bounded queue polls.
 */
package eu.wellevex.sdklite.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import eu.wellevex.sdklite.video.camera.CameraHelper;
import eu.wellevex.sdklite.video.contract.control.Phase;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdklite.video.control.Frame;
import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult;
import eu.wellevex.sdklite.video.domain.frame.IScanFrameRequestManager;
import eu.wellevex.sdklite.video.domain.frame.model.ReaderResult;
import eu.wellevex.sdklite.video.domain.model.Area;
import eu.wellevex.sdklite.video.domain.model.BarcodeType;
import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.PictureImage;
import eu.wellevex.sdklite.video.domain.model.PreviewImage;
import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper;
import eu.wellevex.sdklite.video.exception.CameraRequerimentsException;
import eu.wellevex.sdklite.video.network.WebSocketClient;
import eu.wellevex.sdklite.video.service.mapper.PhaseMapper;
import eu.wellevex.sdklite.video.simulatemodules.camera.NativeCameraImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraHelperSideMapper;
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraSideMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.BarcodeDecoderImp;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PictureBinaryBitmapMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PictureResultMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PreviewBinaryBitmapMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PreviewResultMapper;
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.ReaderMapper;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.ScanFrameManagerImp;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.mapper.BarcodeFeatureMapper;
import eu.wellevex.sdklite.video.streaming.VideoManagerImp;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The adhoc engine's parts on their own: camera sizing and opening, frame capture, barcode decoding and scan requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEngineTest {

    /**
     * Registers the camera, then opens it once to write comma-separated size lists and an
     * autofocus mode into its parameters. It releases the camera afterwards so that the code under
     * test can open it again.
     */
    private static void camera(int id, int facing, String previews, String pictures) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        camera.getParameters().set("preview-size-values", previews);
        camera.getParameters().set("picture-size-values", pictures);
        camera.getParameters().set("focus-mode-values", "auto");
        camera.release();
    }

    @Test
    public void aFullHdBackCameraGetsItsWidestPictureAndTheOutputClosestToTheTarget() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1920x1080", "960x540,1920x1080");
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "1920x1080", "1920x1080");
        // Both cameras are registered before init, which looks at the cameras present.
        CameraHelper.init(RuntimeEnvironment.getApplication(), 640, new Size(1920, 1080));

        CameraHelper.CameraData back = CameraHelper.getCameraData(CameraHelper.Side.BACK);
        // Of the back picture sizes 960x540 and 1920x1080, the wider one is chosen.
        assertEquals(1920, back.getPictureSize().width);
        // 640x360 is the target: 3/8 (720 wide) comes closer to its area than 1/4 (480 wide).
        assertEquals(720, back.getOutputSize().getWidth());
    }

    @Test
    public void aFrontCameraAloneWithoutAutofocusFailsTheRequirements() {
        // Only a front-facing camera and no back one: init is expected to throw
        // CameraRequerimentsException.
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, "1280x720", "1280x720");
        assertThrows(CameraRequerimentsException.class,
                () -> CameraHelper.init(RuntimeEnvironment.getApplication(), 640, new Size(1920, 1080)));
    }

    /** Camera.open fails for the camera id in busy, as for a camera another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * -1 matches no camera id, so while it holds every open passes through to ShadowCamera.
         */
        static volatile int busy = -1;

        @Implementation
        protected static Camera open(int id) {
            if (id == busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aSideThatFailsToOpenLeavesNoReleasedCameraBehind() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1280x720", "1280x720");
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "1280x720", "1280x720");
        NativeCameraImp cameras = new NativeCameraImp(() -> 90, new CameraSideMapper(), new CameraHelperSideMapper());
        assertNotNull(cameras.getCamera(CameraSide.BACK));

        BusyCamera.busy = 1;
        try {
            // Any Throwable counts: the test cares only that the failed open leaves a usable state
            // behind.
            assertThrows(Throwable.class, () -> cameras.getCamera(CameraSide.FRONT));
        } finally {
            // Reset in finally, so a failed assertion cannot leave camera 1 busy.
            BusyCamera.busy = -1;
        }
        // Once camera 1 opens again, FRONT must give a camera that is not released, so the failed
        // attempt cached nothing half-closed.
        assertFalse(shadowOf(cameras.getCamera(CameraSide.FRONT)).isReleased());
    }

    /** A camera whose previews fail as often as failures says, and whose switch fails when switchFails is set. */
    private static final class FakeCamera implements ICamera {
        /**
         * How many previews still fail: with 1, the first takePreview errors, and from then on the
         * count goes to 0 and below and every preview succeeds.
         */
        final AtomicInteger failures = new AtomicInteger();
        volatile boolean switchFails;

        @Override
        public void startPreview() {
        }

        @Override
        public Single<PreviewImage> takePreview() {
            // getAndDecrement reads before it lowers: 1 > 0 fails once, then 0 > 0 and -1 > 0 both
            // succeed.
            return failures.getAndDecrement() > 0 ? Single.error(new IllegalStateException("no frame"))
                    : Single.just(new PreviewImage(new byte[1], 1, 1, 0));
        }

        @Override
        public Single<PictureImage> takePicture() {
            // Pictures never complete; none of these tests takes one.
            return Single.never();
        }

        @Override
        public Completable switchCamera(CameraSide cameraSide) {
            return switchFails ? Completable.error(new RuntimeException("Camera Error")) : Completable.complete();
        }

        @Override
        public Size getPreviewSize() {
            return new Size(1, 1);
        }
    }

    private static VideoManagerImp videoManager(ICamera camera, BlockingQueue<Frame> frames) {
        // Captures every 10 ms and turns each preview into a Frame with id 0 and no extra data;
        // inverseMap is never needed, so it throws.
        return new VideoManagerImp(camera, 10, TimeUnit.MILLISECONDS, new Mapper<PreviewImage, Frame>() {
            @Override
            public Frame map(PreviewImage model) {
                return new Frame(0, model.getData(), model.getWidth(), model.getHeight(), null);
            }

            @Override
            public PreviewImage inverseMap(Frame model) {
                throw new UnsupportedOperationException();
            }
        }, frames, null);
    }

    @Test
    public void captureGoesOnAfterAFailedFrameAndStartsAgainAfterAStop() throws Exception {
        FakeCamera camera = new FakeCamera();
        BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        VideoManagerImp videoManager = videoManager(camera, frames);
        // The first preview fails, and the loop must still deliver a later frame within 2 s.
        camera.failures.set(1);
        videoManager.setCaptureRunning(true);
        assertNotNull("no frame after a failed one", frames.poll(2, TimeUnit.SECONDS));

        videoManager.setCaptureRunning(false);
        // The sleep lets the stopped loop finish a frame in flight before the queue is cleared, so
        // only a frame made after the restart can pass.
        Thread.sleep(50);
        frames.clear();
        videoManager.setCaptureRunning(true);
        assertNotNull("no frame after a restart", frames.poll(2, TimeUnit.SECONDS));
        videoManager.setCaptureRunning(false);
    }

    @Test
    public void aFailedCameraSwitchResumesCaptureAndRunsTheCallback() throws Exception {
        FakeCamera camera = new FakeCamera();
        BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        VideoManagerImp videoManager = videoManager(camera, frames);
        videoManager.setCaptureRunning(true);
        // The switch fails after capture is already running.
        camera.switchFails = true;
        AtomicBoolean called = new AtomicBoolean();
        videoManager.switchCamera(() -> called.set(true));

        // The callback is awaited by idling the main looper up to 100 times with 20 ms sleeps,
        // about 2 s in all.
        for (int i = 0; i < 100 && !called.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(called.get());
        // Clearing first means the frame polled next proves that capture resumed after the failed
        // switch.
        frames.clear();
        assertNotNull(frames.poll(2, TimeUnit.SECONDS));
        videoManager.setCaptureRunning(false);
    }

    /** 480x360, white, with a QR code of text at (240, 140). */
    private static BufferedImage qrImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 360; y++) {
            for (int x = 0; x < 480; x++) {
                // The 200x200 code spans x 240 to 440 and y 140 to 340 of the 480x360 white
                // picture.
                boolean black = x >= 240 && y >= 140 && x < 440 && y < 340 && matrix.get(x - 240, y - 140);
                image.setRGB(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return image;
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Area area(Single<List<DecoderResult>> decoding) {
        // The first decoded barcode's area, with 10 s allowed for the decode to finish.
        return decoding.timeout(10, TimeUnit.SECONDS).blockingGet().get(0).getBarcodeArea();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barcodesAreReadInRotatedPicturesAndPlacedInTheWholeImage() throws Exception {
        BufferedImage image = qrImage("ID-4711");
        // Rotation 90: the rotated bitmap must still decode to the same text.
        BinaryBitmap rotated = new PictureBinaryBitmapMapper().map(new PictureImage(png(image), 480, 360, 90));
        assertEquals("ID-4711", new QRCodeReader().decode(rotated).getText());

        BarcodeDecoderImp decoder = new BarcodeDecoderImp(new HashMap<>(), new ReaderMapper(), new PictureResultMapper(0f),
                new PreviewResultMapper(0f), new PictureBinaryBitmapMapper(), new PreviewBinaryBitmapMapper());
        // Decoding within this crop must place the code at the same y, within 2 pixels, as
        // decoding the whole image, for previews and pictures both.
        Area crop = new Area(0, 96, 480, 264);
        // Sized as an NV21 frame, 480 * 360 * 3 / 2 = 259200 bytes; only the first 172800, the
        // luminance, are written and the rest stay zero.
        byte[] luminance = new byte[480 * 360 * 3 / 2];
        image.getRaster().getDataElements(0, 0, 480, 360, luminance);
        PreviewImage preview = new PreviewImage(luminance, 480, 360, 0);
        Area whole = area(decoder.run(Collections.singletonMap(BarcodeType.QR_CODE, null), preview));
        assertEquals(whole.getY(), area(decoder.run(Collections.singletonMap(BarcodeType.QR_CODE, crop), preview)).getY(), 2);

        PictureImage picture = new PictureImage(png(image), 480, 360, 0);
        whole = area(decoder.run(Collections.singletonMap(BarcodeType.QR_CODE, null), picture));
        assertEquals(whole.getY(), area(decoder.run(Collections.singletonMap(BarcodeType.QR_CODE, crop), picture)).getY(), 2);
    }

    @Test
    public void theFirstScansResultStopsThatScanAlone() throws Exception {
        // Each scan the manager starts gets its own subject, kept in the order the scans started.
        List<PublishSubject<ReaderResult>> scans = new ArrayList<>();
        IScanFrameRequestManager requests = new IScanFrameRequestManager() {
            @Override
            public Observable<ReaderResult> getScanFrameWithBarcodes(int width, Phase phase, int quality,
                    Map<BarcodeType, Area> features, long interval, int attempts, Area area) {
                PublishSubject<ReaderResult> scan = PublishSubject.create();
                scans.add(scan);
                return scan;
            }

            @Override
            public Single<String> getScanFrame(int width, Phase phase, int quality, Area area) {
                return Single.never();
            }
        };
        List<Object> sent = new ArrayList<>();
        // send is overridden, so payloads are only recorded and no connection is made.
        WebSocketClient socket = new WebSocketClient("http://127.0.0.1/", null) {
            @Override
            public void send(String destination, Object payload) {
                sent.add(payload);
            }
        };
        ScanFrameManagerImp manager = new ScanFrameManagerImp(requests, socket, new BarcodeFeatureMapper(), new PhaseMapper());
        ScanFrameRequested request = new ScanFrameRequested(false, false, 0, 640, 80, null, new ScanFrameRequested.Scan(1000, 10,
                Collections.singletonMap("code", new ScanFrameRequested.Feature("QR_CODE", null))));
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        manager.management(view, Phase.FRONT, request, 1, 1);
        // The same request is handed in twice, so two scans run side by side.
        manager.management(view, Phase.FRONT, request, 2, 2);
        // Up to about 2 s for both scans to exist and be subscribed, since the manager may
        // subscribe off this thread.
        for (int i = 0; i < 100 && !(scans.size() == 2 && scans.get(0).hasObservers() && scans.get(1).hasObservers()); i++) {
            Thread.sleep(20);
        }

        // One result on the first scan sends one message, ends that scan's subscription, and
        // leaves the second scan running.
        scans.get(0).onNext(new ReaderResult(new byte[0], Collections.emptyList(), 0));
        assertEquals(1, sent.size());
        assertFalse(scans.get(0).hasObservers());
        assertTrue(scans.get(1).hasObservers());
    }
}
