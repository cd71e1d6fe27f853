package eu.wellevex.sdklite.video.domain

import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import io.reactivex.Single

/**
 * Scales an image to a size and encodes it as JPEG at the given quality.
 */
interface IScaleScanFrame {
    fun run(picture: PreviewImage, size: Size, quality: Int): Single<PreviewImage>
    fun run(picture: PictureImage, size: Size, quality: Int): Single<PictureImage>
}
