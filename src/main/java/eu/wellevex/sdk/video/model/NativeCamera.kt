/*
 * Data holder pairing an android.hardware.Camera with its idCamera number.
 */
package eu.wellevex.sdk.video.model

import android.hardware.Camera

data class NativeCamera(val camera: Camera, val idCamera: Int)
