package com.selralin.keyless

/**
 * Base of every error the client reports or throws. It is an Exception, so that Java callers that
 * catch Exception also see AlreadyConnected and NotConnected.
 */
abstract class Error(message: String? = null): Exception(message)
