/*
 * Decodes encoded image bytes into bitmaps, with an optional rotation, and renders bytes as
 * zero-padded binary text.
 */
package eu.wellevex.sdklite.video.simulatemodules.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

fun ByteArray.toBitmap(): Bitmap {
    return BitmapFactory.decodeByteArray(this, 0, size)
}

fun ByteArray.toBitmapRotate(degrees: Int): Bitmap {
    val bitmapTest = BitmapFactory.decodeByteArray(this, 0, size)
    val w: Int = bitmapTest.width
    val h: Int = bitmapTest.height

    val mtx = Matrix()
    mtx.postRotate(degrees.toFloat())     // this is the rotation angle in degree

    // With the filter flag true, the rotated copy is smoothed, and a 90 or 270 degree turn swaps
    // its width and height.
    return Bitmap.createBitmap(bitmapTest, 0, 0, w, h, mtx, true)
}

fun ByteArray.toStringBits(character: Char? = null): String {
    var byteArray = ""

    indices.forEach {
        // Masking with 0xFF removes sign extension, so byte -1 gives 11111111 and byte 5 pads to
        // 00000101.
        byteArray += String.format("%8s", Integer.toBinaryString(this[it].toInt() and 0xFF)).replace(' ', '0')
        character?.let {
            byteArray += character
        }
    }

    return byteArray
}
