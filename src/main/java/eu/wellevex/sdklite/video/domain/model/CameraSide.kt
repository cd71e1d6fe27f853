/*
 * Which camera to open: the front-facing or the rear one.
 */
package eu.wellevex.sdklite.video.domain.model

enum class CameraSide {
    FRONT,
    BACK
}
