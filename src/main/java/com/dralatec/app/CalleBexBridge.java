/*
 * Bridges a vehicle-key service to React Native JavaScript: key lookup and enabling, sessions, BLE
 * connect and disconnect, door locking, and engine control, each answered through JS callbacks.
 * The service object arrives asynchronously through the application's service-state listener, and
 * until then the shared calleBexService field is null. Once it arrives, this module registers
 * itself as the service's BLE listener. Vehicle data updates from lock, unlock and engine commands
 * are pushed to JS as "VehicleDataUpdated" events, and Bluetooth state changes as
 * "PairingStateChange" events. Most BLE and API handlers keep one-element boolean arrays as flags
 * so a React Native callback, which may be invoked only once, is not invoked again when the
 * service reports several events for one request.
 */
package com.dralatec.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * React Native module that exposes CalleBexService to JavaScript under the name returned by
 * getName. It also listens for BLE events once the service is ready.
 */
public class CalleBexBridge extends ReactContextBaseJavaModule implements BleListener {

    /**
     * Registration id passed to registerBleEvents together with this listener; it is read only in
     * onServiceReady.
     */
    private int idBleEvent = 125456;

    /**
     * Stays null until onServiceReady runs. Only configureEnvironment, accessDeviceToken and
     * authenticated test for null; connected catches what its call throws, and the other methods
     * call the field directly.
     */
    CalleBexService calleBexService;
    MainActivity activity;
    /**
     * Held for emitting JS device events, reaching the current activity and looking up system
     * services.
     */
    ReactApplicationContext context;

    /**
     * The service is not available when the constructor returns; it is delivered later through the
     * callback registered with MainApplication.
     */
    public CalleBexBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;

        ((MainApplication) reactContext.getApplicationContext()).setOnListenService(new ServiceStateCallback() {
            @Override
            public void onServiceReady(CalleBexService service) {
                // Assigned before registering so that any bridge method called from JS after this
                // point sees a non-null service.
                calleBexService = service;
                calleBexService.registerBleEvents(idBleEvent, CalleBexBridge.this);
                calleBexService.setNfcEnabled(true);
            }
        });
    }

    @ReactMethod
    public void configureEnvironment(String env){
        // Returns silently when the service is not ready yet, so the environment choice is dropped
        // rather than queued.
        if (calleBexService == null) return;
        System.out.println("configuring! " + env);
        // Only "qa", "sandbox" and "production" map to a Url; any other string leaves the
        // environment unchanged.
        if (env.equals("qa")){
            calleBexService.configureEnvironment(Url.QA);
        }
        else if (env.equals("sandbox")){
            calleBexService.configureEnvironment(Url.SANDBOX);
        }
        else if (env.equals("production")){
            calleBexService.configureEnvironment(Url.PRODUCTION);
        }
    }

    @ReactMethod
    public void accessDeviceToken(Callback cb){
        if (calleBexService == null) {
            // Error-first convention: the first argument carries the error text, the second the
            // token, so on success the first argument is null.
            cb.invoke("No callebexService", null);
            return;
        }
        System.out.println("accessDeviceToken");
        cb.invoke(null, calleBexService.getAccessDeviceToken());
    }

    @ReactMethod
    public void openSessionWithToken(String token, final Callback successCb, final Callback errorCb){
        // Builds a session request from an access device token, as returned by accessDeviceToken.
        OtaSessionRequest request = new OtaSessionRequest.AccessDeviceBuilder(token).create();

        calleBexService.openSession(request, new AuthenticateCallback() {
            @Override
            public void onAuthenticated() {
                Log.i("CalleBexBridge", "onApiSuccess: ");
                successCb.invoke();
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
                Log.w("CalleBexBridge", "onApiError: " + status);
                Log.w("CalleBexBridge", "onApiError: " + apiCode.getReturnCode());
                // JS receives the API return code; the HTTP status is only logged.
                errorCb.invoke(apiCode.getReturnCode());
            }
        });
    }

    @ReactMethod
    public void authenticated(Callback cb){
        // With no service the callback is never invoked, so a JS caller waiting on it gets no
        // answer.
        if (calleBexService == null) return;
        System.out.println("authenticated? " + calleBexService.isAuthenticated());
        cb.invoke(calleBexService.isAuthenticated());
    }

    @ReactMethod
    public void currentKey(Callback cb){
        System.out.println("currentKey " + convertKey(calleBexService.getUsedKey()));
        // convertKey turns the key currently in use into a map with otaId and enabled, or null
        // when no key is in use.
        cb.invoke(convertKey(calleBexService.getUsedKey()));
    }

    @ReactMethod
    public void keyWithId(int otaId, final Callback successCb, final Callback errorCb){
        // Two-step chain: fetch the key by id, then switch the service to it; successCb fires only
        // after the switch completes. The int id is widened to long for the request builder.
        calleBexService.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId((long) otaId).create(), new GetKeyCallback() {
            @Override
            public void onGetKey(final OtaKey otaKey) {

                System.out.println("unlock prefix keywithId onGetKey " + (otaKey != null? otaKey.getOtaId() : "null"));
                calleBexService.switchToKey(otaKey, new SwitchToKeyCallback() {
                    @Override
                    public void onKeySwitched(OtaKey key) {
                        System.out.println("unlock prefix keywithId onKeySwitched " + (key != null? key.getOtaId() : "null"));
                        // Passes the key obtained from getKey, not the key argument delivered to
                        // onKeySwitched.
                        successCb.invoke(convertKey(otaKey));
                    }
                });

            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
                // Only getKey API failures reach errorCb.
                errorCb.invoke(apiCode.getReturnCode());
            }
        });
    }

    @ReactMethod
    public void enableKey(int otaId, final Callback successCb, final Callback errorCb){
        // Same enable-then-switch chain as keyWithId: successCb waits for switchToKey and receives
        // the key returned by enableKey.
        calleBexService.enableKey(new OtaKeyRequest.EnableKeyBuilder(otaId).create(), new EnableKeyCallback() {
            @Override
            public void onEnableKey(final OtaKey otaKey) {
                calleBexService.switchToKey(otaKey, new SwitchToKeyCallback() {
                    @Override
                    public void onKeySwitched(OtaKey key) {
                        System.out.println("unlock prefix enableKey onKeySwitched " + (key != null? key.getOtaId() : "null"));
                        successCb.invoke(convertKey(otaKey));
                    }
                });
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
                errorCb.invoke(apiCode.getReturnCode());
            }
        });
    }

    @ReactMethod
    public void connectToVehicleWithCompletion(final Callback cb){
        // Logs the remaining token amount for the key in use before connecting.
        System.out.println("connecting!! " + calleBexService.getRemainingTokenAmount(calleBexService.getUsedKey()));
        System.out.println("connecting unlock prefix " + (calleBexService.getUsedKey() != null? calleBexService.getUsedKey().getOtaId() : "null"));
        // A one-element array acts as a mutable flag, because anonymous-class code can only
        // capture effectively final locals; it ensures cb is invoked at most once across all
        // connection events.
        final boolean[] isCbCalled = {false};

        calleBexService.connect(new BleConnectionCallback() {
            @Override
            public void onConnected() {
                System.out.println("connected ? " + calleBexService.isConnectedToVehicle());
                if (!isCbCalled[0]){
                    cb.invoke(0);
                    isCbCalled[0] = true;
                }
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("connect error "  + e);
                // ALREADY_CONNECTED counts as success, so JS receives 0 just as from onConnected.
                // For example, connecting twice yields 0 both times instead of an error.
                if (!isCbCalled[0] && e.equals(BleError.ALREADY_CONNECTED)){
                    cb.invoke(0);
                    isCbCalled[0] = true;
                }
                else {
                    if (!isCbCalled[0]){
                        // Any other error is passed as its string form in place of 0, so JS tells
                        // success from failure by checking for 0.
                        cb.invoke(e.toString());
                        isCbCalled[0] = true;
                    }
                }
            }
        });
    }

    @ReactMethod
    public void disconnect(final Callback cb){
        // Success and failure both invoke cb with no arguments, so JS only learns that the
        // disconnect attempt finished, not how.
        final boolean[] isCbCalled = {false};
        System.out.println("disconnecting!");
        calleBexService.disconnect(new BleDisconnectionCallback() {
            @Override
            public void onDisconnected() {
                System.out.println("disconnected!");
                if (!isCbCalled[0]){
                    cb.invoke();
                    isCbCalled[0] = true;
                }
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("Disconnect error ! " + e);
                if (!isCbCalled[0]){
                    cb.invoke();
                    isCbCalled[0] = true;
                }
            }
        });
    }

    @ReactMethod
    public void unlockDoors(final Callback successCb, final Callback errorCb){
        // Separate flags for success and error mean that once successCb has fired, a later
        // non-timeout BLE error can still reach errorCb, so JS may receive both.
        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};
        System.out.println("unlocking!");
        final CalleBexBridge self = this;
        // The two boolean arguments are passed through unchanged to the service.
        calleBexService.unlockDoors(true, true, new BleUnlockDoorsCallback() {
            @Override
            public void onUnlockPerformed(boolean unlockPerformed) {
                System.out.println("unlocked !");
                if (!isSuccessCbCalled[0]){
                    successCb.invoke();
                }
                // Set even when already true, so after the first report of a performed unlock,
                // later ones are ignored.
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                // Vehicle data updates are not tied to the callbacks; each one is broadcast to JS
                // listeners as a "VehicleDataUpdated" event with engineOn.
                WritableMap data = convertVehicleData(otaVehicleData);
                self.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", data);
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("unlock error " + e);
                // Not-connected, aborted and both timeout errors are reported through successCb
                // with the argument "TIME_OUT". JS must check that argument, because a plain
                // success carries no argument.
                if (!isSuccessCbCalled[0] &&
                        ( e.equals(BleError.NOT_CONNECTED) ||
                            e.equals(BleError.OPERATION_ABORTED) ||
                                e.equals(BleError.TIME_OUT_ACTION) ||
                                e.equals(BleError.TIME_OUT_VEHICLE_DATA)
                        )
                ){
                    successCb.invoke("TIME_OUT");
                    isSuccessCbCalled[0] = true;
                }
                else if (!isSuccessCbCalled[0] && e.equals(BleError.OPERATION_IN_PROGRESS)){
                    // An operation already in progress also goes to successCb, with the error's
                    // string form as its argument.
                    successCb.invoke(e.toString());
                    isSuccessCbCalled[0] = true;
                }
                else {
                    // Every other error reaches errorCb at most once.
                    if (!isErrCbCalled[0]){
                        errorCb.invoke(e.toString());
                        isErrCbCalled[0] = true;
                    }
                }
            }
        });
    }

    @ReactMethod
    public void lockDoors(final Callback successCb, final Callback errorCb){
        // Unlike unlockDoors, one flag covers both callbacks, so at most one of successCb and
        // errorCb is ever invoked.
        final boolean[] isCbCalled = {false};
        System.out.println("locking!");
        final CalleBexBridge self = this;
        calleBexService.lockDoors(true, new BleLockDoorsCallback() {
            @Override
            public void onLockPerformed(boolean lockPerformed) {
                System.out.println("locked !");
                if (!isCbCalled[0]){
                    successCb.invoke();
                }
                isCbCalled[0] = true;
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                WritableMap data = convertVehicleData(otaVehicleData);
                self.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", data);
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("lock error " + e);
                if (!isCbCalled[0] &&
                        ( e.equals(BleError.NOT_CONNECTED) ||
                                e.equals(BleError.OPERATION_ABORTED) ||
                                e.equals(BleError.TIME_OUT_ACTION) ||
                                e.equals(BleError.TIME_OUT_VEHICLE_DATA)
                        )
                ){
                    // Same mapping as unlockDoors: the four connection and timeout errors become
                    // successCb("TIME_OUT").
                    successCb.invoke("TIME_OUT");
                    isCbCalled[0] = true;
                }
                else if (!isCbCalled[0] && e.equals(BleError.OPERATION_IN_PROGRESS)){
                    successCb.invoke(e.toString());
                    isCbCalled[0] = true;
                }
                else {
                    if (!isCbCalled[0]){
                        errorCb.invoke(e.toString());
                        isCbCalled[0] = true;
                    }
                }
            }
        });
    }

    @ReactMethod
    public void disableEngine(final Callback successCb, final Callback errorCb){
        // Follows the unlockDoors pattern: separate success and error flags, the same "TIME_OUT"
        // and in-progress mapping, and errorCb still possible after success.
        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};
        System.out.println("disabling engine!");
        final CalleBexBridge self = this;
        calleBexService.disableEngine(true, new BleDisableEngineCallback() {
            @Override
            public void onDisableEngine() {
                System.out.println("disabled!");
                if (!isSuccessCbCalled[0]){
                    successCb.invoke();
                }
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                WritableMap data = convertVehicleData(otaVehicleData);
                self.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", data);
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("disable engine error " + e);
                if (!isSuccessCbCalled[0] &&
                        ( e.equals(BleError.NOT_CONNECTED) ||
                                e.equals(BleError.OPERATION_ABORTED) ||
                                e.equals(BleError.TIME_OUT_ACTION) ||
                                e.equals(BleError.TIME_OUT_VEHICLE_DATA)
                        )
                ){
                    successCb.invoke("TIME_OUT");
                    isSuccessCbCalled[0] = true;
                }
                else if (!isSuccessCbCalled[0] && e.equals(BleError.OPERATION_IN_PROGRESS)){
                    successCb.invoke(e.toString());
                    isSuccessCbCalled[0] = true;
                }
                else {
                    if (!isErrCbCalled[0]){
                        errorCb.invoke(e.toString());
                        isErrCbCalled[0] = true;
                    }
                }
            }
        });
    }

    @ReactMethod
    public void endKey(Integer otaId, final Callback successCb, final Callback errorCb){
        final boolean[] isErrCbCalled = {false};
        final boolean[] isSuccessCbCalled = {false};
        System.out.println("ending key!");
        // otaId is unboxed here, so JS must pass a number; a null value would throw before the
        // request is sent.
        calleBexService.endKey(new OtaKeyRequest.EndKeyBuilder(otaId.intValue()).create(), new EndKeyCallback() {
            @Override
            public void onEndKey(OtaKey key) {
                System.out.println("key ended!");
                if (!isSuccessCbCalled[0]){
                    successCb.invoke();
                }
                isSuccessCbCalled[0] = true;
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
                System.out.println("end key error " + apiCode.getReturnCode());
                if (!isErrCbCalled[0]){
                    // The return code is sent as a string here, whereas keyWithId and enableKey
                    // pass it unconverted.
                    errorCb.invoke(String.valueOf(apiCode.getReturnCode()));
                    isErrCbCalled[0] = true;
                }
            }
        });
    }

    @ReactMethod
    public void getVehicleData(final Callback successCb, final Callback errorCb){
        // Only errorCb is guarded. successCb is invoked on each onVehicleDataUpdated call with the
        // engineOn map, or with null when the data is null.
        final boolean[] isErrCbCalled = {false};
        System.out.println("getting vehicle data!");
        calleBexService.getVehicleData(new BleVehicleDataCallback() {
            @Override
            public void onVehicleDataUpdated(OtaVehicleData data) {
                successCb.invoke(convertVehicleData(data));
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("getVehicleData error " + e);
                if (!isErrCbCalled[0]){
                    errorCb.invoke(e.toString());
                }
                isErrCbCalled[0] = true;
            }
        });
    }

    @ReactMethod
    public void enableBluetooth(final Callback callback){
        // Defaults to false when no activity is in the foreground; otherwise the current activity
        // is cast to MainActivity and its enableBluetooth result is returned.
        boolean result = false;
        if (context.getCurrentActivity() != null)
            result = ((MainActivity) context.getCurrentActivity()).enableBluetooth();

        callback.invoke(result);
    }

    @ReactMethod
    public void connected(Callback cb){
        boolean connectedtoVehicle = false;
        try {
            // Any exception, including the one raised while the service is still null, is
            // swallowed and reported as not connected.
            connectedtoVehicle = calleBexService.isConnectedToVehicle();
        }
        catch (Exception e){}
        cb.invoke(connectedtoVehicle);
    }

    @ReactMethod
    public void isBackgroundAccessRestricted(Callback cb) {
        // When an exception occurs it is only logged and cb is never invoked.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getRestrictBackgroundStatus exists from API 24 (Android N); older devices always
            // report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as restricted; the whitelisted
                // and disabled statuses both yield false.
                if (connectivityManager.getRestrictBackgroundStatus() ==                         ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {

                    cb.invoke(true);
                } else {
                    cb.invoke(false);
                }
            } else {
                cb.invoke(false);
            }
        } catch (Exception e) {
            Log.e("CalleBexBridge", "isBackgroundAccessRestricted: ",e );
        }
    }

    @ReactMethod
    public void enableEngine(final Callback successCb, final Callback errorCb){
        // Only errorCb is guarded here; successCb is invoked on each onEnableEngine call.
        final boolean[] isErrCbCalled = {false};
        System.out.println("enabling engine!");
        final CalleBexBridge self = this;
        calleBexService.enableEngine(true, new BleEnableEngineCallback() {

            @Override
            public void onEnableEngine() {
                System.out.println("enabled!");
                successCb.invoke();
            }

            @Override
            public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                WritableMap data = convertVehicleData(otaVehicleData);
                self.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", data);
            }

            @Override
            public void onBleError(BleError e) {
                System.out.println("enableEngine error " + e);
                if (!isErrCbCalled[0]){
                    errorCb.invoke(e.toString());
                }
                isErrCbCalled[0] = true;
            }
        });
    }

    private WritableMap convertVehicleData(OtaVehicleData data){
        // Null vehicle data becomes a null map, which JS receives as null.
        if (data == null) return null;
        WritableMap map = new WritableNativeMap();
        // Only the engine-running flag is exported; no other vehicle data field reaches JS.
        map.putBoolean("engineOn", data.isEngineRunning());
        return map;
    }

    private ReadableMap convertKey(OtaKey key){
        // No key maps to null, which is what currentKey returns when no key is in use.
        if (key == null) return null;
        WritableMap map = new WritableNativeMap();
        // The otaId value is narrowed to int, so ids beyond the int range would not arrive in JS
        // unchanged.
        map.putInt("otaId", key.getOtaId().intValue());
        map.putBoolean("enabled", key.isEnabled());
        return map;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name among the React Native native modules.
        return "CalleBexBridge";
    }

    @Override
    public void onActionPerformed(OtaOperation otaOperation, OtaState otaState) {
    }

    @Override
    public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {
        WritableMap params = Arguments.createMap();
        // isPaired is true only when the new state is CONNECTED. oldState is not read.
        if (newState.equals(BluetoothState.CONNECTED)){
            params.putBoolean("isPaired", true);
        }
        else {
            params.putBoolean("isPaired", false);
        }
        // Emitted on every Bluetooth state change, whether or not the state moved to or from
        // CONNECTED.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PairingStateChange", params);
    }
}
