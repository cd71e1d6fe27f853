/*
 * Decodes a PictureImage's compressed bytes into a Bitmap, then rotates it by the image's rotation
 * in degrees through a Matrix.
 */
package eu.wellevex.sdklite.video.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class PictureBitmapMapper : Mapper<PictureImage, Bitmap>() {

    override fun map(model: PictureImage): Bitmap {
        var bmp = BitmapFactory.decodeByteArray(model.data, 0, model.data.size)

        val m = Matrix()
        m.postRotate(model.rotation.toFloat())
        // The crop uses the model's width and height, so they must fit inside the decoded bitmap;
        // filtering smooths the rotated result.
        bmp = Bitmap.createBitmap(bmp, 0, 0, model.width, model.height, m, true)

        return bmp
    }

    override fun inverseMap(model: Bitmap): PictureImage {
        TODO("not implemented")
    }
}
