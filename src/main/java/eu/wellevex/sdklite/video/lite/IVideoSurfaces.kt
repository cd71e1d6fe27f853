/*
 * Supplies two SurfaceViews, one for the full video and one for the pip video.
 */
package eu.wellevex.sdklite.video.lite

import android.view.SurfaceView

internal interface IVideoSurfaces {
    fun getFullVideo(): SurfaceView
    fun getPipVideo(): SurfaceView
}
