package com.callebex.sdk.service;

import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.response.SdkKey;
import com.callebex.sdk.api.dto.response.SdkVirtualKey;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyLookup;
import com.callebex.sdk.database.helper.RecordDeleter;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Base of the handlers of a key answer: on the database thread it stores the key with its vehicle
 * and replaces its virtual keys by those of the answer, then reports the key on the main thread.
 */
abstract class KeyResponse implements ResultCallback {

    final CalleBexService2 service;
    private final ApiErrorCallback callback;

    KeyResponse(CalleBexService2 service, ApiErrorCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void failure(HttpStatus statusCode, ApiCode errorCode) {
        service.dispatchApiFailure(callback, statusCode, errorCode);
    }

    @Override
    public void success(final Object data) {
        service.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Key key = store(service, (SdkKey) data);
                onStored(key);
                final OtaKey otaKey = VehicleDataConverter.toOtaKey(key);
                if (callback != null) {
                    service.mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            onKey(otaKey);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the database thread once the key is stored.
     */
    void onStored(Key key) {
    }

    abstract void onKey(OtaKey key);

    static Key store(CalleBexService2 service, SdkKey remote) {
        Key key = KeyLookup.find(remote.getOtaId(), null);
        if (key == null) {
            key = new Key();
        }
        Vehicle vehicle = key.getVehicle();
        if (remote.getVehicle() != null) {
            if (vehicle == null) {
                vehicle = new Vehicle();
            }
            vehicle.setVin(remote.getVehicle().getVin());
            vehicle.save();
        }
        key.setOtaId(remote.getOtaId());
        key.setKeyId(remote.getKeyId());
        key.setEnabled(remote.isEnabled());
        key.setVehicle(vehicle);
        key.save();
        RecordDeleter.deleteTokens(key.getId());
        if (remote.getVirtualKeys() != null) {
            for (SdkVirtualKey remoteVirtualKey : remote.getVirtualKeys()) {
                VirtualKey virtualKey = new VirtualKey();
                virtualKey.setKey(key);
                virtualKey.setAddress(remoteVirtualKey.getAddress());
                virtualKey.setToken(remoteVirtualKey.getToken());
                virtualKey.save();
            }
        }
        // The key in use is replaced by the stored row, so it shows what the server answered.
        if (service.mUsedKey != null && remote.getOtaId().equals(service.mUsedKey.getOtaId())) {
            service.mUsedKey = key;
        }
        return key;
    }
}
