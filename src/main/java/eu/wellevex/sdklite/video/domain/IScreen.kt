package eu.wellevex.sdklite.video.domain

interface IScreen {
    /**
     * Rotation of the display from its natural orientation: 0, 90, 180 or 270.
     */
    fun getRotationDegrees(): Int
}
