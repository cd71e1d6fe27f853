/*
 * Turns NV21 preview images into numbered JPEG Frames. Each map call compresses the preview to
 * JPEG at the getQuality value, decodes it, rotates and scales it toward frameOutputSize's width,
 * and re-encodes it at quality 100. Both suppliers are read on every call, so quality and phase
 * may change between frames. frameIndex is state shared across calls that numbers frames from 0 in
 * call order.
 */
package eu.wellevex.sdklite.video.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage

import eu.wellevex.sdklite.video.contract.control.FrameType
import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.control.Frame
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

import java.io.ByteArrayOutputStream

internal class PreviewImageMapper(
    private val phase: () -> Phase,
    private val getQuality: () -> Int,
    private val frameOutputSize: Size
) :
    Mapper<PreviewImage, Frame>() {
    private var frameIndex: Int = 0
    override fun map(model: PreviewImage): Frame {

        // Scale compares the unrotated source width with the output width, e.g. a 320 output from
        // a 640-wide preview gives 0.5.
        val scale = frameOutputSize.width.toFloat() / model.width.toFloat()
        // While the phase is FACE the reported dimensions swap, e.g. a 320x240 output size is
        // reported as 240x320.
        val width =
            if (phase() == Phase.FACE) frameOutputSize.height else frameOutputSize.width
        val height =
            if (phase() == Phase.FACE) frameOutputSize.width else frameOutputSize.height

        val image = YuvImage(
            model.data,
            ImageFormat.NV21, model.width, model.height, null
        )
        val byteStream = ByteArrayOutputStream()
        image.compressToJpeg(
            Rect(
                0, 0,
                model.width,
                model.height
            ), getQuality(), byteStream
        )
        val data = byteStream.toByteArray()
        var bmp = BitmapFactory.decodeByteArray(data, 0, data.size)

        val matrix = Matrix()
        matrix.postRotate(model.rotation.toFloat())

        // Scaling is applied after rotation, and exactly 1 skips it.
        if (scale != 1f) {
            matrix.postScale(scale, scale)
        }

        bmp = Bitmap.createBitmap(
            bmp,
            0,
            0,
            model.width,
            model.height,
            matrix,
            true
        )

        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)

        val frame = Frame(
            frameIndex,
            stream.toByteArray(),
            width,
            height,
            FrameType.NONE
        )

        // Incremented only after the Frame is built, so the first frame gets index 0.
        frameIndex++
        return frame
    }

    override fun inverseMap(model: Frame): PreviewImage {
        TODO("not implemented")
    }
}
