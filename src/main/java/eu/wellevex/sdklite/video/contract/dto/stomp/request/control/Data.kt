/*
 * Pairs a Request with a Response whose result type is left open by the star projection.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request.control

data class Data(
    val request: Request,
    val response: Response<*>
)
