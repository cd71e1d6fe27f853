/*
 * Builds a DecoderResult from a ZXing Result decoded from a preview frame. The result points give
 * a bounding box, which is widened by margin and clamped to the frame's width and height. The
 * ZXing format is mapped to a BarcodeType, and the decoded text is copied across. An unmapped or
 * null format is reported as IllegalArgumentException rather than a result.
 */
package eu.wellevex.sdklite.video.simulatemodules.decoder.mapper

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

/**
 * Each edge is pushed outward by margin times its own coordinate. For example, with 0.2, an edge
 * at y 100 moves 20 pixels and one at y 400 moves 80.
 */
internal class PreviewResultMapper(private val margin: Float) : Mapper<Pair<Result, PreviewImage>, DecoderResult>() {

    override fun map(model: Pair<Result, PreviewImage>): DecoderResult {

        val resultPoints = model.first.resultPoints

        var minLeft = Int.MAX_VALUE
        var minTop = Int.MIN_VALUE
        var maxRight = Int.MIN_VALUE
        var maxBottom = Int.MAX_VALUE

        // The names are inverted: minTop ends as the greatest y and maxBottom as the least y, and
        // the code below relies on that.
        for (point in resultPoints) {
            if (point.x < minLeft) minLeft = point.x.toInt()
            if (point.y > minTop) minTop = point.y.toInt()
            if (point.x > maxRight) maxRight = point.x.toInt()
            if (point.y < maxBottom) maxBottom = point.y.toInt()
        }

        // With margin 0.2 and points spanning x 50..150 and y 20..80, left is 40, right 180, top
        // 96 and bottom 16, giving Area(40, 96, 140, 80).
        var left = minLeft - (minLeft * margin).toInt()
        var top = minTop + (minTop * margin).toInt()
        var right = maxRight + (maxRight * margin).toInt()
        var bottom = maxBottom - (maxBottom * margin).toInt()

        // Clamping holds the box to 0 at the low edges and to the frame's dimensions at the high
        // edges.
        if (left < 0) left = 0
        if (bottom < 0) bottom = 0
        if (top > model.second.height) top = model.second.height
        if (right > model.second.width) right = model.second.width
        val areaResult = Area(left, top, right - left, top - bottom)

        val type = model.first.barcodeFormat?.let {
            when (it) {
                BarcodeFormat.UPC_A -> BarcodeType.UPC_A
                BarcodeFormat.UPC_E -> BarcodeType.UPC_E
                BarcodeFormat.EAN_8 -> BarcodeType.EAN_8
                BarcodeFormat.EAN_13 -> BarcodeType.EAN_13
                BarcodeFormat.CODE_39 -> BarcodeType.CODE_39
                BarcodeFormat.CODE_93 -> BarcodeType.CODE_93
                BarcodeFormat.CODE_128 -> BarcodeType.CODE_128
                BarcodeFormat.CODABAR -> BarcodeType.CODABAR
                BarcodeFormat.ITF -> BarcodeType.ITF
                BarcodeFormat.QR_CODE -> BarcodeType.QR_CODE
                BarcodeFormat.DATA_MATRIX -> BarcodeType.DATA_MATRIX
                BarcodeFormat.AZTEC -> BarcodeType.AZTEC
                BarcodeFormat.PDF_417 -> BarcodeType.PDF_417
                BarcodeFormat.MAXICODE -> BarcodeType.MAXICODE
                BarcodeFormat.RSS_14 -> BarcodeType.RSS_14
                BarcodeFormat.RSS_EXPANDED -> BarcodeType.RSS_EXPANDED
                else -> null
            }
        }

        // When the format has no BarcodeType branch, type is null, and the elvis throws with the
        // ZXing format name in the message.
        return type?.let { DecoderResult(type, barcodeArea = areaResult, decode = model.first.text) }
                ?: throw IllegalArgumentException("BarcodeFormat: ${model.first.barcodeFormat} not found in ZXING types")
    }

    override fun inverseMap(model: DecoderResult): Pair<Result, PreviewImage> {
        TODO("not implemented")
    }
}
