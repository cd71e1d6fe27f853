/*
 * Connects to a device over BLE, sends it encoded operation requests and reports the outcome, with
 * the transport left to a CommandProtocol that reports back through the callbacks here. connect
 * builds a socket configuration from the service UUID in the token and opens the protocol, but the
 * client counts as connected only once onProtocolOpen runs. execute records a result strategy and
 * a pending outgoing message before sending. The reply and error callbacks act only while that
 * message is pending, and they clear it first. The outcome then reaches the strategy, and
 * connection changes reach delegate.
 */
package com.selralin.keyless

import android.content.Context
import com.google.protobuf.InvalidProtocolBufferException

class KeylessClient internal constructor(
    private val log: Logger,
    private val keylessTokenTransformer: TokenTransformer,
    private val deviceCommandTransformer: DeviceCommandTransformer,
    private val deviceToAppMessageTransformer: DeviceToAppMessageTransformer,
    private val commandProtocol: CommandProtocol
): CommandProtocolDelegate {
    companion object {
        /**
         * These two characteristic UUIDs go into every socket configuration unchanged; only the
         * service UUID varies, taken from each token.
         */
        private const val NOTIFY_CHAR_UUID = "430F2EA3-C765-4051-9134-A341254CFD00"
        private const val WRITE_CHAR_UUID = "906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C"
    }

    var delegate: KeylessClientDelegate? = null

    var isConnected: Boolean = false
        private set

    /**
     * Belongs to the most recent execute call; each call replaces it, and it is kept after a
     * reply.
     */
    private var clientMessageStrategy: MessageStrategy? = null
    /**
     * This is non-null only between a send and the first reply or error for it. disconnect and an
     * unexpected close null it so that late callbacks are dropped.
     */
    private var outgoingMessage: ClientMessage? = null


    @JvmOverloads
    constructor(context: Context, log: Logger = NoopLogger()): this(
        log = log,
        keylessTokenTransformer = DefaultKeylessTokenTransformer(),
        deviceCommandTransformer = ProtobufDeviceCommandTransformer(log),
        deviceToAppMessageTransformer = ProtobufDeviceToAppMessageTransformer(),
        commandProtocol = DefaultCommandProtocol(context, log)
    )

    init {
        // This registers before any open call, so every protocol callback reaches this client.
        commandProtocol.delegate = this
    }

    @Throws(DefaultKeylessClientError.AlreadyConnected::class, InvalidProtocolBufferException::class)
    fun connect(keylessToken: String) {
        // isConnected becomes true only in onProtocolOpen, so this rejects a call only after the
        // open callback has run.
        if (isConnected)
            throw DefaultKeylessClientError.AlreadyConnected

        val info = keylessTokenTransformer.transform(keylessToken)
        val configuration = BLeSocketConfiguration(
            serviceUuidString = info.bleServiceUUID,
            notified_charUuidString = NOTIFY_CHAR_UUID,
            writable_charUuidString = WRITE_CHAR_UUID
        )
        // Nothing is marked connected here; isConnected changes only when the protocol calls
        // onProtocolOpen.
        commandProtocol.open(configuration)
    }

    @Throws(DefaultKeylessClientError.NotConnected::class, InvalidProtocolBufferException::class)
    fun execute(operations: Set<Operation>, keylessToken: String) {
        if (!isConnected)
            throw DefaultKeylessClientError.NotConnected

        val info = keylessTokenTransformer.transform(keylessToken)

        // The strategy is set before send so that a reply reaching handleDeviceToAppMessage
        // reports to this request's strategy.
        clientMessageStrategy = OperationMessageStrategy(this, operations)

        val message = ClientMessage(
            data = deviceCommandTransformer.transform(operations),
            tokenInfo = info
        )
        // This is stored before send, because a reply that arrives while outgoingMessage is still
        // null is ignored.
        outgoingMessage = message
        commandProtocol.send(message)
    }

    @Deprecated(
        "This method will be removed in the next version",
        replaceWith = ReplaceWith("KeylessClient.execute(commands, keylessToken)")
    )
    @Throws(DefaultKeylessClientError.NotConnected::class, InvalidProtocolBufferException::class)
    fun execute(command: Command, keylessToken: String) {
        if (!isConnected)
            throw DefaultKeylessClientError.NotConnected

        val info = keylessTokenTransformer.transform(keylessToken)

        clientMessageStrategy = CommandMessageStrategy(this, command)

        val message = ClientMessage(
            data = deviceCommandTransformer.transform(command),
            tokenInfo = info
        )
        outgoingMessage = message
        commandProtocol.send(message)
    }

    fun disconnect() {
        // The pending message is cleared before close, so replies or errors delivered during or
        // after closing are dropped.
        outgoingMessage = null
        isConnected = false
        commandProtocol.close()
    }

    override fun onProtocolOpen(protocol: CommandProtocol) {
        isConnected = true
        delegate?.onClientConnect(this)
    }

    /**
     * Only the first reply per request is handled: if two replies arrive for one send, the second
     * finds outgoingMessage null and returns.
     */
    override fun onProtocol(protocol: CommandProtocol, dataReceived: ByteArray) {
        if (outgoingMessage == null) {
            return
        }
        outgoingMessage = null

        handleDeviceToAppMessage(dataReceived)
    }

    override fun onProtocol(protocol: CommandProtocol, error: Error) {
        if (outgoingMessage == null) {
            return
        }
        outgoingMessage = null

        // If no execute call ever ran, clientMessageStrategy is null and the error goes nowhere.
        clientMessageStrategy?.onFailure(error)
    }

    /**
     * This notifies the delegate even when no request is pending, but the strategy of a pending
     * request is not told of the failure.
     */
    override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) {
        isConnected = false
        outgoingMessage = null
        delegate?.onClientDisconnectedUnexpectedly(this, error)
    }

    /**
     * The reply outcome is chosen in three ways: bytes that fail to decode report
     * CommandFailedError, a decoded success flag calls onSuccess, and otherwise the device's own
     * error goes to onFailure.
     */
    private fun handleDeviceToAppMessage(dataReceived: ByteArray) {
        val deviceToAppMessage: DeviceToAppMessage
        try {
            deviceToAppMessage = deviceToAppMessageTransformer.transform(dataReceived)
        } catch (err: Exception) {
            // an unparsable reply is reported as a failed command
            clientMessageStrategy?.onFailure(DefaultKeylessClientError.CommandFailedError)
            return
        }

        if (deviceToAppMessage.success) {
            clientMessageStrategy?.onSuccess()
        } else {
            clientMessageStrategy?.onFailure(deviceToAppMessage.error)
        }
    }

    /**
     * These are singleton errors, thrown by connect and execute or passed to a strategy's
     * onFailure.
     */
    sealed class DefaultKeylessClientError: Error() {
        object AlreadyConnected: DefaultKeylessClientError()
        object NotConnected: DefaultKeylessClientError()
        object CommandFailedError: DefaultKeylessClientError()
    }
}
