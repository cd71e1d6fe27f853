package eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose

/**
 * The barcode scan of a scan frame: the interval and attempt it took, and the features found,
 * keyed as in the request.
 */
data class Scans(
    val interval: Int,
    val attempts: Int,
    val features: Map<String, Feature>
)
