package eu.wellevex.sdklite.video.simulatemodules

import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.model.Fase
import eu.wellevex.sdklite.video.domain.model.Size

class ScanFrameSize(val camera: ICamera) {

  fun calculate(width: Int, fase: Fase): Size {

    val previewSize = camera.previewSize
    // Keeps the preview aspect ratio: preview 1280x720 with width 640 gives 360.
    val height = (previewSize.height / (previewSize.width.toFloat() / width)).toInt()

    val h = when (fase) {
      Fase.FRONT -> width
      Fase.FACE -> height
      Fase.BACK -> width
    }

    val w = when (fase) {
      Fase.FRONT -> height
      Fase.FACE -> width
      Fase.BACK -> height
    }
    // FACE passes height first, then width; FRONT and BACK pass them reversed.
    return Size(h, w)
  }
}
