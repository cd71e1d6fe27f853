/*
 * Debug logging to standard output, printed only while the DEBUG_LOG constant is true.
 */
package eu.wellevex.sdklite.video.kotlin_utils

internal const val DEBUG_LOG: Boolean = false

internal fun debugLog(msg: String) {
    if (DEBUG_LOG) println(msg)
}
