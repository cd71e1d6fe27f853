/*
 * Packs an Int's low 24 bits big-endian, so 0x0A0B0C gives bytes 0A 0B 0C and higher bits are
 * dropped.
 */
package eu.wellevex.sdklite.video.simulatemodules.extension

fun Int.toThreeBytes(): ByteArray {
    return ByteArray(3).apply {
        // get the least significant 3 bytes
        this[0] = (this@toThreeBytes shr 16).toByte()
        this[1] = (this@toThreeBytes shr 8).toByte()
        this[2] = this@toThreeBytes.toByte()
    }
}
