package com.selralin.keyless

/**
 * The device's result for one command; error tells why it was refused when success is false.
 */
internal class DeviceToAppMessage(val success: Boolean, val error: Error)
