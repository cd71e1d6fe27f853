/*
 * A checked exception whose message is the BleError, a colon, then the given text.
 */
package com.callebex.sdk.action.exception;

import com.callebex.sdk.service.ble.enumerator.BleError;

public class BleException extends Exception {

    public BleException(BleError bleError, String message) {
        super(bleError + ": " + message);
    }
}
