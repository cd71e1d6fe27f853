/*
 * Turns an NFC event intent into SDK objects. readEvent builds an EventValue from the operation
 * and status names and the action id. readSynthesis decodes the synthesis extra into a new
 * VehicleSynthesis, ties it to the key in use and marks it NEW for syncing.
 */
package com.callebex.sdk.nfc;

import android.content.Context;
import android.content.Intent;

import com.callebex.sdk.core.converter.EventConverter;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.store.ActiveKeyStore;
import com.callebex.sdk.service.object.SyncState;

/**
 * Reads a vehicle event broadcast as "com.callebex.sdk.NFC_EVENT": extras "operation" and "status" (the
 * EventByte names), "actionId", and "synthesis" (the synthesis in hex).
 */
public class NfcReader {
    public NfcReader(Context context) {
    }

    public EventValue readEvent(Intent intent) {
        String operation = intent.getStringExtra("operation");
        String status = intent.getStringExtra("status");
        // A missing operation or status gives null.
        if (operation == null || status == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a name that matches no constant; a missing
        // actionId reads as 0.
        return new EventValue(new EventByte(EventByte.OperationExtended.valueOf(operation),
                EventByte.StatusExtended.valueOf(status)), intent.getIntExtra("actionId", 0));
    }

    public VehicleSynthesis readSynthesis(Intent intent) {
        String hex = intent.getStringExtra("synthesis");
        if (hex == null) {
            return null;
        }
        VehicleSynthesis synthesis = EventConverter.toVehicleSynthesis(new Synthesis(hex), null);
        // With no key in use, the key, vehicle and KeyId of the synthesis all stay null.
        Key key = ActiveKeyStore.findUsedKey();
        synthesis.initialize();
        synthesis.setKey(key);
        synthesis.setKeyId(key == null ? null : key.getKeyId());
        synthesis.setSyncState(SyncState.NEW);
        return synthesis;
    }
}
