/*
 * Each call the app makes passes straight to CalleBexService2, with two exceptions.
 * isAuthenticated reads the session flag through the security manager. getUsedKey converts the
 * superclass's used key field to an OtaKey. On creation, once the superclass has set up, the
 * service hands itself to the application if that application is a CalleBexApplication.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.CalleBexApplication;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * The SDK's service as the app uses it: the calls it offers, and its hand-over to the CalleBexApplication once
 * it runs.
 */
public class CalleBexService extends CalleBexService2 {

    @Override
    public void onCreate() {
        // Runs first so the superclass has finished setting up before the application receives the
        // service.
        super.onCreate();
        // With any other Application class, no hand-over happens.
        if (getApplication() instanceof CalleBexApplication) {
            ((CalleBexApplication) getApplication()).onServiceReady(this);
        }
    }

    /**
     * Like every override below, this only delegates, so the behaviour lives in CalleBexService2.
     */
    @Override
    public boolean registerBleEvents(int id, BleListener listener) {
        return super.registerBleEvents(id, listener);
    }

    @Override
    public void setNfcEnabled(boolean enabled) {
        super.setNfcEnabled(enabled);
    }

    @Override
    public void configureEnvironment(Url url) {
        super.configureEnvironment(url);
    }

    @Override
    public String getAccessDeviceToken() {
        return super.getAccessDeviceToken();
    }

    @Override
    public void openSession(OtaSessionRequest otaSessionRequest, AuthenticateCallback authReceiver) {
        super.openSession(otaSessionRequest, authReceiver);
    }

    /**
     * Reads the flag from the SDK preferences, so it reflects setAuthenticated calls made through
     * any OtaSecurityManager instance.
     */
    public boolean isAuthenticated() {
        return getSecurityManager().isAuthenticated();
    }

    /**
     * The key in use, or null when none is.
     */
    public OtaKey getUsedKey() {
        // mUsedKey is the superclass field that EndKeyTask also compares with when it ends a key.
        return VehicleDataConverter.toOtaKey(mUsedKey);
    }

    @Override
    public void getKey(OtaKeyRequest otaKeyRequest, GetKeyCallback getKeyCallback) {
        super.getKey(otaKeyRequest, getKeyCallback);
    }

    @Override
    public void switchToKey(OtaKey key, SwitchToKeyCallback listener) {
        super.switchToKey(key, listener);
    }

    @Override
    public void enableKey(OtaKeyRequest otaKeyRequest, EnableKeyCallback enableKeyCallback) {
        super.enableKey(otaKeyRequest, enableKeyCallback);
    }

    @Override
    public int getRemainingTokenAmount(OtaKey otaKey) {
        return super.getRemainingTokenAmount(otaKey);
    }

    @Override
    public void connect(BleConnectionCallback callback) {
        super.connect(callback);
    }

    @Override
    public boolean isConnectedToVehicle() {
        return super.isConnectedToVehicle();
    }

    @Override
    public void disconnect(BleDisconnectionCallback callback) {
        super.disconnect(callback);
    }

    /**
     * Only the unlock call takes syncScreen; it is passed on unchanged.
     */
    @Override
    public void unlockDoors(boolean confirmable, boolean syncScreen, BleUnlockDoorsCallback callback) {
        super.unlockDoors(confirmable, syncScreen, callback);
    }

    @Override
    public void lockDoors(boolean confirmable, BleLockDoorsCallback callback) {
        super.lockDoors(confirmable, callback);
    }

    @Override
    public void disableEngine(boolean confirmable, BleDisableEngineCallback callback) {
        super.disableEngine(confirmable, callback);
    }

    @Override
    public void enableEngine(boolean confirmable, BleEnableEngineCallback callback) {
        super.enableEngine(confirmable, callback);
    }

    @Override
    public void endKey(OtaKeyRequest otaKeyRequest, EndKeyCallback endKeyCallback) {
        super.endKey(otaKeyRequest, endKeyCallback);
    }

    @Override
    public void getVehicleData(BleVehicleDataCallback callback) {
        super.getVehicleData(callback);
    }
}
