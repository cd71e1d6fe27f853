/*
 * Configures the base video service for the lite flow. It owns a native camera manager built from
 * the window's screen and builds a CameraImp on it, with the side chosen by the video service. It
 * streams preview frames through VideoManagerImp into the shared framesQueue and an auxiliary
 * ImageView. Video conferencing is off, the output width is 320 and streaming is ad hoc.
 */
package eu.wellevex.sdklite.video.service

import android.content.Context
import android.hardware.Camera
import android.view.WindowManager
import android.widget.ImageView

import eu.wellevex.sdklite.video.R
import eu.wellevex.sdklite.video.config.Environment
import eu.wellevex.sdklite.video.contract.api.rest.VideoService
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.lite.IVideoManager
import eu.wellevex.sdklite.video.model.PreviewImageMapper
import eu.wellevex.sdklite.video.network.RestClient
import eu.wellevex.sdklite.video.simulatemodules.ScreenImp
import eu.wellevex.sdklite.video.simulatemodules.camera.CameraImp
import eu.wellevex.sdklite.video.simulatemodules.camera.NativeCameraImp
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraHelperSideMapper
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraSideMapper
import eu.wellevex.sdklite.video.streaming.VideoManagerImp
import eu.wellevex.sdklite.video.ui.VideoLiteActivity

import java.util.concurrent.TimeUnit

internal class VideoIDLiteService(
    private val activity: VideoLiteActivity,
    environment: Environment?,
    docType: Int,
    private val videoService: VideoService?,
    imageView: ImageView?,
    restClient: RestClient?
) : VideoIDBaseServiceKotlinBridge(
    activity,
    environment,
    docType,
    videoService,
    imageView,
    restClient
) {
    /**
     * This property initializer runs after the bridge's init has already asked for the camera
     * supplier.
     */
    private val cameraManager: INativeCamera = run {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val screen = ScreenImp(windowManager)

        NativeCameraImp(screen, CameraSideMapper(), CameraHelperSideMapper())
    }

    override fun supportVideoConference(): Boolean = false

    override fun getStreamingManager(): IVideoManager? {
        // Each call creates a new manager. The phase and quality lambdas let the frame mapper read
        // their values whenever it calls them, instead of fixing them now.
        return VideoManagerImp(
            camera = cameraService,
            frequency = 142L,
            timeUnit = TimeUnit.MILLISECONDS,
            frameMapper = PreviewImageMapper({ getPhase() }, { getQuality() }, outputVideoSize),
            framesQueue = framesQueue,
            imageView = activity.findViewById(R.id.imageViewAux)
        )
    }

    override fun buildCamera(): ICamera {
        // SMILE_ID selects the front camera; any other service, including null, selects the back
        // one.
        val side = if (videoService == VideoService.SMILE_ID) {
            CameraSide.FRONT
        } else {
            CameraSide.BACK
        }
        return CameraImp(
            cameraManager,
            getVideoSurface().getFullVideo(),
            side,
            activity.lifecycle
        )
    }

    /**
     * Returns a lambda so that cameraManager is read only when the lambda is invoked, because it
     * is still unassigned when the bridge's init calls this method.
     */
    override fun getCurrentCamera(): () -> Camera? = {
        cameraManager.camera
    }

    override fun getOutputVideoWidth(): Int = 320

    override fun isStreamingAdhoc() = true
}
