/*
 * Log sink with levels d and i; AndroidLogger and NoopLogger implement it.
 */
package com.selralin.keyless

interface Logger {
    fun d(message: String)
    fun i(message: String)
}
