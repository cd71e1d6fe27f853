/*
 * Converts an NV21 preview image into a Bitmap by compressing it to JPEG at quality 100 with
 * YuvImage, decoding that JPEG with BitmapFactory, and rotating the result by the preview's
 * rotation in degrees.
 */
package eu.wellevex.sdklite.video.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage

import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

import java.io.ByteArrayOutputStream

internal class PreviewBitmapMapper : Mapper<PreviewImage, Bitmap>() {

    override fun map(model: PreviewImage): Bitmap {

        val image = YuvImage(
            model.data,
            ImageFormat.NV21, model.width, model.height, null
        )
        val byteStream = ByteArrayOutputStream()
        // The JPEG round trip is what makes the raw NV21 bytes decodable by BitmapFactory; the
        // rect covers the whole image.
        image.compressToJpeg(
            Rect(
                0, 0,
                model.width,
                model.height
            ), 100, byteStream
        )
        val data = byteStream.toByteArray()
        var bmp = BitmapFactory.decodeByteArray(data, 0, data.size)

        val m = Matrix()
        m.postRotate(model.rotation.toFloat())
        // The output takes the rotated bounds, so a 640x480 preview rotated by 90 yields a 480x640
        // bitmap.
        bmp = Bitmap.createBitmap(bmp, 0, 0, model.width, model.height, m, true)

        return bmp
    }

    override fun inverseMap(model: Bitmap): PreviewImage {
        TODO("not implemented")
    }
}
