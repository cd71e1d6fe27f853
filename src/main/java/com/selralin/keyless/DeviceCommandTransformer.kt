/*
 * Serializes a set of operations, or one legacy command, into command bytes.
 */
package com.selralin.keyless

internal interface DeviceCommandTransformer {
    fun transform(operations: Set<Operation>): ByteArray
    fun transform(command: Command): ByteArray
}
