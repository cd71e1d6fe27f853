/*
 * Decodes a PictureImage's data into a Bitmap, reading the whole array.
 */
package eu.wellevex.sdklite.video.simulatemodules.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import eu.wellevex.sdklite.video.domain.model.PictureImage

fun PictureImage.toBitmap(): Bitmap {
    return BitmapFactory.decodeByteArray(data, 0, data.size)
}
