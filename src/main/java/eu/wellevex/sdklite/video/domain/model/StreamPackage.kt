package eu.wellevex.sdklite.video.domain.model

/**
 * One binary package of the media stream; lastStream marks the final one.
 */
data class StreamPackage(
    val data: ByteArray,
    val type: StreamPackageType,
    val lastStream: Boolean = false
)
