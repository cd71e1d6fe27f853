package eu.wellevex.sdklite.video.domain.model

/**
 * A preview frame and the rotation, in degrees, that turns it upright. From the camera the data is
 * NV21; after scaling or cropping it is JPEG.
 */
data class PreviewImage(val data: ByteArray, val width: Int, val height: Int, val rotation: Int)
