/*
 * Two overloads, for preview frames and full pictures, each returning the cropped result as a
 * Single of the same image type.
 */
package eu.wellevex.sdklite.video.domain

import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import io.reactivex.Single

/**
 * Crops an image to an area.
 */
interface IExtractArea {
    fun run(picture: PreviewImage, area: Area): Single<PreviewImage>
    fun run(picture: PictureImage, area: Area): Single<PictureImage>
}
