/*
 * Callbacks from a CommandProtocol: it opened, received data, hit an error, or closed
 * unexpectedly.
 */
package com.selralin.keyless

interface CommandProtocolDelegate {
    fun onProtocolOpen(protocol: CommandProtocol)
    fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray)
    fun onProtocol(protocol: CommandProtocol, error: Error)
    fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error)
}
