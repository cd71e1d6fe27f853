/*
 * These are the callbacks a host implements to follow a KeylessClient. onClientConnect runs after
 * the protocol opens, and onClientDisconnectedUnexpectedly runs when it closes unexpectedly. The
 * remaining methods report success or failure of command and operation requests.
 */
package com.selralin.keyless

interface KeylessClientDelegate {
    fun onClientConnect(client: KeylessClient)
    fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error)

    @Deprecated(
        message = "This method will be removed in the next version",
        replaceWith = ReplaceWith("KeylessClientDelegate.onCommandsSucceed()")
    )
    fun onCommandSucceed(command: Command)

    @Deprecated(
        message = "This method will be removed in the next version",
        replaceWith = ReplaceWith("KeylessClientDelegate.onExecuteOperationsFailed(operations, error)")
    )
    fun onCommandFailed(command: Command, error: Error)

    fun onClientOperationsSucceed()
    fun onClientOperationsFailed(operations: Set<Operation>, error: Error)
}
