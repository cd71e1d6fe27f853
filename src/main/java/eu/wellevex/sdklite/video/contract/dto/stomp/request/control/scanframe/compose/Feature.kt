package eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose

import eu.wellevex.sdklite.video.domain.model.Area

/**
 * A barcode found in a scan frame: its type, where it is and what it says.
 */
data class Feature(
    val type: String,
    val area: Area,
    val data: FeatureData
)
