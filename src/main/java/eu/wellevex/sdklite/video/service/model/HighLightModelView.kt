/*
 * Holds an optional name with an array of points and overrides equality so two instances with the
 * same name and the same point values compare equal.
 */
package eu.wellevex.sdklite.video.service.model

import java.util.Arrays

data class HighLightModelView(val name: String?, val points: FloatArray) {

  // Compares the points by content rather than by array reference
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as HighLightModelView

    if (name != other.name) return false
    if (!Arrays.equals(points, other.points)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = name?.hashCode() ?: 0
    // Hashing the array's contents keeps hashCode consistent with the content-based equals.
    result = 31 * result + Arrays.hashCode(points)
    return result
  }
}
