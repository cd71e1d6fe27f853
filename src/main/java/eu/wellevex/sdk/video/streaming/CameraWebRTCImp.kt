/*
 * Implements the camera interface over a native camera that a supplier returns anew on each use,
 * and reports captured JPEGs with the rotation needed to show them upright. takePicture turns the
 * camera's picture callback into a Single, and rotationDegrees combines the screen rotation with
 * the sensor's mount orientation.
 */
package eu.wellevex.sdk.video.streaming

import android.hardware.Camera
import eu.wellevex.sdk.video.model.NativeCamera
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.IScreen
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import io.reactivex.Completable
import io.reactivex.Single

class CameraWebRTCImp(
    private val screen: IScreen,
    private val nativeCamera: () -> NativeCamera
) : ICamera {

    override fun takePreview(): Single<PreviewImage> {
        TODO("not implemented")
    }

    /**
     * The callback restarts the preview first, since Camera.takePicture stops it, then emits the
     * bytes with the camera's configured picture size.
     */
    override fun takePicture(): Single<PictureImage> =
        Single
            .create { emitter ->

                val pictureCallback =
                    Camera.PictureCallback { bytes, camera ->
                        camera.startPreview()
                        val pictureSize = camera.parameters.pictureSize

                        emitter.onSuccess(
                            PictureImage(
                                data = bytes,
                                width = pictureSize.width,
                                height = pictureSize.height,
                                rotation = rotationDegrees
                            )
                        )
                    }

                // Only the JPEG callback is registered, so a Single emits nothing unless the
                // camera delivers a JPEG.
                nativeCamera().camera.takePicture(
                    null, // Shutter callback
                    null, // Raw picture
                    null, // Post view
                    pictureCallback, // Jpeg picture
                )
            }

    override fun switchCamera(cameraSide: CameraSide): Completable {
        TODO("not implemented")
    }

    override fun startPreview() {
        TODO("not implemented")
    }

    override fun getPreviewSize() =
        nativeCamera()
            .camera
            .parameters
            .previewSize
            .let { Size(it.width, it.height) }

    /**
     * Example: a back camera with sensor orientation 90 and screen at 90 gives (270 + 90) % 360 =
     * 0, and a front camera with orientation 270 gives (90 + 270) % 360 = 0.
     */
    private val rotationDegrees: Int
        get() {
            val idCamera = nativeCamera().idCamera
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(idCamera, info)

            var rotation = screen.getRotationDegrees()
            // back
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                rotation = (360 - rotation) // back camera turns the opposite way to the screen
            }

            // With screen rotation 0 a back camera gives 360 here, and the modulo folds it back
            // below 360.
            return (rotation + info.orientation) % 360
        }
}
