package com.selralin.keyless

/**
 * Reports the outcome of one set of operations to the client delegate, if one is set.
 */
internal data class OperationMessageStrategy(val client: KeylessClient, val operations: Set<Operation>): MessageStrategy {
    override fun onSuccess() {
        client.delegate?.onClientOperationsSucceed()
    }

    override fun onFailure(error: Error) {
        client.delegate?.onClientOperationsFailed(operations, error)
    }
}
