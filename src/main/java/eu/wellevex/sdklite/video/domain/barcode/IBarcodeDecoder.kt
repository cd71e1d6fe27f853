package eu.wellevex.sdklite.video.domain.barcode

import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import io.reactivex.Single

/**
 * Decodes each requested barcode type, inside its area or, when the area is null, in the whole
 * image.
 */
interface IBarcodeDecoder {
    fun run(features: Map<BarcodeType, Area?>, image: PreviewImage): Single<List<DecoderResult>>
    fun run(features: Map<BarcodeType, Area?>, image: PictureImage): Single<List<DecoderResult>>
}
