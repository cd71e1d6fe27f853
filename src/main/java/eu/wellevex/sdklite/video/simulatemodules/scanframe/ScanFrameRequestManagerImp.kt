/*
 * Turns camera output into scaled, optionally cropped scan frames, either as one Base64 string or
 * as periodic reader results with decoded barcodes. Requests no wider than the preview use the
 * latest preview image pushed by the listener; wider ones, and every barcode request, take a full
 * picture. Areas move between coordinate spaces through scaleArea, using the ratio of the
 * requested width to the source width (picture or video output). The preview field is filled
 * asynchronously by the listener callback and read only when a Single is subscribed.
 */
package eu.wellevex.sdklite.video.simulatemodules.scanframe

import android.util.Base64
import android.widget.ImageView

import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.IExtractArea
import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.IScaleScanFrame
import eu.wellevex.sdklite.video.domain.barcode.IBarcodeDecoder
import eu.wellevex.sdklite.video.domain.frame.IScanFrameRequestManager
import eu.wellevex.sdklite.video.domain.frame.model.ReaderResult
import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.simulatemodules.ScaleArea
import eu.wellevex.sdklite.video.simulatemodules.ScanFrameSize

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.BiFunction

import java.util.concurrent.TimeUnit

class ScanFrameRequestManagerImp(private val camera: ICamera,
                                 private val previewImageListener: IPreviewImageListener,
                                 private val videoOutputSize: Size,
                                 private val scaleScanFrame: IScaleScanFrame,
                                 private val extractRoi: IExtractArea,
                                 private val decoder: IBarcodeDecoder,
                                 private val timeUnit: TimeUnit,
                                 private val adHoc: Boolean,
                                 private val imageView: ImageView) : IScanFrameRequestManager {

    /**
     * Built from the camera; turns the requested width and phase into the target frame size passed
     * to scaleScanFrame.
     */
    private val scanFrameSize = ScanFrameSize(camera)
    private val scaleArea = ScaleArea()

    /**
     * Starts as BACK, so the first preview request with any other phase re-registers the listener.
     */
    private var previewPhase = Phase.BACK
    private lateinit var previewImage: PreviewImage

    init {
        // Registering here lets preview frames arrive before the first getScanFrame call; each
        // callback overwrites the previous image.
        previewImageListener.onPreview { previewImage = it }
    }

    /**
     * Each interval tick (the first after one interval, counted from 0) takes a picture and emits
     * one ReaderResult tagged with that tick number. Feature areas are scaled into picture pixels:
     * width 1000 and a 4000-pixel picture give factor 4.0. Found barcode areas are scaled back by
     * 1000/4000 = 0.25 so they match the scaled frame. attempts only bounds the decoder wait to
     * interval*attempts; a timeout ends the whole stream with an error, and the ticks never stop
     * by themselves.
     */
    override fun getScanFrameWithBarcodes(width: Int,
                                          phase: Phase,
                                          quality: Int,
                                          features: Map<BarcodeType, Area?>,
                                          interval: Long,
                                          attempts: Int,
                                          area: Area?): Observable<ReaderResult> = Observable.interval(interval, timeUnit).flatMap { attempt ->

        camera.takePicture().toObservable()
                .flatMap { picture ->
                    decoder.run(features.mapValues { it.value?.let { area -> scaleArea.calculate(area, picture.width / width.toFloat(), phase) } }, picture)
                            .timeout(interval * attempts, timeUnit)
                            .toObservable()
                            .zipWith(Observable.just(picture), BiFunction<List<DecoderResult>, PictureImage, Pair<List<DecoderResult>, PictureImage>> { t1, t2 -> Pair(t1, t2) })
                }
                .flatMap { pair -> scaleScanFrame.run(pair.second, scanFrameSize.calculate(width, phase), quality).toObservable().zipWith(Observable.just(pair.first), BiFunction<PictureImage, List<DecoderResult>, Pair<PictureImage, List<DecoderResult>>> { t1, t2 ->
                    Pair(t1, t2.map { DecoderResult(it.barcodeType,it.barcodeImage,scaleArea.calculate(it.barcodeArea, width / pair.second.width.toFloat(), phase),it.decode) })
                }) }
                .flatMap { pair -> (if (area != null) extractRoi.run(pair.first, scaleArea.calculate(area, width / videoOutputSize.width.toFloat(), phase)).toObservable() else Observable.just(pair.first)).zipWith(Observable.just(pair.second), BiFunction<PictureImage, List<DecoderResult>, Pair<PictureImage, List<DecoderResult>>> { t1, t2 ->
                    Pair(t1, t2)
                })
                }
                .map { ReaderResult(it.first.data,it.second,attempt.toInt()) }

    }

    /**
     * Returns one frame encoded with Base64.DEFAULT, so the string contains line breaks. When
     * given, the ROI is scaled from the video output width to the requested width before cropping.
     */
    override fun getScanFrame(width: Int, phase: Phase, quality: Int, area: Area?): Single<String> {

        return when {
            width <= camera.previewSize.width -> { //PictureMode PreviewImage
                // Unless adHoc, a change of phase registers the preview callback again. Calls with
                // the same phase keep the current registration.
                if (!adHoc && previewPhase != phase) {
                    previewImageListener.onPreview { previewImage = it }
                }

                // Stored after the check, so the next call compares against this phase.
                previewPhase = phase

                // Reads the field at subscription, so it sees the newest preview; if none has
                // arrived yet, the lateinit read throws and the Single ends with that error.
                Single.create(SingleOnSubscribe<PreviewImage> { it.onSuccess(previewImage) })
                        .flatMap { previewImage -> scaleScanFrame.run(previewImage, scanFrameSize.calculate(width, phase), quality) }
                        .flatMap { previewImage -> if (area != null) extractRoi.run(previewImage, scaleArea.calculate(area, width / videoOutputSize.width.toFloat(), phase)) else Single.just(previewImage) }
                        .map { Base64.encodeToString(it.data, Base64.DEFAULT) }

            }

            else -> { //PictureMode Picture
                // Widths above the preview width need full picture resolution, so a picture is
                // taken instead.
                camera.takePicture()
                        .flatMap { picture -> scaleScanFrame.run(picture, scanFrameSize.calculate(width, phase), quality) }
                        .flatMap { picture -> if (area != null) extractRoi.run(picture, scaleArea.calculate(area, width / videoOutputSize.width.toFloat(), phase)) else Single.just(picture) }
                        .map { Base64.encodeToString(it.data, Base64.DEFAULT) }
            }

        }
    }

}
