/*
 * Runs timeouts on the main looper, one per int channel, and calls onTimeout on the main thread
 * when one expires. The SparseArray holds the one pending Runnable of each channel, so a channel
 * can be stopped on its own or all of them together.
 */
package com.callebex.sdk.action;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Named timers on the main looper, one per integer channel. Starting a channel again restarts
 * its timer.
 */
abstract class TimeoutHandler {

    private final String tag;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> timeouts = new SparseArray<>();

    TimeoutHandler(String tag) {
        this.tag = tag;
    }

    final void startTimeout(final int channel, int ms) {
        // Restarting cancels the old timer of the channel first.
        stopTimeout(channel);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The entry is removed before onTimeout, so the subclass may restart the same
                // channel from there.
                timeouts.remove(channel);
                onTimeout(channel);
            }
        };
        timeouts.put(channel, timeout);
        OtaLogger.log(Log.VERBOSE, tag, "start timeout #" + channel + " of " + ms + " ms");
        handler.postDelayed(timeout, ms);
    }

    final void stopTimeout(int channel) {
        Runnable timeout = timeouts.get(channel);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeouts.remove(channel);
        }
    }

    final void stopAllTimeouts() {
        for (int i = 0; i < timeouts.size(); i++) {
            handler.removeCallbacks(timeouts.valueAt(i));
        }
        timeouts.clear();
    }

    public abstract void onTimeout(int channel);
}
