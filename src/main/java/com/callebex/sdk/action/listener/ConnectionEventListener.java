package com.callebex.sdk.action.listener;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * What follows the link-up: the versions of the box, or the error that prevented reading them.
 */
public interface ConnectionEventListener {

    void onVersionsRead(Float csmVersion, Float bleVersion);

    void onError(BleError bleError);
}
