/*
 * Holds at most one android.hardware.Camera and the side it was opened for, and opens, configures
 * and hands it out on request. getCamera(side) drives the flow: openCamera stores the Camera,
 * records the side, then applies sizes, stabilization, focus and display orientation.
 * getPreviewSize, getRotationDegrees and the no-argument getCamera read the shared fields and
 * throw until a getCamera(side) call has set them.
 */
package eu.wellevex.sdklite.video.simulatemodules.camera

import android.hardware.Camera
import eu.wellevex.sdklite.video.camera.CameraHelper
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.IScreen
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class NativeCameraImp(
    private val screen: IScreen,
    private val cameraSideMapper: Mapper<CameraSide, Int>,
    private val cameraHelperSideMapper: Mapper<CameraSide, CameraHelper.Side>
) : INativeCamera {

    /**
     * Set by openCamera and cleared in getCamera before a side switch; getPreviewSize and the
     * no-argument getCamera read it.
     */
    private var currentCamera: Camera? = null
    /**
     * Written only after Camera.open succeeds, so it names the side of the last successful open;
     * getRotationDegrees and orientation depend on it.
     */
    private var currentCameraSide: CameraSide? = null

    /**
     * Only one Camera is held: the same side returns the open one, and a different side releases
     * it before opening the new one, so a failed open leaves none held.
     */
    override fun getCamera(cameraSide: CameraSide): Camera {
        // When a camera is held, the let block yields Unit, not null, so the run branch opens a
        // camera only when none is held; the same side falls through with nothing done.
        currentCamera?.let {
            if (cameraSide != currentCameraSide) {
                it.release()
                currentCamera = null
                openCamera(cameraSide)
            }
        } ?: run { openCamera(cameraSide) }

        // Throws when the last open failed or no camera has ever been opened.
        return currentCamera ?: throw Throwable("Camera Error")
    }

    override fun getCamera(): Camera = currentCamera ?: throw Throwable("Camera Error")

    /**
     * A missing camera, missing parameters or a missing preview size all end in the same throw.
     */
    override fun getPreviewSize(): Size {
        return currentCamera?.let {
            it.parameters?.previewSize?.let { previewSize ->
                Size(previewSize.width, previewSize.height)
            }
        } ?: throw Throwable("Camera Error")
    }

    /**
     * Example: back camera, screen 90, sensor 90 gives (270 + 90) % 360 = 0; back with screen 0
     * gives (360 + 90) % 360 = 90, so the modulo also folds the 360 case.
     */
    override fun getRotationDegrees(): Int {
        val rotationDegrees = screen.getRotationDegrees().run {
            if (currentCameraSide == CameraSide.BACK) 360 - this
            else this
        }

        return (rotationDegrees + orientation()) % 360
    }

    /**
     * Passes the value cameraSideMapper gives for the recorded side to Camera.getCameraInfo;
     * throws when no side has been recorded.
     */
    private fun orientation(): Int {
        return currentCameraSide?.let {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraSideMapper.map(it), cameraInfo)
            cameraInfo.orientation
        } ?: throw Throwable("Camera Error")
    }

    private fun openCamera(cameraSide: CameraSide) {
        try {
            currentCamera = Camera.open(cameraSideMapper.map(cameraSide))
            currentCameraSide = cameraSide
            configure(currentCamera, cameraSide)
        } catch (e: Exception) {
            // Failures to open or configure the camera are ignored
        }
    }

    private fun configure(camera: Camera?, cameraSide: CameraSide) {
        camera?.let {
            // Focus modes and the parameters to edit come from separate getParameters calls; edits
            // reach the camera only through the assignment further down.
            val supportedFocusModes = it.parameters.supportedFocusModes
            val cameraParameters = it.parameters

            val cameraData = CameraHelper.getCameraData(cameraHelperSideMapper.map(cameraSide))

            cameraParameters.setPreviewSize(
                cameraData.previewSize.width,
                cameraData.previewSize.height
            )
            cameraParameters.setPictureSize(
                cameraData.pictureSize.width,
                cameraData.pictureSize.height
            )

            // Focus preference is continuous picture, then continuous video, then auto; if none is
            // supported, the camera's default stays.
            if (it.parameters.isVideoStabilizationSupported) cameraParameters.videoStabilization = true
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            it.parameters = cameraParameters

            it.setDisplayOrientation(displayOrientation())
        }
    }

    private fun displayOrientation(): Int {
        // Screen 0 and 180 add 90, while 90 and 270 subtract 90; any other value gets 90, as for
        // 0.
        return when (screen.getRotationDegrees()) {
            0 -> 90
            90 -> 0
            180 -> 270
            270 -> 180
            else -> 90
        }
    }
}
