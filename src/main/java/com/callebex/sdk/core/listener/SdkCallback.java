package com.callebex.sdk.core.listener;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.VehicleSynthesis;

/**
 * Hears the vehicle events read over NFC (NfcKeyReceiver).
 */
public interface SdkCallback {
    void onNfcAction(EventValue event, VehicleSynthesis synthesis);
}
