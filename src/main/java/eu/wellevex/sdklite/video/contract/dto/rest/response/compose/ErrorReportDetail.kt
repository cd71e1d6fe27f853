/*
 * Holds an integer error id, a Long date and two strings.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response.compose

data class ErrorReportDetail(
    val errorId: Int,
    val date: Long,
    val error: String,
    val message: String
)
