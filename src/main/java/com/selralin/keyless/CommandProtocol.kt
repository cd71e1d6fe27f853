/*
 * Opens a BLE-backed channel, sends ClientMessages and reports through delegate.
 */
package com.selralin.keyless

interface CommandProtocol {
    var delegate: CommandProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(message: ClientMessage)
}
