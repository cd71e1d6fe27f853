/*
 * Answers one scan-frame request by capturing a frame and sending a Message.Ack control message
 * over the web socket. When the request carries scan settings, management runs a barcode scan with
 * the requested features, interval and attempts, converts the result with transformReaderResult
 * and stops after the first result. When it does not, management asks for a plain frame instead.
 * Both paths subscribe on the io scheduler. Every reply pairs idControl with a Request built from
 * idRequest and the time the work started.
 */
package eu.wellevex.sdklite.video.simulatemodules.scanframe

import android.widget.ImageView

import eu.wellevex.sdklite.video.contract.api.stomp.VideoDestination
import eu.wellevex.sdklite.video.contract.control.Phase
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Control
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Data
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Error
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Request
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.Response
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.ResultScanFrame
import eu.wellevex.sdklite.video.domain.frame.IScanFrameManager
import eu.wellevex.sdklite.video.domain.frame.IScanFrameRequestManager
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.network.WebSocketClient
import eu.wellevex.sdklite.video.service.mapper.PhaseMapper
import eu.wellevex.sdklite.video.simulatemodules.extension.transformReaderResult
import eu.wellevex.sdklite.video.simulatemodules.scanframe.mapper.BarcodeFeatureMapper

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Each call to management starts its own subscription, and each call's replies carry that call's
 * ids.
 */
internal class ScanFrameManagerImp(
    private val scanFrameManager: IScanFrameRequestManager,
    private val webSocketClient: WebSocketClient,
    private val barcodeFeatureMapper: BarcodeFeatureMapper,
    private val phaseMapper: PhaseMapper
) : IScanFrameManager {

    /**
     * Collects only plain-frame subscriptions, and nothing in this class clears or disposes it.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()

    override fun management(
        imageView: ImageView,
        phase: Phase,
        scanFrameRequested: ScanFrameRequested,
        idRequest: Int,
        idControl: Int
    ) {
        // Quality goes to the frame source and is also echoed in every successful result.
        val quality = scanFrameRequested.quality
        val width = scanFrameRequested.width
        // Area stays null when the request has no roi, and that null is passed on to the frame
        // source.
        var area: Area? = null

        scanFrameRequested.roi?.let {
            area = Area(it.x, it.y, it.width, it.height)
        }

        // A non-null scan selects the barcode path. The let block yields Unit, so run executes
        // only when scan is null.
        scanFrameRequested.scan?.let { scan ->
            val timeRequest = System.currentTimeMillis()
            // Kept apart from the composite, one per request, so the success callback stops this
            // barcode scan after its first result.
            lateinit var disposableBarcode: Disposable

            // The phase is mapped to the frame source's form first. The interval is passed as Long
            // here, while transformReaderResult gets the original Int.
            disposableBarcode = scanFrameManager.getScanFrameWithBarcodes(
                width,
                phaseMapper.map(phase),
                quality,
                barcodeFeatureMapper.map(scan.features),
                scan.interval.toLong(),
                scan.attempts,
                area
            )
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Keys decoded barcodes by position onto the requested feature names and
                    // embeds the Base64 preview image.
                    val resultScanFrame: ResultScanFrame = transformReaderResult(scan.features, it, quality, scan.interval)

                    // In the success ack, time is the send moment and Request holds timeRequest,
                    // the moment this scan began. The gap between them is the scan duration.
                    webSocketClient.send(
                        VideoDestination.CONTROL,
                        Control(
                            id = idControl,
                            time = System.currentTimeMillis(),
                            data = Data(
                                request = Request(idRequest, timeRequest),
                                response = Response(
                                    succeeded = true,
                                    result = resultScanFrame,
                                    error = null
                                )
                            ),
                            name = "Message.Ack"
                        )
                    )

                    // a single barcode result is enough, stop scanning
                    if (!disposableBarcode.isDisposed) {
                        disposableBarcode.dispose()
                    }
                }, {
                    // Any error ends the subscription and is always reported as
                    // Barcode.NotDetected with code 0, whatever its cause, carrying the
                    // throwable's localized message.
                    webSocketClient.send(
                        VideoDestination.CONTROL,
                        Control(
                            id = idControl,
                            time = System.currentTimeMillis(),
                            data = Data(
                                request = Request(idRequest, timeRequest),
                                response = Response(
                                    succeeded = false,
                                    result = null,
                                    error = Error(0, "Barcode.NotDetected", it.localizedMessage, null)
                                )
                            ),
                            name = "Message.Ack"
                        )
                    )
                })
        } ?: run {
            // Plain-frame path: timeRequest is taken before subscribing, so it marks the start of
            // the frame request.
            val timeRequest = System.currentTimeMillis()

            // Nothing here disposes after the first frame, so every emission of this stream sends
            // its own success ack. The emitted value is used directly as the image.
            disposable.add(
                scanFrameManager.getScanFrame(width, phaseMapper.map(phase), quality, area)
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // A plain frame always reports flash and grayscale as false and scans as null.
                        webSocketClient.send(
                            VideoDestination.CONTROL,
                            Control(
                                id = idControl,
                                time = System.currentTimeMillis(),
                                data = Data(
                                    request = Request(idRequest, timeRequest),
                                    response = Response(
                                        succeeded = true,
                                        result = ResultScanFrame(
                                            image = it,
                                            quality = quality,
                                            flash = false,
                                            grayscale = false,
                                            scans = null
                                        ),
                                        error = null
                                    )
                                ),
                                name = "Message.Ack"
                            )
                        )
                    }, {
                        // Every failure on this path is reported as Operation.ErrorReportDetail
                        // with code 0 and the throwable's localized message.
                        webSocketClient.send(
                            VideoDestination.CONTROL,
                            Control(
                                id = idControl,
                                time = System.currentTimeMillis(),
                                data = Data(
                                    request = Request(idRequest, timeRequest),
                                    response = Response(
                                        succeeded = false,
                                        result = null,
                                        error = Error(0, "Operation.ErrorReportDetail", it.localizedMessage, null)
                                    )
                                ),
                                name = "Message.Ack"
                            )
                        )
                    })
            )
        }
    }
}
