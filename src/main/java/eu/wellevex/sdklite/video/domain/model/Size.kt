package eu.wellevex.sdklite.video.domain.model

/**
 * Width and height in pixels. Gson also reads it from the server, as DetectionEvent.imageSize.
 */
data class Size(val width: Int, val height: Int)
