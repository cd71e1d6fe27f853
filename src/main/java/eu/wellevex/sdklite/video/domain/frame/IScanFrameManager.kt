/*
 * A single method handles one scan-frame request for a phase; it returns nothing, so any answer
 * leaves through the implementation.
 */
package eu.wellevex.sdklite.video.domain.frame

import android.widget.ImageView
import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested

/**
 * Answers a ScanFrame.Requested event of the server.
 */
interface IScanFrameManager {
    fun management(
        imageView: ImageView,
        phase: Phase,
        scanFrameRequested: ScanFrameRequested,
        idRequest: Int,
        idControl: Int
    )
}
