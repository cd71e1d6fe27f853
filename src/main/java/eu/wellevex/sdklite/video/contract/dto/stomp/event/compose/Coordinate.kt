/*
 * Holds an integer x and y pair as an immutable value with data-class equality.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event.compose

data class Coordinate(
    val x: Int,
    val y: Int
)
