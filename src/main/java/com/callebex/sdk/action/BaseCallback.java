package com.callebex.sdk.action;

/**
 * The timer of a BLE callback: TimeoutHandler under the names the callbacks use.
 */
abstract class BaseCallback extends TimeoutHandler {

    BaseCallback(String tag) {
        super(tag);
    }

    final void schedule(int id, int ms) {
        startTimeout(id, ms);
    }

    /**
     * Cancels every pending timeout of this callback.
     */
    final void cancelTimeout() {
        stopAllTimeouts();
    }
}
