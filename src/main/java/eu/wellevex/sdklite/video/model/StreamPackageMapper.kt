/*
 * Serializes a StreamPackage into bytes laid out as one type byte, a three-byte payload length
 * from toThreeBytes, then the payload itself.
 */
package eu.wellevex.sdklite.video.model

import eu.wellevex.sdklite.video.domain.model.StreamPackage
import eu.wellevex.sdklite.video.domain.model.StreamPackageType
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.simulatemodules.extension.toThreeBytes

internal class StreamPackageMapper : Mapper<StreamPackage, ByteArray>() {
    override fun map(model: StreamPackage): ByteArray {
        // Four header bytes precede the payload, e.g. 10 data bytes give a 14-byte array; this
        // size relies on toThreeBytes yielding exactly three bytes.
        val byteArray = ByteArray(model.data.size + 4)

        // AUDIO encodes as 0 while VIDEO and IMAGE both encode as 1.
        val typeByte: Byte = when (model.type) {
            StreamPackageType.AUDIO -> 0
            StreamPackageType.VIDEO -> 1
            StreamPackageType.IMAGE -> 1
        }

        var index = 0
        byteArray[index] = typeByte

        index++
        for (byte in model.data.size.toThreeBytes()) {
            byteArray[index] = byte
            index++
        }

        for (byte in model.data) {
            byteArray[index] = byte
            index++
        }

        return byteArray
    }

    override fun inverseMap(model: ByteArray): StreamPackage {
        TODO("not implemented")
    }
}
