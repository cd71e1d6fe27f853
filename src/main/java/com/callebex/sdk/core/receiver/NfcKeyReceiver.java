/*
 * On each broadcast this class checks the NFC setting and asks NfcReader for an event in the
 * intent. Only when it finds one does it read the synthesis from the same intent and pass both to
 * the SdkCallback.
 */
package com.callebex.sdk.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.nfc.NfcReader;
import com.callebex.sdk.security.OtaSecurityManager;

/**
 * Hands the vehicle events read over NFC to the service, while NFC is enabled.
 */
public class NfcKeyReceiver extends BroadcastReceiver {
    private final NfcReader reader;
    private final SdkCallback callback;

    public NfcKeyReceiver(NfcReader reader, SdkCallback callback) {
        this.reader = reader;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new OtaSecurityManager is made for each broadcast, so the NFC setting is checked every
        // time one arrives.
        if (!new OtaSecurityManager().isNfcEnabled()) {
            return;
        }
        EventValue event = reader.readEvent(intent);
        // Intents without an event are dropped, and the synthesis is read only once an event
        // exists.
        if (event != null) {
            callback.onNfcAction(event, reader.readSynthesis(intent));
        }
    }
}
