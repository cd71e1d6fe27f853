/*
 * Receives the whole list of converted keys at once, as well as server errors.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

public interface GetKeysCallback extends ApiErrorCallback {
    void onGetKeys(List<OtaKey> otaKeys);
}
