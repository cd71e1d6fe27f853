/*
 * Writes to the Android log at a priority; a null message logs as "null".
 */
package com.callebex.sdk.core.tool;

import android.util.Log;

public final class OtaLogger {
    private OtaLogger() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }
}
