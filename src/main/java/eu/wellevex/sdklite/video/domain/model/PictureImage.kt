package eu.wellevex.sdklite.video.domain.model

/**
 * A JPEG picture and the rotation, in degrees, that turns it upright.
 */
data class PictureImage(val data: ByteArray, val width: Int, val height: Int, val rotation: Int)
