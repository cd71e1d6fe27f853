/*
 * Runs a signed command exchange over a transport protocol, one command at a time. send stores the
 * command and asks the device for permission to send, and the transport's callbacks then walk it
 * through CommandState. A received challenge is signed and the signed payload sent, a zero
 * acknowledgement moves on, and the next message is handed to the delegate as the result.
 * outgoingCommand is the only shared state: non-null means a command is in flight, and any
 * failure, result or close clears it.
 */
package com.selralin.keyless

import android.content.Context

internal class DefaultCommandProtocol(private val log: Logger,
                             private val challengeSigner: ChallengeSigner,
                             private val transportProtocol: TransportProtocol): CommandProtocol, TransportProtocolDelegate {

    /**
     * Wires the default signer and a transport built from the same context and logger.
     */
    constructor(context: Context, log: Logger): this(log, DefaultChallengeSigner(), DefaultTransportProtocol(context, log))

    sealed class DefaultCommandProtocolError: Error() {
        object MalformedDataError: DefaultCommandProtocolError()
        object AckError: DefaultCommandProtocolError()
        object CommandFailedError: DefaultCommandProtocolError()
    }

    /**
     * Each updateState call moves one step forward, and AWAITING_COMMAND_RESULT wraps back to
     * IDLE.
     */
    private enum class CommandState {
        IDLE {
            override fun updateState(): CommandState = REQUESTING_TO_SEND
        },
        REQUESTING_TO_SEND {
            override fun updateState(): CommandState = AWAITING_CHALLENGE
        },
        AWAITING_CHALLENGE {
            override fun updateState(): CommandState = ISSUING_COMMAND
        },
        ISSUING_COMMAND {
            override fun updateState(): CommandState = AWAITING_CHALLENGE_ACK
        },
        AWAITING_CHALLENGE_ACK {
            override fun updateState(): CommandState = AWAITING_COMMAND_RESULT
        },
        AWAITING_COMMAND_RESULT {
            override fun updateState(): CommandState = IDLE
        };

        abstract fun updateState(): CommandState
    }

    private data class OutgoingCommand(
            var deviceCommandMessage: ByteArray,
            var keylessTokenInfo: KeylessTokenInfo,
            var state: CommandState = CommandState.IDLE)

    override var delegate: CommandProtocolDelegate? = null

    private var outgoingCommand: OutgoingCommand? = null

    init {
        // Registers for transport callbacks at construction, so the transport's events drive every
        // state change below.
        transportProtocol.delegate = this
    }

    override fun open(configuration: BLeSocketConfiguration) {
        // Any half-finished command from a previous session is dropped without notifying the
        // delegate.
        outgoingCommand = null
        transportProtocol.open(configuration)
    }

    override fun close() {
        outgoingCommand = null
        transportProtocol.close()
    }

    override fun send(message: ClientMessage) {
        log.d("#send")

        // A command already in flight makes this call a silent no-op; the new message is neither
        // queued nor reported as failed.
        if (null != outgoingCommand)
            return

        // Starts at REQUESTING_TO_SEND, so the transport's send confirmation for the request below
        // advances it to AWAITING_CHALLENGE.
        outgoingCommand = OutgoingCommand(message.deviceCommandMessage,
                                          message.keylessTokenInfo,
                                          CommandState.REQUESTING_TO_SEND)
        transportProtocol.send(AppToDeviceMessageRequest().bytes)
    }

    override fun onProtocolOpen(protocol: TransportProtocol) {
        log.d("#onProtocolOpen")
        delegate?.onProtocolOpen(this)
    }

    override fun onProtocolSend(protocol: TransportProtocol) {
        // Each confirmed transport send moves the command one step, for example REQUESTING_TO_SEND
        // to AWAITING_CHALLENGE and ISSUING_COMMAND to AWAITING_CHALLENGE_ACK. Sends with no
        // command in flight are ignored.
        outgoingCommand?.let {
            log.d("#onProtocolSend")
            outgoingCommand?.let {
                it.state = it.state.updateState()
            }
        }
    }

    override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) {
        log.d("#onProtocolFailToSend $error")
        // The error is reported only when a command was in flight.
        if (null != outgoingCommand) {
            outgoingCommand = null
            delegate?.onProtocol(this, error)
        }
    }

    override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) {
        outgoingCommand?.let {
            // Data arriving in IDLE, REQUESTING_TO_SEND or ISSUING_COMMAND is only logged and
            // dropped, and the command keeps its state.
            when (it.state) {
                CommandState.IDLE -> log.d("#onProtocolReceive CommandState.IDLE")
                CommandState.REQUESTING_TO_SEND -> log.d("#onProtocolReceive CommandState.REQUESTING_TO_SEND")
                CommandState.AWAITING_CHALLENGE -> {
                    log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE")

                    val randomBytes = try {
                        IncomingChallenge(dataReceived).randomBytes
                    } catch (error: IllegalArgumentException) {
                        outgoingCommand = null
                        delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                        return
                    }

                    val signature = try {
                        // The signed bytes are the device command message followed by the
                        // challenge's random bytes, signed with the reservation private key. Any
                        // signing exception is reported as MalformedDataError.
                        challengeSigner.sign(it.deviceCommandMessage + randomBytes,
                                             it.keylessTokenInfo.reservationPrivateKey)
                    } catch (error: Exception) {
                        outgoingCommand = null
                        delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                        return
                    }

                    val deviceCommandPayload = DeviceCommandPayload.buildDeviceCommandPayload(it.keylessTokenInfo,
                                                                                              it.deviceCommandMessage,
                                                                                              signature).bytes
                    // The state moves to ISSUING_COMMAND before sending, so the transport's send
                    // confirmation then advances it to AWAITING_CHALLENGE_ACK.
                    outgoingCommand?.let {
                        it.state = it.state.updateState()
                    }
                    transportProtocol.send(AppToDeviceMessage((-128).toByte(), deviceCommandPayload).bytes)
                }
                CommandState.ISSUING_COMMAND -> {
                    log.d("#onProtocolReceive CommandState.ISSUING_COMMAND")
                }
                CommandState.AWAITING_CHALLENGE_ACK -> {
                    log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE_ACK")

                    val incomingChallengeAck = try {
                        IncomingChallengeAck(dataReceived)
                    } catch (error: IllegalArgumentException) {
                        outgoingCommand = null
                        delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                        return
                    }

                    // Any non-zero ack value ends the command with AckError, while zero leaves it
                    // waiting for the result message.
                    if (incomingChallengeAck.ackValue != 0) {
                        outgoingCommand = null
                        delegate?.onProtocol(this, DefaultCommandProtocolError.AckError)
                    } else {
                        outgoingCommand?.let {
                            it.state = it.state.updateState()
                        }
                    }
                }
                CommandState.AWAITING_COMMAND_RESULT -> {
                    log.d("#onProtocolReceive CommandState.AWAITING_COMMAND_RESULT")

                    // The command is cleared before the delegate is called, so the delegate can
                    // start the next command from inside the callback.
                    outgoingCommand = null
                    delegate?.onProtocol(this, dataReceived)
                }
            }
        }
    }

    override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) {
        log.d("#onProtocolFailToReceive $error")
        if (null != outgoingCommand) {
            outgoingCommand = null
            delegate?.onProtocol(this, error)
        }
    }

    override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) {
        // Unlike the other failure paths, this reports to the delegate even when no command is in
        // flight.
        outgoingCommand = null
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }
}
