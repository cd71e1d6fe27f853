/*
 * Gets the outcome of one sent message: success, or failure with an error.
 */
package com.selralin.keyless

internal interface MessageStrategy {
    fun onSuccess()
    fun onFailure(error: Error)
}
