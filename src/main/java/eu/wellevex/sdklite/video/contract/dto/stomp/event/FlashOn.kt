/*
 * Carries a mode string and an optional, nullable Blinking setting.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event

data class FlashOn(val mode: String, val blinking: Blinking?)
