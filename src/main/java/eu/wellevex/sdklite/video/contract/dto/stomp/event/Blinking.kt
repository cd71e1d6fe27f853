/*
 * Holds two integers named on and off, with no validation here.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event

data class Blinking(val on: Int, val off: Int)
