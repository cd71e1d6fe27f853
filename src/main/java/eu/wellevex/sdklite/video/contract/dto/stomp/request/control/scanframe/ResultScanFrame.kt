/*
 * Holds an image string with an integer quality, while flash, grayscale and scans are nullable and
 * may be absent.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe

import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose.Scans

data class ResultScanFrame(
    val image: String,
    val quality: Int,
    val flash: Boolean?,
    val grayscale: Boolean?,
    val scans: Scans?
)
