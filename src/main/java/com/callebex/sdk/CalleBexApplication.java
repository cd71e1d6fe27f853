package com.callebex.sdk;

import android.app.Application;
import android.content.Intent;

import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;

/**
 * Starts the SDK's service with the app, and tells the listener given to setOnListenService once it runs.
 */
public class CalleBexApplication extends Application {
    private ServiceStateCallback serviceStateCallback;
    private CalleBexService service;

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, CalleBexService.class));
    }

    public void setOnListenService(ServiceStateCallback callback) {
        serviceStateCallback = callback;
        if (service != null && callback != null) {
            callback.onServiceReady(service);
        }
    }

    /**
     * Called by the service once it is created.
     */
    public void onServiceReady(CalleBexService service) {
        this.service = service;
        if (serviceStateCallback != null) {
            serviceStateCallback.onServiceReady(service);
        }
    }
}
