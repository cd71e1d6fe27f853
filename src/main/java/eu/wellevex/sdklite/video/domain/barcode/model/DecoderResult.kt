package eu.wellevex.sdklite.video.domain.barcode.model

import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType

/**
 * One decoded barcode: its type, an optional image of it, where it is and its text.
 */
data class DecoderResult(
    val barcodeType: BarcodeType,
    val barcodeImage: ByteArray? = null,
    val barcodeArea: Area,
    val decode: String
)
