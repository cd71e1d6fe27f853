/*
 * The decoded text of one barcode found in a scan frame.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose

data class FeatureData(val decode: String)
