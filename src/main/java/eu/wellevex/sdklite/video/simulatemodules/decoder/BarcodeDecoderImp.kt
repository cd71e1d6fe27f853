/*
 * Decodes barcodes from a preview frame or a still picture. For each requested barcode type it
 * turns the image into a ZXing BinaryBitmap and crops it when an area is given. It then decodes
 * with the Reader mapped from that type and shifts the found area back into full-image
 * coordinates. Both overloads run these steps inside Single.create, so the work happens on each
 * subscription. They emit one list with a result per features entry, in map order; an empty
 * features map emits an empty list.
 */
package eu.wellevex.sdklite.video.simulatemodules.decoder

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.Reader
import eu.wellevex.sdklite.video.domain.barcode.IBarcodeDecoder
import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.kotlin_utils.debugLog
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PictureResultMapper
import eu.wellevex.sdklite.video.simulatemodules.decoder.mapper.PreviewResultMapper
import io.reactivex.Single

internal class BarcodeDecoderImp(
    private val hints: Map<DecodeHintType, Any?>,
    private val readerMapper: Mapper<BarcodeType, Reader>,
    private val pictureResult: PictureResultMapper,
    private val previewResult: PreviewResultMapper,
    private val pictureImageMapper: Mapper<PictureImage, BinaryBitmap>,
    private val previewImageMapper: Mapper<PreviewImage, BinaryBitmap>
) : IBarcodeDecoder {

    override fun run(features: Map<BarcodeType, Area?>, image: PreviewImage): Single<List<DecoderResult>> {
        return Single.create { emitter ->
            var bitmap: BinaryBitmap? = null
            // Taken when the Single is subscribed, so the logged time covers every feature of that
            // run.
            var startTimetamp = System.currentTimeMillis()
            try {
                val resultsList = mutableListOf<DecoderResult>()

                for (feature in features) {
                    // Each feature maps the image anew and crops that bitmap, so one type's crop
                    // never narrows the next.
                    bitmap = feature.value?.let {
                        previewImageMapper
                            .map(image)
                            .crop(it.x, it.y, it.width, it.height)
                    } ?: previewImageMapper.map(image)

                    // ZXing readers throw, for example NotFoundException, when no barcode is
                    // found; that lands in the catch just as the null check does, so one type
                    // without a barcode ends the loop for every type.
                    val result = readerMapper
                        .map(feature.key)
                        .decode(bitmap, hints)

                    if (result == null) throw IllegalArgumentException("Reader: ${feature.key.type} not found in ZXING readers")

                    // The mapper takes the ZXing result paired with the source image; with no area
                    // given, its result is used unchanged.
                    val decodeResult = previewResult.map(result to image).let { previewResult ->
                        feature.value?.let {
                            // The reported area is relative to the crop, so the crop's x and y
                            // are added back. Example: crop x=100, y=50, barcode x=20, y=30 gives
                            // 120, 80.
                            val barcodeArea = Area(
                                previewResult.barcodeArea.x + it.x,
                                previewResult.barcodeArea.y + it.y,
                                previewResult.barcodeArea.width,
                                previewResult.barcodeArea.height
                            )
                            DecoderResult(previewResult.barcodeType, previewResult.barcodeImage, barcodeArea, previewResult.decode)
                        } ?: previewResult
                    }

                    resultsList.add(decodeResult)
                }

                // Reached only when every feature decoded.
                emitter.onSuccess(resultsList)
            } catch (e: Exception) {
                // Decoding failures are ignored; nothing is emitted
            }
            // Runs after a success and after a caught failure alike.
            debugLog("Decode time: ${System.currentTimeMillis() - startTimetamp}, Picture size: ${bitmap?.width}x${bitmap?.height}")
        }
    }

    /**
     * Same steps as the preview overload, using the picture image and picture result mappers.
     */
    override fun run(features: Map<BarcodeType, Area?>, image: PictureImage): Single<List<DecoderResult>> {
        return Single.create { emitter ->
            var bitmap: BinaryBitmap? = null
            var startTimetamp = System.currentTimeMillis()
            try {
                val resultsList = mutableListOf<DecoderResult>()

                for (feature in features) {
                    // As in the preview overload, each feature maps the picture anew before any
                    // crop.
                    bitmap = feature.value?.let {
                        pictureImageMapper
                            .map(image)
                            .crop(it.x, it.y, it.width, it.height)
                    } ?: pictureImageMapper.map(image)


                    val result = readerMapper
                        .map(feature.key)
                        .decode(bitmap, hints)

                    // A reader that throws ends the loop here too, so no partial list is emitted.
                    if (result == null) throw IllegalArgumentException("Reader: ${feature.key.type} not found in ZXING readers")

                    val decodeResult = pictureResult.map(result to image).let { pictureResult ->
                        feature.value?.let {
                            // x and y are shifted by the crop offset, as in the preview overload.
                            val barcodeArea = Area(
                                pictureResult.barcodeArea.x + it.x,
                                pictureResult.barcodeArea.y + it.y,
                                pictureResult.barcodeArea.width,
                                pictureResult.barcodeArea.height
                            )
                            DecoderResult(pictureResult.barcodeType, pictureResult.barcodeImage, barcodeArea, pictureResult.decode)
                        }
                            ?: pictureResult
                    }

                    resultsList.add(decodeResult)
                }

                // Reached only when every feature decoded.
                emitter.onSuccess(resultsList)
            } catch (e: Exception) {
                // Decoding failures are ignored; nothing is emitted
            }
            // Logged after a success and after a caught failure, with the size of the last bitmap
            // built.
            debugLog("Decode time: ${System.currentTimeMillis() - startTimetamp}, Picture size: ${bitmap?.width}x${bitmap?.height}")
        }
    }
}
