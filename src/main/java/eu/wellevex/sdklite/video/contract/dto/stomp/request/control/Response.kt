/*
 * Reports a success flag, a result of generic type T and an optional Error.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request.control

data class Response<T>(
    val succeeded: Boolean,
    val result: T,
    val error: Error?
)
