package com.selralin.keyless

/**
 * The GATT service to offer: the app notifies on notified_charUuidString and the device writes to
 * writable_charUuidString.
 */
data class BLeSocketConfiguration(val serviceUuidString: String,
                                  val notified_charUuidString: String,
                                  val writable_charUuidString: String)
