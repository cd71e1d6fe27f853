/*
 * Encodes a bitmap as a JPEG at quality 100 and returns the compressed bytes.
 */
package eu.wellevex.sdklite.video.simulatemodules.extension

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

fun Bitmap.toByteArray(): ByteArray {
    ByteArrayOutputStream().apply {
        compress(Bitmap.CompressFormat.JPEG, 100, this)
        return toByteArray()
    }
}
