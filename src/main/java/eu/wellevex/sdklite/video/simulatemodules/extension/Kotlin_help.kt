/*
 * Logs reader results and converts a reader result into the scan-frame payload that goes back over
 * the socket. transformReaderResult Base64-encodes the preview image, pairs each decoded barcode
 * with a requested feature key by position, and wraps these with the interval and attempt count.
 */
package eu.wellevex.sdklite.video.simulatemodules.extension

import android.util.Base64
import android.util.Log

import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.ResultScanFrame
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose.Feature
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose.FeatureData
import eu.wellevex.sdklite.video.contract.dto.stomp.request.control.scanframe.compose.Scans
import eu.wellevex.sdklite.video.domain.frame.model.ReaderResult

fun printResult(readerResult: ReaderResult) {
    Log.d("jjj", "PreviewImage: ${readerResult.image.size}")
    readerResult.decoderResult.forEach {
        Log.d("jjj", "barcodeArea: ${it.barcodeArea}")
        Log.d("jjj", "barcodeImage: ${it.barcodeImage?.size}")
        Log.d("jjj", "barcodeType: ${it.barcodeType}")
        Log.d("jjj", it.decode)
    }
}

fun printResultScanFrame(resultScanFrame: ResultScanFrame) {
    Log.d("jjj", "PreviewImage: ${resultScanFrame.image.length}")
    resultScanFrame.scans?.features?.forEach {

    }
}

fun transformReaderResult(
    scan: Map<String, ScanFrameRequested.Feature>,
    readerResult: ReaderResult,
    quality: Int,
    interval: Int
): ResultScanFrame {
    val list = scan.keys.toList()
    // Base64.DEFAULT inserts line breaks into long output, so the encoded image string spans
    // several lines.
    val image = Base64.encodeToString(readerResult.image, Base64.DEFAULT)

    val attempts = readerResult.attemptsToDecoder
    val features = mutableMapOf<String, Feature>()

    // The i-th decoded result takes the i-th key in the map's iteration order. There must be no
    // more results than keys, and keys beyond the result count are left out of features.
    readerResult.decoderResult.forEachIndexed { index, result ->
        features[list[index]] = Feature(
            result.barcodeType.type,
            result.barcodeArea,
            FeatureData(result.decode)
        )
    }

    val scans = Scans(interval, attempts, features)

    // Flash and grayscale are passed as null here, while the plain-frame path sends false for
    // both.
    return ResultScanFrame(image, quality, null, null, scans)
}
