/*
 * Extends VideoIDBaseService so that each subclass gets a FlashImp flash service at construction,
 * built from a camera supplier the subclass provides.
 */
package eu.wellevex.sdklite.video.service

import android.hardware.Camera
import android.widget.ImageView

import eu.wellevex.sdklite.video.config.Environment
import eu.wellevex.sdklite.video.contract.api.rest.VideoService
import eu.wellevex.sdklite.video.network.RestClient
import eu.wellevex.sdklite.video.simulatemodules.FlashImp
import eu.wellevex.sdklite.video.ui.VideoBaseActivity

internal abstract class VideoIDBaseServiceKotlinBridge(
    activity: VideoBaseActivity?,
    environment: Environment?,
    docType: Int,
    videoService: VideoService?,
    imageView: ImageView?,
    restClient: RestClient?
) : VideoIDBaseService(
    activity,
    environment,
    docType,
    videoService,
    imageView,
    restClient
) {
    init {
        flashService = FlashImp(getCurrentCamera())
    }

    /**
     * This is invoked from init before subclass properties are set, so the returned function
     * should read subclass state only when it is called.
     */
    abstract fun getCurrentCamera(): () -> Camera?
}
