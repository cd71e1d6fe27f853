/*
 * Multiplies an area by a scale factor, truncating each value, and for the FACE phase swaps x with
 * y and width with height.
 */
package eu.wellevex.sdklite.video.simulatemodules

import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.contract.control.Phase

class ScaleArea {

  fun calculate(area: Area, scale: Float, phase: Phase): Area {

    val x = (area.x * scale).toInt()
    val y = (area.y * scale).toInt()
    val width = (area.width * scale).toInt()
    val height = (area.height * scale).toInt()

    return when (phase) {
      // For example, area (10, 20, 30, 40) scaled by 0.5 becomes (5, 10, 15, 20), returned as (10,
      // 5, 20, 15) for FACE.
      Phase.FACE -> Area(x = y, y = x, width = height, height = width)
      else -> Area(x = x, y = y, width = width, height = height)
    }
  }
}
