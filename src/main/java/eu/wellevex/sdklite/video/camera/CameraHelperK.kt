package eu.wellevex.sdklite.video.camera

import android.hardware.Camera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.kotlin_utils.SingletonHolder
import kotlin.math.abs

/**
 * Kotlin to implement Singleton.
 * [SingletonHolder] has generics <T, P> in order to the constructor
 * receive any parameter.
 */
internal class CameraHelperK
private constructor(private val minCameraWidth: Int) {

    // The companion builds the single instance from an Int, which becomes minCameraWidth.
    companion object : SingletonHolder<CameraHelperK, Int>(::CameraHelperK)

    fun init(minPictureWidth: Int, screenRatio: Float) {
        val data = mutableListOf<CameraData>()

        for (idCamera in 0 until Camera.getNumberOfCameras()) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(idCamera, cameraInfo)

            // Each camera is opened only to read its supported sizes, and it is released at the
            // end of the iteration.
            val camera = Camera.open(idCamera)

            val side =
                when (cameraInfo.facing) {
                    Camera.CameraInfo.CAMERA_FACING_FRONT -> CameraSide.FRONT
                    else -> CameraSide.BACK
                }

            val previewSizes =
                camera
                    .parameters
                    .supportedPreviewSizes
                    .map { Size(it.width, it.height) }

            val pictureSizes =
                camera
                    .parameters
                    .supportedPictureSizes
                    .map { Size(it.width, it.height) }

            // The back camera never takes pictures narrower than minPictureWidth
            val minCameraWidth =
                when (side) {
                    CameraSide.FRONT -> this.minCameraWidth
                    CameraSide.BACK ->
                        if (minPictureWidth < this.minCameraWidth)
                            this.minCameraWidth
                        else
                            minPictureWidth
                }

            val cameraSizes: Pair<Size, Size>? =
                sizesCamera(
                    screenRatio,
                    previewSizes,
                    pictureSizes,
                    minCameraWidth
                )

            // A camera with no preview and picture pair of equal aspect ratio is left out of data.
            if (cameraSizes != null)
                data.add(
                    CameraData(
                        idCamera = idCamera,
                        side = side,
                        previewSize = cameraSizes.first,
                        pictureSize = cameraSizes.second
                    )
                )

            camera.release()
        }

        for (cameraData in data) {
        }
    }

    private fun sizesCamera(
        screenRatio: Float,
        previewSizes: List<Size>,
        pictureSizes: List<Size>,
        minPictureWidth: Int
    ): Pair<Size, Size>? {

        // Preview sizes are filtered by the instance-wide minCameraWidth, and pictures by the
        // per-side minimum passed in.
        val previewCandidates =
            candidatesCameraSize(previewSizes, screenRatio, minCameraWidth)
                .sortedBy { it.width }

        val pictureCandidates =
            candidatesCameraSize(pictureSizes, screenRatio, minPictureWidth)
                .sortedBy { it.width }

        val previewRatios = previewCandidates.aspectRatios()

        // Both lists are sorted by width, so the first match pairs the narrowest picture with the
        // narrowest preview of the same ratio. The result is null only if no ratio is shared.
        for ((idPicture, pictureRatio) in pictureCandidates.aspectRatios().withIndex()) {
            for ((idPreview, previewRatio) in previewRatios.withIndex()) {
                // This is an exact float comparison. 1280x720 and 1920x1080 both give the same
                // 16/9 float, so they match.
                if (pictureRatio == previewRatio) {
                    return Pair(
                        previewCandidates[idPreview], // Preview
                        pictureCandidates[idPicture] // Picture
                    )
                }
            }
        }

        return null
    }

    /**
     * Find the [previewSizes] whose aspect-ratio is exactly [screenRatio] and
     * width[Size] is at least [minWidth].
     *
     * @param minWidth The min camera width allowed in [previewSizes]
     * @return The matching sizes sorted by width or, if none matches, only the size
     *         with width >= [minWidth] whose aspect-ratio is closest to [screenRatio]
     */
    private fun candidatesCameraSize(
        previewSizes: List<Size>,
        screenRatio: Float,
        minWidth: Int
    ): List<Size> {

        // Closest aspect-ratio to the screen among the wide enough sizes
        var minDiff = Float.MAX_VALUE
        var minRatio = Pair(0, 0) // Stays (0, 0) when no size is wide enough
        previewSizes.sortedBy { it.width }
            .filter { it.width >= minWidth }
            .forEach { previewSize ->
                val previewRatio = previewSize.width.toFloat() / previewSize.height
                val diff = abs(previewRatio - screenRatio)
                // A strict less-than keeps the narrowest size when ratios tie. For example, with a
                // screen ratio of 1.7 and a minimum width of 640, 1280x960 (diff 0.37) loses to
                // 1280x720 (diff 0.08).
                if (diff < minDiff) {
                    minDiff = diff
                    minRatio = Pair(previewSize.width, previewSize.height)
                }
            }

        // Sizes with exactly the screen aspect-ratio
        val filteredSizes =
            previewSizes
                .sortedBy { it.width }
                .filter { previewSize ->
                    previewSize.width >= minWidth &&
                            screenRatio == previewSize.width.toFloat() / previewSize.height
                }

        // The result always holds at least one element, so the picture and preview candidates are
        // never empty.
        return if (filteredSizes.isEmpty()) listOf(Size(minRatio.first, minRatio.second))
        else filteredSizes
    }

    private fun List<Size>.aspectRatios(): List<Float> =
        map { size -> size.width.toFloat() / size.height }
}
