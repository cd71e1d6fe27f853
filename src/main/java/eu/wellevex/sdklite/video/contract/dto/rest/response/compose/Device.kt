/*
 * Identifies a device by an id string and a model string.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response.compose

data class Device(val id: String, val model: String)
