package eu.wellevex.sdklite.video.domain.frame

import eu.wellevex.sdklite.video.domain.frame.model.ReaderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.contract.control.Phase
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Takes scan frames of a given width, either with the barcodes found in them or as a Base64 JPEG.
 */
interface IScanFrameRequestManager {
    fun getScanFrameWithBarcodes(
        width: Int,
        phase: Phase,
        quality: Int,
        features: Map<BarcodeType, Area?>,
        interval: Long,
        attempts: Int,
        area: Area?
    ): Observable<ReaderResult>

    fun getScanFrame(width: Int, phase: Phase, quality: Int, area: Area?): Single<String>
}
