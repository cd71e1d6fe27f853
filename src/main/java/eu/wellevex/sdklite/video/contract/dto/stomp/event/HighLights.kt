/*
 * Maps string keys to HighLight entries; duplicate keys cannot coexist.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event

data class HighLights(val highlights: Map<String, HighLight>)
