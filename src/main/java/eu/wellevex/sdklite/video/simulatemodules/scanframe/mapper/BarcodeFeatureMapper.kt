/*
 * Turns the features of a scan-frame request into barcode types, each mapped to an optional region
 * of interest. A LinkedHashMap keeps them in the order the request's entries are iterated.
 */
package eu.wellevex.sdklite.video.simulatemodules.scanframe.mapper

import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class BarcodeFeatureMapper: Mapper<Map<String, ScanFrameRequested.Feature>, Map<BarcodeType, Area?>>() {

    override fun map(model: Map<String, ScanFrameRequested.Feature>): Map<BarcodeType, Area?> {
        val list = LinkedHashMap<BarcodeType, Area?>()
        for (next in model.entries) {
            // Keys whose features name the same barcode type collapse into one entry. The later
            // feature's region overwrites the earlier one, while the entry keeps its first
            // position.
            val type: BarcodeType = BarcodeType.valueFor(next.value.type)
            val roi = next.value.roi
            list[type] = if (roi != null) Area(
                roi.x,
                roi.y,
                roi.width,
                roi.height
            ) else null
        }
        return list
    }

    override fun inverseMap(model: Map<BarcodeType, Area?>): Map<String, ScanFrameRequested.Feature> {
        TODO("not implemented");
    }

}
