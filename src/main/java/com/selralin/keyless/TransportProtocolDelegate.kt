/*
 * Callbacks a TransportProtocol makes as it opens, sends, receives or closes unexpectedly; a
 * send's success or failure and each received frame each get their own call.
 */
package com.selralin.keyless

internal interface TransportProtocolDelegate {
    fun onProtocolOpen(protocol: TransportProtocol)

    /**
     * One send() has gone out; called once per send.
     */
    fun onProtocolSend(protocol: TransportProtocol)
    fun onProtocolFailToSend(protocol: TransportProtocol, error: Error)
    fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray)
    fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error)
    fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error)
}
