package eu.wellevex.sdklite.video.camera

import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.Size

/**
 * Value Object.
 * Only an standard camera, i.e., the id, the side and the resolutions.
 *
 * [pictureSize] and [previewSize] have the same aspect-ratio.
 */
data class CameraData(
    val idCamera: Int,
    val side: CameraSide,
    val previewSize: Size,
    val pictureSize: Size
) {

    /**
     * This is width over height as a float. For example, 1920x1080 gives about 1.778, the same
     * float as 1280x720.
     */
    fun previewRatio(): Float =
        previewSize.width.toFloat() / previewSize.height

    fun pictureRatio(): Float =
        pictureSize.width.toFloat() / pictureSize.height
}
