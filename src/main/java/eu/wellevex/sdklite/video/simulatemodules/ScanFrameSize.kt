/*
 * Derives a scan frame size from a target width, keeping the camera preview's aspect ratio and
 * ordering the two dimensions by phase.
 */
package eu.wellevex.sdklite.video.simulatemodules

import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.domain.model.Size

class ScanFrameSize(val camera: ICamera) {

  fun calculate(width: Int, phase: Phase): Size {

    val previewSize = camera.previewSize
    // For a 1920 by 1080 preview and a width of 480, this gives 1080 / 4 = 270. FRONT and BACK
    // then return Size(480, 270), and FACE returns Size(270, 480).
    val height = (previewSize.height / (previewSize.width.toFloat() / width)).toInt()

    val h = when (phase) {
      Phase.FRONT -> width
      Phase.FACE -> height
      Phase.BACK -> width
    }

    val w = when (phase) {
      Phase.FRONT -> height
      Phase.FACE -> width
      Phase.BACK -> height
    }
    return Size(h, w)
  }
}
