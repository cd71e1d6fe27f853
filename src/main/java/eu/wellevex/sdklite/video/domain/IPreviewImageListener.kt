package eu.wellevex.sdklite.video.domain

import eu.wellevex.sdklite.video.domain.model.PreviewImage

interface IPreviewImageListener {
    /**
     * The listener gets every preview frame from then on; a new listener replaces the previous one.
     */
    fun onPreview(listener: (PreviewImage) -> Unit)
}
