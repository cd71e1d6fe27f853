package eu.wellevex.sdklite.video.simulatemodules.camera

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The adhoc camera. It opens the camera of the side when built, so the preview size is known at
 * once. From startPreview() on, each preview frame (NV21) goes to the preview listener and to the
 * takePreview calls waiting for it, and the preview shows on the surface while the surface exists.
 * The camera is released when the lifecycle is destroyed.
 */
class CameraImp(
    private val nativeCamera: INativeCamera,
    private val surface: SurfaceView,
    side: CameraSide,
    lifecycle: Lifecycle
) : ICamera, IPreviewImageListener, SurfaceHolder.Callback {

    @Volatile
    private var camera: Camera = nativeCamera.getCamera(side)
    @Volatile
    private var previewRequested = false
    @Volatile
    private var previewListener: ((PreviewImage) -> Unit)? = null
    private val waitingPreviews = ConcurrentLinkedQueue<SingleEmitter<PreviewImage>>()

    init {
        surface.holder.addCallback(this)
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) release()
        })
    }

    override fun startPreview() {
        previewRequested = true
        servePreview()
        if (surfaceReady()) showPreview()
    }

    /**
     * Emits the next preview frame.
     */
    override fun takePreview(): Single<PreviewImage> = Single.create { waitingPreviews.add(it) }

    override fun takePicture(): Single<PictureImage> =
        Single.create { emitter ->
            camera.takePicture(null, null, null, Camera.PictureCallback { bytes, camera ->
                // The platform stops the preview after a picture, so it is started again.
                camera.startPreview()
                val pictureSize = camera.parameters.pictureSize
                emitter.onSuccess(
                    PictureImage(
                        data = bytes,
                        width = pictureSize.width,
                        height = pictureSize.height,
                        rotation = nativeCamera.rotationDegrees
                    )
                )
            })
        }

    /**
     * The other side's camera replaces this one and takes over the preview if it was started.
     */
    override fun switchCamera(cameraSide: CameraSide): Completable =
        Completable.fromAction {
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera = nativeCamera.getCamera(cameraSide)
            if (previewRequested) startPreview()
        }

    override fun getPreviewSize(): Size = nativeCamera.previewSize

    override fun onPreview(listener: (PreviewImage) -> Unit) {
        previewListener = listener
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (previewRequested) showPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera.stopPreview()
    }

    private fun surfaceReady() = surface.holder.surface?.isValid == true

    /**
     * Size and rotation are those of the camera in use when the preview starts.
     */
    private fun servePreview() {
        val previewSize = camera.parameters.previewSize
        val rotation = nativeCamera.rotationDegrees
        camera.setPreviewCallback { data, _ ->
            val image = PreviewImage(data, previewSize.width, previewSize.height, rotation)
            generateSequence { waitingPreviews.poll() }.forEach { it.onSuccess(image) }
            previewListener?.invoke(image)
        }
    }

    private fun showPreview() {
        camera.setPreviewDisplay(surface.holder)
        camera.startPreview()
    }

    private fun release() {
        surface.holder.removeCallback(this)
        camera.setPreviewCallback(null)
        camera.stopPreview()
        camera.release()
    }
}
