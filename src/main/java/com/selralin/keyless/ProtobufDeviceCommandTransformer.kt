/*
 * Encodes requested operations, or a legacy command, into a serialized DeviceCommandMessage
 * protobuf. The command field holds the bitwise OR of the wire command numbers. Each operation
 * maps to exactly one wire command, while a legacy command expands to a fixed set of them. Because
 * values are ORed, order and repeats do not change the result, and an empty set yields a command
 * of 0.
 */
package com.selralin.keyless

import com.selralin.keyless.CarshareMessaging.DeviceCommandMessage

internal class ProtobufDeviceCommandTransformer(private val log: Logger): DeviceCommandTransformer {
    /**
     * For example, a set holding both IGNITION_ENABLE and MOBILIZE maps both to MOBILIZE, so the
     * bytes match either one alone apart from the log line.
     */
    override fun transform(operations: Set<Operation>): ByteArray {
        return DeviceCommandMessage.newBuilder()
            .setCommand(operations.fold(0) { acc, operation -> acc or map(operation).number })
            .build()
            .toByteArray()
    }

    /**
     * The when is exhaustive, so adding an Operation constant will not compile until a branch is
     * added here.
     */
    private fun map(operation: Operation): DeviceCommandMessage.Command {
        return when (operation)
        {
            Operation.CHECK_IN -> DeviceCommandMessage.Command.CHECKIN
            Operation.CHECK_OUT -> DeviceCommandMessage.Command.CHECKOUT
            Operation.IGNITION_ENABLE -> DeviceCommandMessage.Command.MOBILIZE

            // This logs once for each MOBILIZE in the set, then sends the same wire command as
            // IGNITION_ENABLE.
            Operation.MOBILIZE -> {
                log.i("Mobilize is a deprecated operation. Use IgnitionEnable instead.")
                DeviceCommandMessage.Command.MOBILIZE
            }
            Operation.IGNITION_INHIBIT -> DeviceCommandMessage.Command.IMMOBILIZE
            Operation.IMMOBILIZE -> {
                log.i("Immobilize is a deprecated operation. Use IgnitionInhibit instead.")
                DeviceCommandMessage.Command.IMMOBILIZE
            }
            Operation.LOCATE -> DeviceCommandMessage.Command.LOCATE
            Operation.LOCK -> DeviceCommandMessage.Command.LOCK
            Operation.UNLOCK_ALL -> DeviceCommandMessage.Command.UNLOCK_ALL
            Operation.UNLOCK_DRIVER -> DeviceCommandMessage.Command.UNLOCK_DRIVER
            Operation.OPEN_TRUNK -> DeviceCommandMessage.Command.OPEN_TRUNK
            Operation.CLOSE_TRUNK -> DeviceCommandMessage.Command.CLOSE_TRUNK
        };
    }

    override fun transform(command: Command): ByteArray {
        return DeviceCommandMessage.newBuilder()
            .setCommand(subcommands(command).fold(0) { acc, subcommand -> acc or subcommand.number })
            .build()
            .toByteArray()
    }
    /**
     * For example, CHECK_OUT expands to CHECKOUT, IMMOBILIZE and LOCK, giving the same bits as the
     * operations CHECK_OUT, IGNITION_INHIBIT and LOCK.
     */
    private fun subcommands(command: Command): Set<DeviceCommandMessage.Command> {
        return when (command) {
            Command.CHECK_IN -> setOf(DeviceCommandMessage.Command.CHECKIN, DeviceCommandMessage.Command.MOBILIZE, DeviceCommandMessage.Command.LOCATE)
            Command.CHECK_OUT -> setOf(DeviceCommandMessage.Command.CHECKOUT, DeviceCommandMessage.Command.IMMOBILIZE, DeviceCommandMessage.Command.LOCK)
            Command.LOCK -> setOf(DeviceCommandMessage.Command.LOCK, DeviceCommandMessage.Command.IMMOBILIZE)
            Command.UNLOCK_ALL -> setOf(DeviceCommandMessage.Command.UNLOCK_ALL, DeviceCommandMessage.Command.MOBILIZE)
            Command.LOCATE -> setOf(DeviceCommandMessage.Command.LOCATE)
        }
    }
}
