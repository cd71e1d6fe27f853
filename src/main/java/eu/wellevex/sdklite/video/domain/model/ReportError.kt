package eu.wellevex.sdklite.video.domain.model

import eu.wellevex.sdklite.video.contract.control.Messages

/**
 * Error codes the SDK reports to the host app; the error is also the key of its text in Messages.
 */
enum class ReportError(val error: String) {
    WEB_RTC_NOT_AVAILABLE(Messages.WEB_RTC_NOT_AVAILABLE),
    API_CALL_ERROR("Api.CallError"),
    CAMERA_REQUIREMENTS_NOT_SATISFIED(Messages.CAMERA_REQUIREMENTS_NOT_SATISFIED),
    CONNECTION_LOST(Messages.CONNECTION_LOST)
}
