/*
 * Kind of payload a StreamPackage carries: audio, video or image.
 */
package eu.wellevex.sdklite.video.domain.model

enum class StreamPackageType {
    AUDIO,
    VIDEO,
    IMAGE
}
