package com.selralin.keyless

import android.util.Log

/**
 * Writes messages to the Android log under the tag "Keyless".
 */
class AndroidLogger: Logger {
    companion object {
        private const val TAG = "Keyless"
    }

    override fun d(message: String) {
        Log.d(TAG, message)
    }

    override fun i(message: String) {
        Log.i(TAG, message)
    }
}
