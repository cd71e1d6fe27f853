/*
 * Passes one client command's message outcome to the client delegate, with that command attached
 * to success or failure.
 */
package com.selralin.keyless

internal data class CommandMessageStrategy(val client: KeylessClient, val command: Command): MessageStrategy {
    override fun onSuccess() {
        client.delegate?.onCommandSucceed(command)
    }

    override fun onFailure(error: Error) {
        client.delegate?.onCommandFailed(command, error)
    }
}
