/*
 * Holds an optional title and a list of Coordinate values.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event

import eu.wellevex.sdklite.video.contract.dto.stomp.event.compose.Coordinate

data class HighLight(val title: String?, val coordinates: List<Coordinate>)
