package com.selralin.keyless

/**
 * Drops every message; the client's default logger.
 */
class NoopLogger: Logger {
    override fun d(message: String) {}
    override fun i(message: String) {}
}
