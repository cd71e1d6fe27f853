/*
 * Builds the camera and streaming pieces for a video session, choosing one of two paths by
 * isStreamingAdhoc. In ad hoc mode, a CameraImp built on the native camera manager feeds a
 * VideoManagerImp that samples frames on a timer. Otherwise a WebRTCVideoManager owns the camera
 * and also serves as the streaming manager. In WebRTC mode buildCamera must run first, because it
 * is the only place that sets the lateinit videoManager read by getStreamingManager,
 * getCurrentCamera and getPreviewImageListener.
 */
package eu.wellevex.sdk.video.service

import android.content.Context
import android.hardware.Camera
import android.view.WindowManager
import android.widget.ImageView
import eu.wellevex.sdk.video.streaming.CameraWebRTCImp
import eu.wellevex.sdk.video.streaming.WebRTCVideoManager
import eu.wellevex.sdklite.video.R
import eu.wellevex.sdklite.video.config.Environment
import eu.wellevex.sdklite.video.contract.api.rest.VideoService
import eu.wellevex.sdklite.video.contract.control.Messages
import eu.wellevex.sdklite.video.device.DeviceInfo
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.ReportError
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.lite.IVideoManager
import eu.wellevex.sdklite.video.model.PreviewImageMapper
import eu.wellevex.sdklite.video.network.RestClient
import eu.wellevex.sdklite.video.service.VideoIDBaseServiceKotlinBridge
import eu.wellevex.sdklite.video.simulatemodules.ScreenImp
import eu.wellevex.sdklite.video.simulatemodules.camera.CameraImp
import eu.wellevex.sdklite.video.simulatemodules.camera.NativeCameraImp
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraHelperSideMapper
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraSideMapper
import eu.wellevex.sdklite.video.streaming.VideoManagerImp
import eu.wellevex.sdklite.video.ui.VideoBaseActivity
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

internal class VideoIDService(
        private val activity: VideoBaseActivity,
        environment: Environment?,
        docType: Int,
        private val videoService: VideoService?,
        imageView: ImageView?,
        restClient: RestClient?
) : VideoIDBaseServiceKotlinBridge(activity, environment, docType, videoService, imageView, restClient) {

    /**
     * The cast throws if the service is not a WindowManager.
     */
    private val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val screen = ScreenImp(windowManager)
    /**
     * Created in both modes, though only the ad hoc branches use it; it shares the screen instance
     * with the WebRTC camera wrapper.
     */
    private val cameraManager: INativeCamera = NativeCameraImp(screen, CameraSideMapper(), CameraHelperSideMapper())
    /**
     * Assigned only in the WebRTC branch of buildCamera; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoManager: WebRTCVideoManager

    override fun buildCamera(): ICamera = if (isStreamingAdhoc()) {
        CameraImp(
                cameraManager,
                videoSurface.getFullVideo(),
                when (videoService) {
                    // SMILE_ID selects the front camera; any other service, including null,
                    // selects the back one.
                    VideoService.SMILE_ID -> CameraSide.FRONT
                    else -> CameraSide.BACK
                },
                activity.lifecycle
        )
    } else {
        videoManager = WebRTCVideoManager(
                activity,
                iceServerInfos,
                wsClient,
                currentCamera,
                attended,
                DeviceInfo.isRTCHWSupported()
        )
        // wait up to 50 * 100 ms for the WebRTC camera to become available
        var attempts = 0
        // Polls the manager's camera every 100 ms for at most 50 tries, about 5 seconds, blocking
        // the calling thread. Because this is a do-while, it sleeps once even if the camera is
        // already present.
        do {
            Thread.sleep(100L)
            attempts++
        } while (videoManager.camera == null && attempts < 50)
        if (videoManager.camera == null) {
            activity.onError(
                    ReportError.WEB_RTC_NOT_AVAILABLE.error,
                    Messages.getErrorMessage("RTCConnection.Error")
            )
            // Placeholder returned after the error is reported. Its Single and Completable create
            // blocks never call the emitter, so subscribers get neither a value nor an error, and
            // the preview size is a nominal 1 by 1.
            object : ICamera {

                override fun startPreview() {
                    //no needed
                }

                override fun takePreview(): Single<PreviewImage> = Single.create { }

                override fun takePicture(): Single<PictureImage> = Single.create { }

                override fun switchCamera(cameraSide: CameraSide): Completable = Completable.create {}

                override fun getPreviewSize(): Size {
                    return Size(1, 1)
                }

            }
        }
        else CameraWebRTCImp(
                screen
        ) { videoManager.camera }
    }

    override fun getStreamingManager(): IVideoManager {
        return if (isStreamingAdhoc()) {
            // Frames are taken every 142 ms. The phase and quality lambdas are read on each
            // mapping, so later changes to them take effect without rebuilding.
            VideoManagerImp(
                    cameraService,
                    142L,
                    TimeUnit.MILLISECONDS,
                    PreviewImageMapper(
                            { phase },
                            { quality },
                            outputVideoSize
                    ),
                    framesQueue,
                    activity.findViewById<ImageView>(R.id.imageViewAux)
            )
        } else {
            videoManager
        }
    }

    override fun isStreamingAdhoc(): Boolean = streamingAdhoc

    /**
     * Ad hoc frames are produced at 320 pixels wide, WebRTC frames at 640.
     */
    override fun getOutputVideoWidth(): Int = if (isStreamingAdhoc()) 320 else 640

    /**
     * Returns a lambda, so the camera is looked up each time the lambda is invoked rather than
     * once here.
     */
    override fun getCurrentCamera(): () -> Camera? = {
        if (isStreamingAdhoc()) {
            cameraManager.camera
        } else {
            videoManager.camera.camera
        }
    }

    override fun getPreviewImageListener(): IPreviewImageListener {
        // The explicit cast throws ClassCastException if the chosen object does not implement
        // IPreviewImageListener.
        return (if (isStreamingAdhoc()) cameraService else videoManager.videoCapturer) as IPreviewImageListener

    }

    /**
     * Returns true in both streaming modes.
     */
    override fun supportVideoConference(): Boolean {
        return true
    }
}
