package eu.wellevex.sdklite.video.domain.model

/**
 * A rectangle inside an image: top-left corner, width and height, in pixels.
 */
data class Area(val x: Int, val y: Int, val width: Int, val height: Int)
