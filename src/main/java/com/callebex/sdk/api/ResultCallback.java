package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Receives the result of one key server call, on the main thread.
 */
public interface ResultCallback {

    void failure(HttpStatus statusCode, ApiCode errorCode);

    /**
     * @param data the decoded answer body (null when the call answers nothing)
     */
    void success(Object data);
}
