package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.CalleBexService;

/**
 * Given to CalleBexApplication.setOnListenService: told once the service runs.
 */
public interface ServiceStateCallback {
    void onServiceReady(CalleBexService service);
}
