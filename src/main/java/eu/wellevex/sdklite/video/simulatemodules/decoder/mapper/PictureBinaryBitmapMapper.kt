/*
 * Turns an encoded still picture into a ZXing BinaryBitmap. The byte array is decoded to a Bitmap,
 * cropped and rotated by the picture's rotation, and read out as ARGB pixels. Those pixels become
 * a luminance source, which HybridBinarizer turns into black and white.
 */
package eu.wellevex.sdklite.video.simulatemodules.decoder.mapper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class PictureBinaryBitmapMapper : Mapper<PictureImage, BinaryBitmap>() {

    override fun map(model: PictureImage): BinaryBitmap {
        val bmp = BitmapFactory.decodeByteArray(model.data, 0, model.data.size)
        // model.width and model.height must fit inside the decoded bitmap, or createBitmap throws
        // IllegalArgumentException.
        val bmpRotated = bmp.rotate(model.rotation.toFloat(), model.width, model.height)
        // At 90 or 270 degrees the rotated bitmap has width and height swapped.
        val pixels = IntArray(bmpRotated.width * bmpRotated.height)
        bmpRotated.getPixels(
                pixels, 0, bmpRotated.width,
                0, 0, bmpRotated.width, bmpRotated.height
        )

        // Luminance is computed from the ARGB ints, so pixels must hold exactly width times height
        // entries of the rotated bitmap.
        val decodeMatrix = RGBLuminanceSource(
                bmpRotated.width, bmpRotated.height,
                pixels
        )

        return BinaryBitmap(HybridBinarizer(decodeMatrix))
    }

    override fun inverseMap(model: BinaryBitmap): PictureImage {
        TODO("not implemented")
    }

    // Crops to the given size from the origin while rotating
    private fun Bitmap.rotate(degrees: Float, width: Int, height: Int) =
            Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)
}
