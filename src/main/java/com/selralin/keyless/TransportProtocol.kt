/*
 * Moves raw byte frames over BLE once opened; outcomes go to the delegate.
 */
package com.selralin.keyless

internal interface TransportProtocol {
    var delegate: TransportProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(data: ByteArray)
}
