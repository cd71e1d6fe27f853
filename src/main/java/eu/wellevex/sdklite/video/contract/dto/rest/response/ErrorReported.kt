/*
 * Bundles one error's detail record with the user environment record into a single value.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response

import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.ErrorReportDetail
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.UserEnvironment

data class ErrorReported(
    val error: ErrorReportDetail,
    val userEnvironment: UserEnvironment
)
