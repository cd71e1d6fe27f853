package eu.wellevex.sdklite.video.domain.model

/**
 * The barcode formats the decoder reads. The type is the name the server uses for a feature.
 */
enum class BarcodeType {
    UPC_A,
    UPC_E,
    EAN_8,
    EAN_13,
    CODE_39,
    CODE_93,
    CODE_128,
    CODABAR,
    ITF,
    QR_CODE,
    DATA_MATRIX,
    AZTEC,
    PDF_417,
    MAXICODE,
    RSS_14,
    RSS_EXPANDED;

    val type: String
        get() = name

    companion object {
        /**
         * Throws IllegalArgumentException for a type that is not listed.
         */
        fun valueFor(type: String): BarcodeType = valueOf(type)
    }
}
