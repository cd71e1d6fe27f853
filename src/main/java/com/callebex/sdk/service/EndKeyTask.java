/*
 * Sets the service's endingBooking flag, then sends the request to the API wrapped in an
 * SdkKeyRequest, using a KeyResponse that clears the flag on failure or once the key is stored. If
 * the stored key has the used key's OTA id, killBluetooth runs. onKey passes the key to the
 * callback's onEndKey.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Ends a key on the server. While it runs no BLE manager is handed out; the ended key is stored
 * without its virtual keys and stops being the key in use.
 */
final class EndKeyTask implements Runnable {

    private final CalleBexService2 service;
    private final OtaKeyRequest request;
    private final EndKeyCallback callback;

    EndKeyTask(CalleBexService2 service, OtaKeyRequest request, EndKeyCallback callback) {
        this.service = service;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Set before the request so the flag covers the whole round trip.
        service.endingBooking = true;
        service.mApi.endKey(new SdkKeyRequest(request), new KeyResponse(service, callback) {
            @Override
            public void failure(HttpStatus statusCode, ApiCode errorCode) {
                // Cleared on failure too, or the flag would stay set after a failed request.
                service.endingBooking = false;
                super.failure(statusCode, errorCode);
            }

            @Override
            void onStored(Key key) {
                service.endingBooking = false;
                // Bluetooth is torn down only when the ended key is the one in use; ending any
                // other key leaves the connection alone.
                if (service.mUsedKey != null && key.getOtaId().equals(service.mUsedKey.getOtaId())) {
                    service.killBluetooth();
                }
            }

            @Override
            void onKey(OtaKey key) {
                callback.onEndKey(key);
            }
        });
    }
}
