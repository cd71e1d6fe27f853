package com.selralin.keyless

/**
 * Legacy commands; ProtobufDeviceCommandTransformer expands each into several device commands.
 */
enum class Command {
    CHECK_IN,
    CHECK_OUT,
    LOCK,
    UNLOCK_ALL,
    LOCATE
}
