/*
 * Sends an error report to the REST endpoint that matches the configured video service, pairing
 * the given detail with the stored user environment. The outcome is only written to the debug log
 * and is never passed back to the caller.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.util.Log

import eu.wellevex.sdklite.video.contract.api.rest.EidApi
import eu.wellevex.sdklite.video.contract.api.rest.VideoService
import eu.wellevex.sdklite.video.contract.dto.rest.response.ErrorReported
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.ErrorReportDetail
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.UserEnvironment

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ErrorReportManager(private val api: EidApi,
        private val userEnvironment: UserEnvironment,
        private val videoService: VideoService) {

  private val tag: String = this::class.java.name

  /**
   * The request starts at once on the io scheduler, and the returned Disposable is the caller's
   * only way to cancel it. Success and failure each log the detail without rethrowing.
   */
  fun report(errorReportDetail: ErrorReportDetail): Disposable {
    // The when has no else branch, so as an expression it must cover every VideoService value.
    return when (videoService) {
      VideoService.VIDEO_ID -> api.reportVideoIdError(ErrorReported(errorReportDetail, userEnvironment))
      VideoService.VIDEO_SCAN -> api.reportVideoScanError(
          ErrorReported(errorReportDetail, userEnvironment))
      VideoService.SMILE_ID -> api.reportSmileIdError(ErrorReported(errorReportDetail, userEnvironment))
    }.subscribeOn(Schedulers.io()).subscribe(
        { Log.d(tag, "Error reported succeed $errorReportDetail") },
        { Log.d(tag, "Error reported failed $errorReportDetail") })
  }

}
