package com.selralin.keyless

/**
 * Each value maps to one DeviceCommandMessage command in ProtobufDeviceCommandTransformer.
 */
enum class Operation {
    CHECK_IN,
    CHECK_OUT,
    IMMOBILIZE,
    MOBILIZE,

    // IGNITION_ENABLE represents a valid operation as MOBILIZE
    IGNITION_ENABLE,
    // IGNITION_INHIBIT represents a valid operation as IMMOBILIZE
    IGNITION_INHIBIT,

    LOCK,
    UNLOCK_ALL,
    UNLOCK_DRIVER,
    OPEN_TRUNK,
    CLOSE_TRUNK,
    LOCATE
}
