/*
 * An Android service that sits in front of a vehicle-access SDK. Most calls are allowed only once
 * the security manager reports authentication. Key, vehicle and session requests go through an Api
 * object, and vehicle commands go through a BleManager. getBleManager builds the BleManager on
 * demand for the key held in mUsedKey, and killBluetooth or resetSdkValues tear the manager and
 * the key down again. Database work and log writes run in submit order on one worker thread, and
 * results for the app are posted to the main looper. BLE state and action events go out to
 * listeners registered by id, and syntheses read after an event are merged into the vehicle's
 * last-known data by saveSynthesis.
 */
package com.callebex.sdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.R;
import com.callebex.sdk.action.BleManager;
import com.callebex.sdk.action.callback.BleEventListener;
import com.callebex.sdk.action.callback.BleOperationCallback;
import com.callebex.sdk.action.callback.BleSynthesisCallback;
import com.callebex.sdk.action.callback.RssiCallback;
import com.callebex.sdk.action.callback.RtcCallback;
import com.callebex.sdk.action.exception.BleException;
import com.callebex.sdk.action.listener.BleConnectionListener;
import com.callebex.sdk.action.listener.BleScanListener;
import com.callebex.sdk.action.listener.ConnectionEventListener;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.core.converter.EventConverter;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcKeyReceiver;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyLookup;
import com.callebex.sdk.database.dao.LogActionDao;
import com.callebex.sdk.database.helper.RecordDeleter;
import com.callebex.sdk.database.store.ActiveKeyStore;
import com.callebex.sdk.nfc.NfcReader;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Service used to interact with the core: the session, the keys, the vehicle and the device capabilities.
 * Authentication is checked first: when it fails, each operation throws CoreException before anything else
 * is looked at.
 */
public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {

    /**
     * Deferred work handed to configureCsmTime. Its execute runs only from onRtcConfigured, once
     * the vehicle clock has been configured. It is never run when the RTC setup reports an error
     * or when no RTC step is needed.
     */
    public static abstract class Task {
        public abstract void execute();
    }

    /**
     * Source tag stored with each log entry. Vehicle events from listenBleEvent and
     * SynthesisReadCallback use CSM, public operations use EXTERNAL, and the RTC callbacks inside
     * configureCsmTime use INTERNAL.
     */
    enum EventSource {
        CSM, EXTERNAL, INTERNAL
    }
    /**
     * Application context copied in onCreate. getContext returns null until a service instance has
     * been created. Because the field is static, it keeps the value set by the last instance
     * created.
     */
    protected static Context mContext;
    // Control-flow counters shared across the class: pair B (flowSeed, flowState) and pair A
    // (flowIndex, flowCounter). In each pair the first stays even and the second odd.
    static int flowSeed = 0;
    /**
     * Set once in the static block from the hash code of the class object. Class does not override
     * hashCode, so the value is not fixed from one process run to the next.
     */
    private static final int LOADER_OTA_KEYS_ID;
    static int flowState;
    static int flowIndex = 0;

    static int flowCounter = 1;
    private final static String TAG = "CalleBexService";
    private static final String                         CLASS_NAME                       = "CalleBexService";
    /**
     * Milliseconds that SynthesisReadCallback.run sleeps between two checks of isBusy, before it
     * posts a retry of the synthesis read.
     */
    private static final long                           TIMEOUT_NFC_ERROR_POLL_INTERVAL  = 200;
    /**
     * Inclusive bounds checked by configureNetworkTimeouts for both timeouts. For example, 8 and
     * 60 are accepted, while 7 and 61 are rejected with a warning.
     */
    private static final long                           MIN_CONNECT_TIMEOUT              = 8;
    private static final long                           MAX_CONNECT_TIMEOUT              = 60;
    private static final long                           MIN_READ_TIMEOUT                 = 8;
    private static final long                           MAX_READ_TIMEOUT                 = 60;
    /**
     * Passed as arguments when configureNetworkTimeouts reads the stored timeouts. The read
     * timeout lookup gets COMMAND_DELAY_MAX (20) and the connect timeout lookup gets
     * BETWEEN_CMD_DELAY_MAX (10).
     */
    private static final long                           COMMAND_DELAY_MAX                = 20;
    private static final long                           BETWEEN_CMD_DELAY_MAX            = 10;
    /**
     * Receivers registered in onCreate and unregistered in onDestroy. A null field is what allows
     * initBroadcastReceivers to create and register a receiver, so neither is registered twice.
     */
    private BleStateReceiver bleStateReceiver;
    private Float bleVersion;
    /**
     * Versions reported by the vehicle during connect. They are cleared to null in onRssiRead and
     * filled in onVersionsRead. unlockDoors reads csmVersion, so while it is null the plain
     * UNLOCK_DOORS action is sent.
     */
    Float csmVersion;
    /**
     * Google play service client. Required by BLE manager.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Api object
     */
    Api mApi;
    /**
     * Bluetooth Low Energy manager.
     */
    BleManager mBleManager;
    /**
     * Security object
     */
    private OtaSecurityManager mOtaSecurityManager;
    /**
     * Set lazily by getBleManager from the active key when it is still null. The BleManager is
     * created for the virtual key found for this key. Every command reads this key when it is
     * called, so changing it redirects later commands.
     */
    Key mUsedKey;
    private NfcKeyReceiver nfcReceiver;
    /**
     * Lock held while getBleManager builds the manager and while endKey validates and queues its
     * task, so these two never overlap.
     */
    private final Object locker = new Object();
    /**
     * Listeners registered by id through registerBleEvents. Every BLE state change and action
     * event goes to each non-null value. An id holds one listener, so registering the same id
     * again replaces the earlier one.
     */
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
    /**
     * Set while the key is being ended: no further operation is allowed, and in particular
     * the service will not try to create a BleManager for the current key.
     */
    boolean endingBooking = false;
    /**
     * Handler bound to the main looper. API errors, switched keys and vehicle data are posted
     * through it, so app callbacks run on the UI thread whichever thread produced the result.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * One worker thread. Database reads and writes, log entries, sync tasks and end-key tasks run
     * one at a time in submit order. For example, resetLogState, queued in onCreate, always
     * finishes before any later log entry is written.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();
    // A map of nfc event callbacks
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();
    /**
     * True once the vehicle RTC has been configured on the current link, and while it is set
     * configureCsmTime skips the RTC step. resetSdkValues, disconnect and every transition into
     * DISCONNECTED clear it.
     */
    private boolean isTimeSet = false;

    static {
        flowState = 1;
        LOADER_OTA_KEYS_ID = CalleBexService2.class.hashCode();
        int i = flowSeed;
        int i1 = i & 0x67;
        int i2 = (i | 0x67) & ~i1;
        int i3 = -(-(i1 << 1));
        int i4 = (i2 & i3) + (i2 | i3);
        flowState = i4 % 128;
        int i5 = i4 % 2;
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        // ActiveAndroid must be ready before resetLogState, which queues a query on the LogAction
        // table.
        ActiveAndroid.initialize(this, false);
        resetLogState();
        mContext = getApplicationContext();

        // The environment is kept under the key "PRODUCTION" in the service's private preferences
        // and defaults to Url.PRODUCTION. Url.valueOf throws IllegalArgumentException if the
        // stored text names no constant.
        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        String urlString = pref.getString("PRODUCTION", Url.PRODUCTION.toString());
        Url url = Url.valueOf(urlString);

        // initializeApi reads the same preference again and builds mApi, which every later key,
        // vehicle and session call depends on.
        initializeApi();
        OtaLogger.log(Log.VERBOSE, "Access SDK", "********************************************************************");
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* SDK KeyCore Android v3.12.2");
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* SDK Environment " + url.toString() + " : " + url.getUrl());
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* SDK APP ID key " + getSecurityManager().getAppKey());
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device support NFC ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device support BLE ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device Manufacturer " + Build.MANUFACTURER);
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device Model " + Build.MODEL);
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device API version " + Build.VERSION.SDK_INT);
        OtaLogger.log(Log.VERBOSE, "Access SDK", "********************************************************************");

        // The BLE state receiver and the NFC receiver both get this service as their listener.
        // They start only after mApi exists.
        initBroadcastReceivers();
        initGoogleApiClient();
    }

    /**
     * Builds the client with the location API only once, but calls connect on every invocation.
     * Each BleManager created later in getBleManager is handed this client.
     */
    private void initGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        googleApiClient.connect();
    }

    /**
     * Bluetooth adapter state changes arrive through a system broadcast. NFC events arrive through
     * a local broadcast whose action is the com.callebex.sdk.NFC_EVENT string. Each receiver is
     * registered only while its field is still null.
     */
    private void initBroadcastReceivers() {

        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver(this);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bleStateReceiver, filter);
        }

        if (nfcReceiver == null) {
            nfcReceiver = new NfcKeyReceiver(new NfcReader(this), this);
            LocalBroadcastManager.getInstance(this).registerReceiver(nfcReceiver, new IntentFilter("com.callebex.sdk.NFC_EVENT"));
        }
    }

    /**
     * Unregister failures, such as a receiver that was never registered, are swallowed so that
     * onDestroy still reaches the Google client disconnect. The fields keep their receivers
     * afterwards.
     */
    private void destroyBroadcastReceivers() {
        if (bleStateReceiver != null) {
            try {
                unregisterReceiver(bleStateReceiver);
            } catch (Exception e) {
                // Ignored
            }
        }

        if (nfcReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcReceiver);
            } catch (Exception e) {
                // Ignored
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyBroadcastReceivers();
        googleApiClient.disconnect();
    }

    /**
     * Returns null, so the service offers no binder interface to clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Wipes all stored SDK data and session state. The tables are emptied with referring rows
     * first: syntheses refer to Vehicle and virtual keys to Key. A failing delete skips the
     * deletes after it and is logged, and the rest of the reset still runs: authentication and
     * isTimeSet are cleared, the BLE link is torn down and mApi is rebuilt.
     */
    private void resetSdkValues() {
        OtaLogger.log(Log.WARN, TAG, "resetSdkValues() erase all data");
        try {
            new Delete().from(VehicleSynthesis.class).execute();
            new Delete().from(LastVehicleSynthesis.class).execute();
            new Delete().from(VirtualKey.class).execute();
            new Delete().from(Vehicle.class).execute();
            new Delete().from(Key.class).execute();
        } catch (Exception e) {
            OtaLogger.log(Log.WARN, TAG, "resetSdkValues() Exception: " + e.getLocalizedMessage());
        }

        // Init SDK values
        getSecurityManager().setAuthenticated(false);
        isTimeSet = false;
        // When a key was in use, killBluetooth also clears mUsedKey, so the next BLE command looks
        // up the active key again.
        killBluetooth();
        OtaLogger.log(Log.DEBUG, TAG, "New AccessDeviceToken generated: " + getSecurityManager().getAccessDeviceToken());

        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        String urlString = pref.getString("PRODUCTION", Url.PRODUCTION.toString());
        Url url = Url.valueOf(urlString);

        // The old Api is replaced for the stored environment. configureEnvironment then replaces
        // it once more with the new environment.
        mApi = new Api(this, url);
    }

    private void initializeApi() {
        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        String urlString = pref.getString("PRODUCTION", Url.PRODUCTION.toString());
        Url url = Url.valueOf(urlString);

        mApi = new Api(this, url);
    }

    /**
     * Acts only when the requested environment differs from the stored one. In that case it erases
     * every key, vehicle and synthesis and drops authentication before saving the new value.
     * Example: with PRODUCTION stored, passing PRODUCTION only logs a warning. A null argument is
     * logged and ignored.
     */
    protected void configureEnvironment(Url pUrl) {
        if (pUrl == null) {
            OtaLogger.log(Log.ERROR, TAG, "configureEnvironment() field missing");
            return;
        }

        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        if (Url.valueOf(pref.getString("PRODUCTION", Url.PRODUCTION.toString())) != pUrl) {
            resetSdkValues();
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("PRODUCTION", pUrl.toString());
            // apply writes the preference asynchronously. mApi is built from pUrl directly, not
            // read back from the preferences.
            edit.apply();

            mApi = new Api(this, pUrl);
        } else
            OtaLogger.log(Log.WARN, TAG, "configureEnvironment() Environment already configured with this value");

    }

    /**
     * Requires an authenticated SDK (otherwise CoreException) and a key with a non-null, non-zero
     * OTA id (otherwise NullPointerException). Marks the stored key with this OtaId as the only
     * used key, then reports the result through the callback if one was given.
     */
    protected void switchToKey(OtaKey pKey, SwitchToKeyCallback pListener) {
        if (getSecurityManager().isAuthenticated()) {
            if (pKey != null && pKey.getOtaId() != null && pKey.getOtaId() != 0) {
                // The checks above throw on the caller's thread. The lookup and the flag changes
                // run later on the database thread, so the method returns before the key has been
                // switched.
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Key key = KeyLookup.find(pKey.getOtaId(), null);
                        // A key that exists but is not enabled counts as missing: key becomes null
                        // and no used flag is changed.
                        if (key != null && key.isEnabled()) {
                            // Only one key is marked as used at a time
                            Key lastKey = ActiveKeyStore.findUsedKey();
                            if (lastKey != null) {
                                lastKey.setUsed(false);
                                lastKey.save();
                            }

                            key.setUsed(true);
                            key.save();
                        } else {
                            key = null;
                        }

                        if (key == null) {
                            OtaLogger.log(Log.ERROR, "CalleBexService", "Key has not been found or is not yet enabled!");
                        } else {
                            // If any key was in use, its BleManager is dropped first and mUsedKey
                            // cleared. setUsedKey then installs the new key, so the next
                            // getBleManager builds a manager for it. This also happens when the
                            // same key is switched to again.
                            if (mUsedKey != null) {
                                killBluetooth();
                            }

                            setUsedKey(key);
                        }

                        // The log entry and the callback happen only when a listener was given.
                        // The callback receives the converted key, or the conversion of null when
                        // the switch failed.
                        if (pListener != null) {
                            log("switchToKey", "OtaId:" + pKey.getOtaId(), EventSource.EXTERNAL, "onKeyUsed", "", mUsedKey != null);

                            final Key switchedKey = key;
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    pListener.onKeySwitched(VehicleDataConverter.toOtaKey(switchedKey));
                                }
                            });
                        }
                    }
                });
            } else {
                throw new NullPointerException("key cannot be null");
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    protected String getAppId() {
        return getSecurityManager().getAppKey();
    }

    /**
     * Authentication is checked before the request, so an unauthenticated call with a null request
     * throws CoreException, not IllegalArgumentException. The server answer reaches the callback
     * through CreateKeyResponse, which also gets this service.
     */
    protected void createKey(final OtaKeyRequest otaKeyRequest, final CreateKeyCallback createKeyCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }
            mApi.createKey(new SdkKeyRequest(otaKeyRequest), new CreateKeyResponse(this, createKeyCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Shared failure path for API calls. An ACCESS_DENIED or ERROR_INVALID_AUTH_API_KEY code first
     * wipes all SDK data and authentication through resetSdkValues, while other codes leave the
     * state alone. The error is then posted to the main thread when a callback exists, so the
     * reset is already done when the app hears of it.
     */
    final void dispatchApiFailure(final ApiErrorCallback errorCallback, final HttpStatus httpStatus, final ApiCode apiStatus) {
        if (apiStatus!=ApiCode.ACCESS_DENIED && apiStatus!=ApiCode.ERROR_INVALID_AUTH_API_KEY) {
        } else {
            resetSdkValues();
        }
        if (errorCallback!=null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    errorCallback.onApiError(httpStatus, apiStatus);
                }
            });
        }
    }

    /**
     * Same order of checks as createKey. The generated tokens are handled by
     * GenerateTokensResponse with this service and the caller's callback.
     */
    protected void generateVirtualKeys(final OtaKeyRequest otaKeyRequest, final GenerateTokensCallback generateTokensCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }
            mApi.generateTokens(new SdkKeyRequest(otaKeyRequest), new GenerateTokensResponse(this, generateTokensCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Same checks as createKey. The result goes through EnableKeyResponse.
     */
    protected void enableKey(final OtaKeyRequest otaKeyRequest, final EnableKeyCallback enableKeyCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }
            mApi.enableKey(new SdkKeyRequest(otaKeyRequest), new EnableKeyResponse(this, enableKeyCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Same checks as createKey. The result goes through UpdateKeyResponse.
     */
    protected void updateKey(final OtaKeyRequest otaKeyRequest, final UpdateKeyCallback updateKeyCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }
            mApi.updateKey(new SdkKeyRequest(otaKeyRequest), new UpdateKeyResponse(this, updateKeyCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * The request check and the queuing happen under locker, the lock getBleManager holds while it
     * builds a manager. The key itself is ended later on the database thread by EndKeyTask.
     */
    protected void endKey(final OtaKeyRequest otaKeyRequest, final EndKeyCallback endKeyCallback) {
        if (getSecurityManager().isAuthenticated()) {
            synchronized (locker) {
                if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                    throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
                }
                databaseExecutor.execute(new EndKeyTask(this, otaKeyRequest, endKeyCallback));
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Same checks as createKey. The fetched key goes through GetKeyResponse.
     */
    protected void getKey(final OtaKeyRequest otaKeyRequest, final GetKeyCallback getKeyCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }
            mApi.getKey(new SdkKeyRequest(otaKeyRequest), new GetKeyResponse(this, getKeyCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Does nothing unless a key is in use. With a manager present, the manager's listener is set
     * to null, the link is disconnected, the manager is dropped and foreground mode ends. mUsedKey
     * is cleared in every case, so getBleManager looks up the active key next time.
     */
    final void killBluetooth() {
        if (mUsedKey != null) {
            if (mBleManager != null) {
                OtaLogger.log(Log.WARN, "CalleBexService", "killing bluetooth !");
                mBleManager.setListener(null);
                mBleManager.disconnect();
                mBleManager = null;
                stopKeepServiceAlive();
            }
            setUsedKey(null);
        }
    }

    /**
     * Needs no request object. The list is handled by GetKeysResponse.
     */
    protected void getKeys(final GetKeysCallback getKeysCallback) {
        if (getSecurityManager().isAuthenticated()) {
            mApi.getKeys(new GetKeysResponse(this, getKeysCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Returns the newest stored synthesis (highest _id) for the vehicle of mUsedKey. mUsedKey is
     * filled lazily, so this returns null until a key switch, a BLE command or a saved synthesis
     * has set it. A key without a vehicle passes null to the converter.
     */
    protected OtaVehicleData getLastVehicleData() {
        if (getSecurityManager().isAuthenticated()) {
            // retrieve the data from the key
            VehicleSynthesis vehicleSynthesis = null;
            if (mUsedKey == null) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "No used key for now...");
                    return null;
            }
            if (mUsedKey.getVehicle() != null) {
                final long key_id = mUsedKey.getVehicle().getId();
                // get database vehicle synthesis concerning this key
                vehicleSynthesis = new Select().from(VehicleSynthesis.class).where("Vehicle = ?", key_id).orderBy("_id DESC").executeSingle();
            } else {
                OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "Vehicle is null in Key object");
            }
            // convert to api object for return
            return VehicleDataConverter.convert(vehicleSynthesis);
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Queues SyncTask on the database thread. saveSynthesis calls this with a null callback after
     * each stored synthesis. synchronized covers only the queuing.
     */
    protected synchronized void syncVehicleData(final SyncVehicleDataCallback syncCallback) {
        if (getSecurityManager().isAuthenticated()) {
            databaseExecutor.execute(new SyncTask(this, syncCallback));
        } else
            throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Only page and size are copied into the API request. A null or invalid request throws
     * IllegalArgumentException, after the authentication check.
     */
    protected void getVehicles(OtaVehicleRequest vehicleRequest, final GetVehiclesCallback callback) {
        if (getSecurityManager().isAuthenticated()) {
            if (vehicleRequest != null && vehicleRequest.isValid()) {
                SdkVehicleRequest request = new SdkVehicleRequest();
                request.setPage(vehicleRequest.getPage());
                request.setSize(vehicleRequest.getSize());
                mApi.getVehicles(request, new GetVehiclesListener(this, callback));
            } else {
                throw new IllegalArgumentException((vehicleRequest == null) ? "OtaVehicleRequest object cannot be null" : "OtaVehicleRequest has missing mandatory fields");
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }


    /**
     * Sends the RTC challenge to the server: the key info id of mUsedKey plus the random from the
     * vehicle. SecuredRtcTimeListener receives the answer together with the same RtcCallback. A
     * null time, no used key or no key info makes the method return without a request.
     */
    private void setSecuredRtcTime(RtcTime rtcTime, RtcCallback rtcCallback) {
        if (rtcTime == null) {
            return;
        }

        if (mUsedKey == null) {
            return;
        }

        if (mUsedKey.getKeyInfo() == null) {
            return;
        }

        mApi.getSecuredRtcTime(mUsedKey.getKeyInfo().getId(), rtcTime.getRandom(), new SecuredRtcTimeListener(this, rtcCallback));
    }


    /**
     * Picks mode 2 on Lollipop and later and mode 0 on older releases, then delegates.
     */
    protected void scan(BleScanCallback bleEventCallback) {
        scan((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 2 : 0, bleEventCallback);
    }

    /**
     * Adds a listener to the current BleManager that maps success to onDeviceFound and errors to
     * onBleError. A null manager, meaning the used key has no virtual key, gives TOKENS_EMPTY.
     * getBleManager can also throw IllegalStateException when no key is active.
     */
    protected void scan(int mode, final BleScanCallback scanCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null) {
                BleScanListener scanListener = new BleScanListener() {

                    @Override
                    public void onSuccess() {
                        if (scanCallback != null) {
                            scanCallback.onDeviceFound();
                        }
                    }

                    @Override
                    public void onError(BleError error) {
                        if (scanCallback != null) {
                            scanCallback.onBleError(error);
                        }
                    }
                };
                getBleManager().addListener(scanListener);
            } else {
                if (scanCallback != null) {
                    scanCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
        } else
            throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Scanning is ended by disconnecting the manager. If no manager can be built, nothing happens.
     */
    protected void stopScanning() {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null)
                getBleManager().disconnect();
        } else
            throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Registers a ConnectionHandler on the manager, and all further progress of this connect is
     * reported through it. A null manager gives TOKENS_EMPTY and no connection attempt.
     */
    protected void connect(final boolean showNotification, final BleConnectionCallback bleEventCallback) {
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");
        if (getBleManager() == null) {
            if (bleEventCallback != null) {
                bleEventCallback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }

        // Handles one connect request. onRssiRead marks the link as up: it clears the stored
        // versions, logs the RSSI, enters foreground mode if asked, and adds itself to the
        // manager's listeners. onVersionsRead stores both versions and reports onConnected.
        // onError also reports onConnected, leaving the versions null.
        final class ConnectionHandler implements ConnectionEventListener, BleConnectionListener {
                    private CalleBexService2 owner;
                    private boolean showNotification;
                    private BleConnectionCallback callback;

                    ConnectionHandler(CalleBexService2 owner, boolean showNotification, BleConnectionCallback callback) {
                        this.owner = owner;
                        this.showNotification = showNotification;
                        this.callback = callback;
                    }

                    @Override
                    public void onRssiRead(int rssi) {
                        owner.csmVersion = null;
                        owner.bleVersion = null;
                        owner.log("connect", "showNotification::" + showNotification, EventSource.EXTERNAL, "onConnected", "RSSI:" + rssi, true);
                        if (showNotification) {
                            owner.startKeepServiceAlive();
                        }
                        owner.getBleManager().addListener(this);
                    }

                    @Override
                    public void onConnectionError(int gattError, BleError bleError) {
                        owner.log("connect", "showNotification::" + showNotification, EventSource.EXTERNAL, "onConnectionError::" + bleError, "RSSI:" + gattError, false);
                        if (callback != null) {
                            callback.onBleError(bleError);
                        }
                    }

                    @Override
                    public void onVersionsRead(Float csmVersion, Float bleVersion) {
                        owner.csmVersion = csmVersion;
                        owner.bleVersion = bleVersion;
                        if (callback != null) {
                            callback.onConnected();
                        }
                    }

                    @Override
                    public void onError(BleError bleError) {
                        if (callback != null) {
                            callback.onConnected();
                        }
                    }
                };
        getBleManager().addConnectionListener(new ConnectionHandler(this, showNotification, bleEventCallback));

    }

    /**
     * Defaults showNotification to true, so the service enters the foreground once the link is up.
     */
    protected void connect(BleConnectionCallback bleEventCallback) {
        connect(true, bleEventCallback);
    }

    /**
     * Returns false when the device lacks the BLE feature or the listener is null. Otherwise it
     * stores the listener under id, logging a warning if it replaces one. No authentication or
     * manager is needed, because listeners are only read when events are dispatched.
     */
    protected boolean registerBleEvents(int id, BleListener listener) {
        try {
            if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                throw new BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth Low energy is not available");
            if (listener == null) {
                OtaLogger.log(Log.ERROR, TAG, "BleListener can not be null");
                return false;
            }
            if (mBleEventCallback.get(id) != null)
                OtaLogger.log(Log.WARN, TAG, "register BLE Event on an existing one");
            OtaLogger.log(Log.DEBUG, TAG, "register BLE listener with id " + id);
            mBleEventCallback.put(id, listener);
        } catch (BleException e) {
            OtaLogger.log(Log.ERROR, TAG, "Cannot register BLE listener because: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns true only if a listener was registered under id and then removed. An unknown id logs
     * an error and returns false.
     */
    protected boolean unregisterBleEvent(int id) {
        if (!(mBleEventCallback.get(id) == null)) {
            OtaLogger.log(Log.DEBUG, TAG, "unregister BLE listener with id " + id);
            if (!(mBleEventCallback.remove(id) != null)) {
                return false;
            }
            return true;
        } else {
            OtaLogger.log(Log.ERROR, TAG, "no BLE listener registered with the id " + id);
        }

        return false;
    }

    /**
     * isTimeSet is cleared before the request, so the next link configures the vehicle clock
     * again. On success, the foreground mode ends through handleDisconnection before the callback
     * runs. A null manager gives TOKENS_EMPTY.
     */
    protected void disconnect(final BleDisconnectionCallback callback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                this.isTimeSet = false;
                getBleManager().disconnect(new BleOperationCallback() {
                    @Override
                    public final void onSuccess() {
                        CalleBexService2.this.log("disconnect", null, EventSource.EXTERNAL, "onDisconnected", null, true);
                        CalleBexService2.this.handleDisconnection();
                        if (callback != null) {
                            callback.onDisconnected();
                        }
                    }

                    @Override
                    public final void onError(BleError bleError) {
                        CalleBexService2.this.log("disconnect", null, EventSource.EXTERNAL, "onSdkBleError::" + bleError, null, false);
                        if (callback != null) {
                            callback.onBleError(bleError);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Stores a synthesis and merges it into the vehicle's LastVehicleSynthesis, returning the
     * merged record. It returns null for a null synthesis or one without VIN, when no used key can
     * be found, or when the key has no vehicle. The synthesis row is saved and a sync queued
     * before the vehicle check, so the synthesis is stored even when the merge is skipped.
     */
    private LastVehicleSynthesis saveSynthesis(VehicleSynthesis vehicleSynthesis) {
        if (vehicleSynthesis != null && vehicleSynthesis.getVin() != null) {
            // A null mUsedKey is filled from the stored used key. Unlike getBleManager, this path
            // builds no BleManager.
            if (this.mUsedKey == null) {
                Key key = ActiveKeyStore.findUsedKey();
                if (key == null) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "No used key found ??!!");
                    return null;
                }
                setUsedKey(key);
            }
            vehicleSynthesis.save();
            syncVehicleData(null);
            if (this.mUsedKey.getVehicle() != null) {
                LastVehicleSynthesis lastSynthesis = this.mUsedKey.getVehicle().getLastSynthesis();
                // The first synthesis for a vehicle creates the last-data record and links it to
                // the vehicle. Both are saved at the end of the merge.
                if (lastSynthesis == null) {
                    lastSynthesis = new LastVehicleSynthesis();
                    this.mUsedKey.getVehicle().setLastSynthesis(lastSynthesis);
                }
                // Mileage only moves forward, and -1 means not reported. Example: with 1200
                // stored, a reported 1150 keeps 1200 and its old date, while a reported 1250
                // replaces the value, the date and the unit.
                if (vehicleSynthesis.getStatus().getMileageCurrent() != -1.0f && vehicleSynthesis.getStatus().getMileageCurrent() > lastSynthesis.getMileageCurrent().floatValue()) {
                    lastSynthesis.setMileageCurrent(vehicleSynthesis.getStatus().getMileageCurrent());
                    lastSynthesis.setMileageDate(vehicleSynthesis.getStatus().getDate().toDate());
                    lastSynthesis.setOdometerUnit(vehicleSynthesis.getStatus().getOdometerUnit());
                }
                // Energy is copied with its type, unit and date when it differs from the stored
                // value and is not -1. A reading equal to the stored one keeps the old energy
                // date.
                if (!(vehicleSynthesis.getStatus().getEnergyCurrent() == lastSynthesis.getEnergyCurrent().floatValue() || vehicleSynthesis.getStatus().getEnergyCurrent() == -1.0f)) {
                    lastSynthesis.setEnergyCurrent(vehicleSynthesis.getStatus().getEnergyCurrent());
                    lastSynthesis.setEnergyType(vehicleSynthesis.getStatus().getEnergyType());
                    lastSynthesis.setFuelUnit(vehicleSynthesis.getStatus().getFuelUnit());
                    lastSynthesis.setEnergyDate(vehicleSynthesis.getStatus().getDate().toDate());
                }
                if (vehicleSynthesis.getDtcErrorCode() != null) {
                    lastSynthesis.setDtcErrorCode(vehicleSynthesis.getDtcErrorCode());
                }
                lastSynthesis.setEngineRunning(vehicleSynthesis.getStatus().isEngineRunning());
                // When additional state is present, its error code overwrites the DTC code set
                // just above, and the additional info, date and state are copied too.
                if (vehicleSynthesis.getAdditionalState() != null) {
                    lastSynthesis.setDtcErrorCode(vehicleSynthesis.getAdditionalErrorCode());
                    lastSynthesis.setAdditionalInfo(vehicleSynthesis.getAdditionalInfo());
                    lastSynthesis.setAdditionalDate(vehicleSynthesis.getAdditionalDate());
                    lastSynthesis.setAdditionalState(vehicleSynthesis.getAdditionalState());
                }
                // Position is taken only when both coordinates are non-zero. If either is exactly
                // 0, the last known location and its date are kept.
                if (vehicleSynthesis.getLongitude() != 0.0f && vehicleSynthesis.getLatitude() != 0.0f) {
                    lastSynthesis.setLatitude(vehicleSynthesis.getLatitude());
                    lastSynthesis.setLongitude(vehicleSynthesis.getLongitude());
                    lastSynthesis.setLocationDate(vehicleSynthesis.getLocationDate());
                }
                // These fields are overwritten by every synthesis that reaches this point,
                // whatever their values.
                lastSynthesis.setDate(vehicleSynthesis.getStatus().getDate().toDate());
                lastSynthesis.setBatteryVoltage(vehicleSynthesis.getStatus().getBatteryVoltage());
                lastSynthesis.setActiveDtcErrorCode(vehicleSynthesis.getStatus().getActiveDtcErrorCode());
                lastSynthesis.setConnectedToLoader(vehicleSynthesis.getStatus().isConnectedToLoader());
                lastSynthesis.setMalfunctionIndicatorLamp(vehicleSynthesis.getStatus().isMalfunctionIndicatorLamp());
                // The last-data record is saved before the vehicle that refers to it, and the
                // merged record is returned to the caller.
                lastSynthesis.save();
                this.mUsedKey.getVehicle().save();
                return lastSynthesis;
            }
            OtaLogger.log(Log.ERROR, "LastVehicleSynthesisService", "No vehicle found in key object, abort command");
            return null;
        }
        return null;
    }

    /**
     * Any exception is logged and reported as DISCONNECTED. This includes getBleManager throwing
     * for no active key, for an ending key or for a device without BLE, and a null manager. Only
     * the authentication check throws.
     */
    protected BluetoothState getBluetoothState() {
        if (getSecurityManager().isAuthenticated()) {
            try {
                return getBleManager().getState();
            } catch (Exception e) {
                OtaLogger.log(Log.ERROR, "CalleBexService", "getBluetoothState::Error::" + e.getMessage());
                return BluetoothState.DISCONNECTED;
            }
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * True only for CONNECTED. getBluetoothState already turns failures into DISCONNECTED, so the
     * catch here rarely applies.
     */
    protected boolean isConnectedToVehicle() {
        if (getSecurityManager().isAuthenticated()) {
            try {
                return getBluetoothState() == BluetoothState.CONNECTED;
            } catch (Exception e) {
                OtaLogger.log(Log.ERROR, "CalleBexService", "isConnectedToVehicle::Error::" + e.getMessage());
                return false;
            }
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Unlike getBluetoothState, exceptions from getBleManager pass straight through here. A null
     * manager counts as not busy.
     */
    protected boolean isOperationInProgress() {
        if (getSecurityManager().isAuthenticated()) {
            BleManager bleManager = getBleManager();
            return bleManager != null && bleManager.isBusy();
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Throws CoreException when not authenticated. A missing BLE manager is reported as
     * TOKENS_EMPTY. The callback may be null.
     */
    protected void getVehicleData(final BleVehicleDataCallback callback) {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() == null) {
                if (callback != null) {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                }
                return;
            }
            // Reads a synthesis using the used key and the security manager's key. A successful
            // read goes through handleCsmDataCallback, which stores it and posts the updates. A
            // read error is logged and forwarded unchanged.
            getBleManager().readVehicleData(this.mUsedKey, true, getSecurityManager().getKey(), new BleSynthesisCallback() {
                @Override
                public final void onSynthesisRead(VehicleSynthesis synthesis) {
                    CalleBexService2.this.handleCsmDataCallback("getVehicleData", callback, synthesis);
                }

                @Override
                public final void onSynthesisReadError(BleError error) {
                    CalleBexService2.this.log("getVehicleData", null, EventSource.EXTERNAL, "onSdkBleError::" + error, null, false);
                    if (callback != null) {
                        callback.onBleError(error);
                    }
                }
            });
            return;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * saveSynthesis runs before the null check and just returns null for a missing synthesis. A
     * synthesis without id gives OPERATION_ABORTED. Otherwise two onVehicleDataUpdated calls are
     * posted in order, the merged last data first and then this synthesis, and the main looper
     * runs them in that order. The merged data is converted from null when the merge was skipped.
     */
    final void handleCsmDataCallback(String callerClass, final BleVehicleDataCallback callback, VehicleSynthesis vehicleSynthesis) {
        log(callerClass, null, EventSource.EXTERNAL, "onCsmData::" + (vehicleSynthesis != null && vehicleSynthesis.getSynthesisId() != null ? vehicleSynthesis.getSynthesisId() : "Error"), null, true);
        final LastVehicleSynthesis lastSynthesis = saveSynthesis(vehicleSynthesis);
        if (callback != null) {
            if (vehicleSynthesis == null || vehicleSynthesis.getSynthesisId() == null) {
                this.mainThread.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onBleError(BleError.OPERATION_ABORTED);
                    }
                });
                return;
            }
            this.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onVehicleDataUpdated(VehicleDataConverter.convertLast(lastSynthesis));
                }
            });
            this.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onVehicleDataUpdated(VehicleDataConverter.convert(vehicleSynthesis));
                }
            });
        }
    }

    /**
     * Installs the service-wide listener on a BleManager. getBleManager calls this once for each
     * manager it creates. The listener turns vehicle events into service state changes, log
     * entries and calls to the listeners registered by id.
     */
    private void listenBleEvent() {
        this.mBleManager.addListener(new BleEventListener() {
            @Override
            public final void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {
                OtaLogger.log(Log.INFO, "CalleBexService", "General bluetooth state changed event, registered callback: " + CalleBexService2.this.mBleEventCallback.size());
                // This runs on every transition into DISCONNECTED, whatever the state before.
                if (newState == BluetoothState.DISCONNECTED) {
                    CalleBexService2.this.handleDisconnection();
                    CalleBexService2.this.isTimeSet = false;
                }
                // Only the expected transitions are logged: CONNECTING to CONNECTED, CONNECTED to
                // DISCONNECTED and DISCONNECTING to DISCONNECTED. Every transition is still
                // dispatched below.
                if ((newState == BluetoothState.CONNECTED && oldState == BluetoothState.CONNECTING) || (newState == BluetoothState.DISCONNECTED && oldState == BluetoothState.CONNECTED)) {
                    CalleBexService2.this.log("listenBleEvent", null, EventSource.CSM, "onBluetoothStateChanged::" + newState.toString(), null, true);
                } else if (newState == BluetoothState.DISCONNECTED && oldState == BluetoothState.DISCONNECTING) {
                    CalleBexService2.this.log("listenBleEvent", null, EventSource.CSM, "onBluetoothStateChanged::" + newState.toString(), null, true);
                }
                CalleBexService2.this.dispatchBleStateChanged(newState, oldState);
            }

            @Override
            public final void onActionPerformed(EventValue event) {
                OtaOperation operation = EventConverter.toOperation(event.getEventByte());
                OtaState state = EventConverter.toState(event.getEventByte());
                OtaLogger.log(Log.DEBUG, "CalleBexService", "General action event [" + operation + ", " + state + "], registered callback: " + CalleBexService2.this.mBleEventCallback.size());
                // For engine start or stop and door lock or unlock, the vehicle data is read
                // first. Listeners hear these actions only from SynthesisReadCallback, after the
                // synthesis has been stored. Any other operation is logged and dispatched at once.
                if (Arrays.asList(new OtaOperation[]{OtaOperation.ENGINE_START, OtaOperation.ENGINE_STOP, OtaOperation.LOCK_DOORS, OtaOperation.UNLOCK_DOORS}).contains(operation)) {
                    CalleBexService2.this.getVehicleDataOnEvent(event);
                    return;
                }
                CalleBexService2.this.log("listenBleEvent", "Registered listeners:" + CalleBexService2.this.mBleEventCallback.size(), EventSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state, true);
                CalleBexService2.this.dispatchBleActionPerformed(operation, state);
            }
        });
    }

    /**
     * If the read cannot even start, for example because getBleManager throws or returns null, the
     * failure is logged as an exception. The action is still dispatched, so listeners do not miss
     * it.
     */
    final void getVehicleDataOnEvent(EventValue event) {
        try {
            getBleManager().readVehicleData(this.mUsedKey, true, getSecurityManager().getKey(), new SynthesisReadCallback(event));
        } catch (Exception e) {
            OtaOperation operation = EventConverter.toOperation(event.getEventByte());
            OtaState state = EventConverter.toState(event.getEventByte());
            log("listenBleEvent", "Registered listeners:" + this.mBleEventCallback.size(), EventSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Error:Exception", false);
            dispatchBleActionPerformed(operation, state);
        }
    }

    /**
     * Calls each registered listener directly on the calling thread, in HashMap order, and skips
     * null entries.
     */
    private void dispatchBleActionPerformed(OtaOperation operation, OtaState state) {
        for (BleListener bleListener : this.mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onActionPerformed(operation, state);
            }
        }
    }

    /**
     * Same delivery as dispatchBleActionPerformed, for state changes.
     */
    private void dispatchBleStateChanged(BluetoothState newState, BluetoothState oldState) {
        for (BleListener bleListener : this.mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onBluetoothStateChanged(newState, oldState);
            }
        }
    }

    /**
     * Decides whether an action error calls for setting the vehicle clock. With the time already
     * set, it logs and passes the error on. Otherwise NO_TIME_SET, KEY_INVALID, KEY_TOO_EARLY and
     * KEY_TOO_LATE start RTC configuration, and task runs once it succeeds, while any other error
     * is logged and passed on. Example: KEY_TOO_EARLY with the time unset configures the RTC, and
     * the callback never sees that error.
     */
    final void configureCsmTime( final String tag,  final BleErrorCallback callback,  final BleError error,  final Task task) {
        int i1 = flowIndex + 91 - 1;
        int i2 = 0;
        int i3 = i1 - 0 - 1;
        flowCounter = i3 % 128;
        // Breaking out of this block jumps to the time-already-set path at the end of the method.
        timeNotSet: {
            if ((i3 % 2 == 0 ? 1 : 0) != 1) {
                if ((this.isTimeSet ? 1 : 0) != 0) {
                    break timeNotSet;
                }
            } else {
                boolean isTimeSet = this.isTimeSet;
                int i4;
                try {
                    int i5 = 75 / 0;
                    i4 = isTimeSet ? 0 : 1;
                } catch (Throwable e1) {
                    throw e1;
                }
                if (i4 == 0) {
                    break timeNotSet;
                }
            }
            // Only these errors require the CSM time to be configured
            timeRequired: {
                // NO_TIME_SET skips the inner tests and goes straight to the RTC step. KEY_INVALID
                // also reaches it, by failing the next test.
                if ((error != BleError.NO_TIME_SET ? 0 : 1) == 0) {
                    int i4 = flowIndex;
                    int i5 = (i4 & 0x53) + (i4 | 0x53);
                    flowCounter = i5 % 128;
                    int i6 = i5 % 2;
                    if ((error != BleError.KEY_INVALID ? 4 : 84) == 4) {
                        int i7 = flowIndex;
                        int i8 = i7 & 0x4d;
                        int i9 = -(-(i7 ^ 0x4d | i8));
                        int i10 = ((i8 | i9) << 1) - (i9 ^ i8);
                        flowCounter = i10 % 128;
                        if ((i10 % 2 == 0 ? 1 : 0) != 0) {
                            BleError e1 = BleError.KEY_TOO_EARLY;
                            int i11;
                            try {
                                int length = ((Object[]) null).length;
                                i11 = error != e1 ? 68 : 20;
                            } catch (Throwable e2) {
                                throw e2;
                            }
                            if (i11 != 68) {
                                break timeRequired;
                            }
                        } else if ((error != BleError.KEY_TOO_EARLY ? 1 : 0) != 1) {
                            break timeRequired;
                        }
                        int i11 = flowCounter;
                        int i12 = ((i11 | 1) << 1) - (i11 ^ 1);
                        flowIndex = i12 % 128;
                        if ((i12 % 2 != 0 ? 1 : 0) != 1) {
                            if ((error != BleError.KEY_TOO_LATE ? 98 : 7) != 98) {
                                break timeRequired;
                            }
                        } else {
                            BleError e1 = BleError.KEY_TOO_LATE;
                            int i13;
                            try {
                                int i14 = 35 / 0;
                                i13 = error != e1 ? 0 : 1;
                            } catch (Throwable e2) {
                                throw e2;
                            }
                            if (i13 == 1) {
                                break timeRequired;
                            }
                        }
                        int i13 = flowIndex;
                        int i14 = i13 & 0x51;
                        int i15 = (i13 | 0x51) & ~i14;
                        int i16 = i14 << 1;
                        int i17 = ((i15 | i16) << 1) - (i15 ^ i16);
                        flowCounter = i17 % 128;
                        int i18 = i17 % 2;
                        // Reached for every other error. The clock is left alone and the error
                        // goes to the callback unchanged.
                        log(tag, "configureCsmTime", EventSource.EXTERNAL, "onSdkBleError::" + error, "No need to set time for this error", true);
                        if ((callback == null ? 1 : i2) == 0) {
                            int i19 = flowCounter + 67;
                            flowIndex = i19 % 128;
                            int i20 = i19 % 2;
                            callback.onBleError(error);
                            int i21 = flowCounter;
                            int i22 = i21 & 0xf;
                            int i23 = -(-(i21 ^ 0xf | i22));
                            int i24 = (i22 & i23) + (i23 | i22);
                            flowIndex = i24 % 128;
                            int i25 = i24 % 2;
                        }
                        int i19 = flowIndex;
                        int i20 = (i19 & 0x47) + (i19 | 0x47);
                        flowCounter = i20 % 128;
                        int i21 = i20 % 2;
                        return;
                    }
                }
            }
            // The vehicle may answer with a challenge through onTimeRevoked. setSecuredRtcTime
            // then sends the challenge to the server and hands on this same callback object.
            getBleManager().configureRtc(new RtcCallback(){

                @Override
                public final void onTimeRevoked( RtcTime rtcTime) {
                    OtaLogger.log(Log.DEBUG, "CalleBexService", "Rtc time revoked, Flag: " + rtcTime.getAction().toString() + ", random: " + rtcTime.getRandom() + ", time ok ? " + rtcTime.isTimeSet());
                    CalleBexService2.this.setSecuredRtcTime(rtcTime, this);
                }

                @Override
                public final void onRtcConfigured() {
                    OtaLogger.log(Log.INFO, "CalleBexService", "rtc time configured");
                    CalleBexService2.this.log(tag + "::configureCsmTime", null, EventSource.INTERNAL, "onRtcConfigured", "RTC has been configured next will be blocked", true);
                    // isTimeSet is raised before task runs. If the task's command fails again and
                    // comes back here, it takes the already-set path instead of configuring the
                    // RTC a second time.
                    CalleBexService2.this.isTimeSet = true;
                    if (task != null) {
                        task.execute();
                    }
                }

                @Override
                public final void onError( BleError bleError) {
                    CalleBexService2.this.log(tag + "::configureCsmTime", null, EventSource.INTERNAL, "onSdkBleError::" + bleError, null, false);
                    OtaLogger.log(Log.INFO, "CalleBexService", "Error during ask time validity ! " + bleError);
                    // The RTC failure replaces the original error in the callback, and task is not
                    // run.
                    if (callback != null) {
                        callback.onBleError(bleError);
                    }
                }
            });
            int i4 = flowIndex;
            int i5 = i4 & 0x31;
            int i6 = (i4 | 0x31) & ~i5;
            int i7 = i5 << 1;
            int i8 = (i6 & i7) + (i6 | i7);
            flowCounter = i8 % 128;
            int i9 = i8 % 2;
            return;
        }
        // With the time already set the RTC is not touched. The original error is logged and given
        // to the callback.
        log(tag, "configureCsmTime", EventSource.EXTERNAL, "onSdkBleError::" + error, "Time already set", true);
        if ((callback != null ? 33 : 65) == 33) {
            int i4 = flowIndex;
            int i5 = (i4 & 0x4a) + (i4 | 0x4a);
            int i6 = (i5 & ~0) + (i5 | 0xffffffff);
            flowCounter = i6 % 128;
            int i7 = i6 % 2 != 0 ? 1 : i2;
            callback.onBleError(error);
            if (i7 != 1) {
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e1) {
                    throw e1;
                }
            }
        }
        int i4 = flowIndex;
        int i5 = (i4 ^ 0x4b) - ~((i4 & 0x4b) << 1) - 1;
        flowCounter = i5 % 128;
        int i6 = i5 % 2;
    }

    /**
     * Only stores the NFC preference in the security manager, with no authentication check.
     */
    protected void setNfcEnabled( boolean enabled) {
        int i = flowCounter;
        int i1 = i & 0x43;
        int i2 = i ^ 0x43 | i1;
        int i3 = ((i1 | i2) << 1) - (i2 ^ i1);
        flowIndex = i3 % 128;
        int i4 = i3 % 2;
        getSecurityManager().setNfc(enabled);
        int i5 = flowCounter + 30 - 1;
        flowIndex = i5 % 128;
        int i6 = i5 % 2;
    }

    /**
     * One reading gives the callback both the signal strength and the vehicle battery level, or
     * else the BLE error. TOKENS_EMPTY is given when no manager can be built for the used key.
     */
    protected void readRssi( final BleReadRssiCallback bleReadRssiCallback) {
        int i = flowIndex;
        int i1 = (i ^ 0x5f | i & 0x5f) << 1;
        int i2 = -(~i & 0x5f | i & ~0x5f);
        int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
        flowCounter = i3 % 128;
        int i4 = i3 % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleReadRssiCallback != null) {
                bleReadRssiCallback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().readRssi(new RssiCallback() {
            @Override public final void onRssiRead(int rssi, int batteryLevel) {
                if (bleReadRssiCallback != null) {
                    bleReadRssiCallback.onRssiRead(rssi, batteryLevel);
                }
            }

            @Override public final void onError(BleError bleError) {
                if (bleReadRssiCallback != null) {
                    bleReadRssiCallback.onBleError(bleError);
                }
            }
        });
        int i5 = flowCounter;
        int i6 = i5 | 0x37;
        int i7 = i6 << 1;
        int i8 = -(~(i5 & 0x37) & i6);
        int i9 = (i7 ^ i8) + ((i8 & i7) << 1);
        flowIndex = i9 % 128;
        if ((i9 % 2 != 0 ? 5 : 35) != 35) {
            try {
                ((CalleBexService2) null).superHashCode();
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Stops RSSI reading when a manager can be built. Without one, nothing happens and no error is
     * reported.
     */
    protected void stopReadRssi() {
        int i = flowCounter;
        int i1 = i & ~0x1d | ~i & 0x1d;
        int i2 = 1;
        int i3 = -(-((i & 0x1d) << 1));
        int i4 = ((i1 | i3) << 1) - (i3 ^ i1);
        flowIndex = i4 % 128;
        int i5 = i4 % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() != null) {
            getBleManager().stopRssi();
        }
        int i6 = flowCounter;
        int i7 = (i6 & 0x1f) + (i6 | 0x1f);
        flowIndex = i7 % 128;
        if ((i7 % 2 == 0 ? 0 : i2) != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }
    /**
     * Returns the single BleManager for the key in use and creates it on first need. Under locker
     * it refuses while a key is being ended, fills mUsedKey from the active key if it is empty,
     * and builds the manager from that key's virtual key. It returns null when no virtual key is
     * found. It throws IllegalStateException with no active key and RuntimeException without BLE
     * support.
     */
    private BleManager getBleManager() {
        BleManager bleManager;
        synchronized (this.locker) {
            if (isDeviceSupportBle()) {
                // Every BLE command is refused while endingBooking is set. The check comes first,
                // so even an existing manager is not returned.
                if (this.endingBooking) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "Key is being ended, please wait for response to this command before any further operations");
                    throw new IllegalStateException("Key is being ended, please wait for response to this command before any further operations");
                }

                if (this.mBleManager == null) {

                    if (this.mUsedKey == null) {
                        // The active key stands in only while nothing was switched to. A later
                        // switchToKey replaces it after killBluetooth.
                        Key activeKey = ActiveKeyStore.findActive();
                        if (activeKey == null) {
                            OtaLogger.log(Log.ERROR, "CalleBexService", "No enabled and used key found, create and enable a key first, or switch to an enabled key");
                            throw new IllegalStateException("No enabled and used key found, create and enable a key first, or switch to an enabled key");
                        }
                        setUsedKey(activeKey);
                    }
                    // Only the address is taken from this virtual key. The lookup passes false,
                    // while the action methods pass true when fetching the token they send.
                    VirtualKey virtualKey = KeyLookup.find(this.mUsedKey, false);
                    if (virtualKey != null) {
                        // The manager is tied to this address and to the Google client.
                        // listenBleEvent is wired right after, once per manager.
                        this.mBleManager = new BleManager(this, virtualKey.getAddress(), this.googleApiClient);
                        listenBleEvent();
                    } else {
                        // mBleManager stays null, so the next call searches again, and callers
                        // report TOKENS_EMPTY.
                        OtaLogger.log(Log.ERROR, "CalleBexService", "The key used right now does not seems to be enabled");
                    }
                }
                bleManager = this.mBleManager;
            } else {
                throw new RuntimeException("Trying to use a Bluetooth Low Energy feature on Android SDK API < 18");
            }
        }
        return bleManager;
    }

    /**
     * The notification used when the app gives none. From Android 8 on it is posted on the
     * service's own channel, which startForeground requires.
     */
    private Notification buildDefaultNotification() {
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists updates that channel instead of adding a
            // second one, so repeated calls keep a single channel.
            manager.createNotificationChannel(new NotificationChannel(TAG, CLASS_NAME, NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(TAG);
        }
        return builder.build();
    }

    /**
     * Puts the service in the foreground so that the OS does not kill it.
     */
    private void startKeepServiceAlive() {
        int i = flowIndex;
        int i1 = i & 3;
        int i2 = i1 + (i ^ 3 | i1);
        flowCounter = i2 % 128;
        int i3 = i2 % 2;
        customNotification: {
            Notification notification;
            int i4;
            try {
                try {
                    // The app supplies the notification when its Application class implements
                    // OtaNotificationInterface. A ClassCastException falls through to the default
                    // notification after this block, and a null notification also gets the
                    // default.
                    notification = ((OtaNotificationInterface) getApplication()).getNotification();
                    i4 = notification == null ? 15 : 22;
                } catch (ClassCastException e) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "The Application class from the project does not implement the OtaNotificationInterface class");
                    break customNotification;
                }
            } catch (Throwable th) {
                OtaLogger.log(Log.WARN, "CalleBexService", "Notification was set to null, using Default notification object!");
                Notification defaultNotification;
                // Above JELLY_BEAN the builder with the SDK channel is used. Older releases get an
                // empty Notification.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    defaultNotification = buildDefaultNotification();
                    int i5 = flowIndex;
                    int i6 = i5 ^ 0x2b;
                    int i7 = (i5 & 0x2b | i6) << 1;
                    int i8 = -i6;
                    int i9 = ((i7 | i8) << 1) - (i7 ^ i8);
                    flowCounter = i9 % 128;
                    if (i9 % 2 == 0) {}
                } else {
                    defaultNotification = new Notification();
                    int i5 = flowIndex;
                    int i6 = (i5 ^ 0x35 | i5 & 0x35) << 1;
                    int i7 = -(~i5 & 0x35 | i5 & ~0x35);
                    int i8 = ((i6 | i7) << 1) - (i7 ^ i6);
                    flowCounter = i8 % 128;
                    int i9 = i8 % 2;
                }
                // The same notification id is used on every path, so a later call replaces the
                // earlier foreground notification instead of adding one.
                startForeground(5198913, defaultNotification);
                throw th;
            }
            if (i4 == 15) {
                int i5 = flowCounter;
                int i6 = i5 ^ 0x2f;
                int i7 = (i5 & 0x2f | i6) << 1;
                int i8 = -i6;
                int i9 = (i7 & i8) + (i7 | i8);
                flowIndex = i9 % 128;
                int i10 = i9 % 2;
                OtaLogger.log(Log.WARN, "CalleBexService", "Notification was set to null, using Default notification object!");
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    notification = buildDefaultNotification();
                    int i11 = flowCounter;
                    int i12 = ((i11 | 0x13) << 1) - (i11 ^ 0x13);
                    flowIndex = i12 % 128;
                    int i13 = i12 % 2;
                } else {
                    notification = new Notification();
                    int i11 = flowIndex;
                    int i12 = i11 ^ 0x43;
                    int i13 = (i11 & 0x43) << 1;
                    int i14 = (i12 & i13) + (i13 | i12);
                    flowCounter = i14 % 128;
                    int i15 = i14 % 2;
                }
            }
            startForeground(5198913, notification);
            int i5 = flowIndex;
            int i6 = i5 & 0x13;
            int i7 = i6 + (i5 ^ 0x13 | i6);
            flowCounter = i7 % 128;
            if ((i7 % 2 == 0 ? 0 : 1) != 1) {
                try {
                    int length = ((Object[]) null).length;
                    return;
                } catch (Throwable th) {
                    throw th;
                }
            }
            return;
        }
        OtaLogger.log(Log.WARN, "CalleBexService", "Notification was set to null, using Default notification object!");
        Notification build;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            build = buildDefaultNotification();
            int i4 = flowIndex;
            int i5 = (i4 & 0x4f) + (i4 | 0x4f);
            flowCounter = i5 % 128;
            if (i5 % 2 == 0) {}
        } else {
            build = new Notification();
            int i4 = flowIndex;
            int i5 = i4 & 0x27;
            int i6 = ((i4 | 0x27) & ~i5) - ~-(-(i5 << 1)) - 1;
            flowCounter = i6 % 128;
            if (i6 % 2 == 0) {}
        }
        startForeground(5198913, build);
        int i4 = flowCounter;
        int i5 = (i4 & ~0x47 | ~i4 & 0x47) - ~((i4 & 0x47) << 1) - 1;
        flowIndex = i5 % 128;
        if ((i5 % 2 != 0 ? 55 : 85) != 85) {
            try {
                ((CalleBexService2) null).superHashCode();
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * stopForeground(true) also removes the notification. Failures are ignored, so the method can
     * be called when the service was never in the foreground.
     */
    private void stopKeepServiceAlive() {
        int i = flowCounter;
        int i1 = ((i | 0xe) << 1) - (i ^ 0xe) + 0 - 1;
        flowIndex = i1 % 128;
        int i2 = i1 % 2;
        try {
            stopForeground(true);
        } catch (Exception e) {
            return;
        }
        int i3 = flowIndex + 70 - 1;
        flowCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Will return an OtaKey matching the given ids if SDK is authenticated.
     * @param otaId OTA id of the key to look for
     * @param extId external id of the key to look for
     * @return the matching OtaKey
     */
    public OtaKey getOtaKey(Long otaId, String extId) {
        int i = flowIndex;
        int i1 = i ^ 0x47;
        int i2 = ((i & 0x47 | i1) << 1) - i1;
        flowCounter = i2 % 128;
        authenticated: {
            if ((i2 % 2 == 0 ? 94 : 19) != 19) {
                boolean isAuthenticated = getSecurityManager().isAuthenticated();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
                if (!isAuthenticated) {
                    break authenticated;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break authenticated;
            }
            // An otaId alone, an extId alone, or both are accepted. Only both null is rejected,
            // and only when the SDK is authenticated.
            if ((otaId == null ? 0 : 1) != 1) {
                int i3 = flowIndex;
                int i4 = i3 | 0x3f;
                int i5 = (i4 << 1) - (~(i3 & 0x3f) & i4);
                flowCounter = i5 % 128;
                int i6 = i5 % 2;
                if (extId == null) {
                    throw new IllegalArgumentException("otaId or extId should be present");
                }
            }
            // A key that is not found is passed to the converter as null.
            OtaKey key = VehicleDataConverter.convert(KeyLookup.find(otaId, extId));
            int i3 = flowCounter + 118 - 1;
            flowIndex = i3 % 128;
            int i4 = i3 % 2;
            return key;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Queues a LogTask so that the write happens on the database thread. The single worker keeps
     * entries in call order, after any database task queued before them.
     */
    final synchronized void log( final String tag,  final String method, final EventSource eventSource,  final String event,  final String message, final boolean visible) {
        this.databaseExecutor.execute(new LogTask(this, method, eventSource, message, tag, event, visible));
        int i = flowIndex;
        int i1 = (i & 0x47) + (i | 0x47);
        flowCounter = i1 % 128;
        int i2 = i1 % 2;
    }

    /**
     * On startup every stored LogAction is set back to SyncState.NEW in one update. An empty table
     * or an exception changes nothing.
     */
    private void resetLogState() {
        this.databaseExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    List<LogAction> actions = new Select().from(LogAction.class).execute();
                    if (actions != null) {
                        if (!actions.isEmpty()) {
                            LogActionDao.updateSyncState(actions, SyncState.NEW);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        int i = flowIndex;
        int i1 = (i & 0x2b) + (i | 0x2b);
        flowCounter = i1 % 128;
        if ((i1 % 2 == 0 ? 1 : 0) != 0) {
            try {
                int i2 = 96 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * When the adapter is switched off, the link is dropped and the foreground notification
     * removed. If getBleManager throws or gives null, the exception is caught and only the
     * foreground mode is ended.
     */
    @Override
    public void onBluetoothOff() {
        int i = flowIndex + 24;
        int i1 = (i & ~0) + (i | 0xffffffff);
        flowCounter = i1 % 128;
        int i2 = i1 % 2 == 0 ? 27 : 62;
        int i3 = 0;
        disconnected: {
            try {
                if (i2 != 27) {
                    getBleManager().disconnect();
                    stopKeepServiceAlive();
                    break disconnected;
                }
                getBleManager().disconnect();
                stopKeepServiceAlive();
            } catch (Exception e) {
                stopKeepServiceAlive();
                return;
            }
            try {
                try {
                    int i4 = 85 / 0;
                } catch (Exception e) {
                    return;
                }
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = flowIndex;
        int i5 = i4 & 0x77;
        int i6 = -(-(i4 ^ 0x77 | i5));
        int i7 = (i5 ^ i6) + ((i6 & i5) << 1);
        flowCounter = i7 % 128;
        if ((i7 % 2 != 0 ? 1 : i3) != 1) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    // events from CSM
    @Override
    public void onNfcAction(EventValue nfcEvent, VehicleSynthesis synthesis) {
        int i = flowIndex + 43;
        flowCounter = i % 128;
        // The event byte and the synthesis are converted once, and the same objects go to every
        // registered NFC callback. The synthesis is stored only after all callbacks have run, by
        // saveSynthesis, which ignores a null synthesis or one without VIN.
        OtaEvent event = EventConverter.toOtaEvent(nfcEvent.getEventByte());
        OtaVehicleData vehicleData = VehicleDataConverter.toVehicleData(synthesis);
        Iterator<NfcEventCallback> nfcCallbacks = mNfcEventCallback.values()
                .iterator();
        flowIndex = (flowCounter + 59) % 128;
        while (nfcCallbacks.hasNext())
        {
            int k = flowCounter + 5;
            flowIndex = k % 128;
            NfcEventCallback callback = nfcCallbacks.next();
            if (k % 2 != 0)
            {
                ((CalleBexService2) null).superHashCode();
            }
            if (callback != null)
            {
                int m = flowIndex + 109;
                flowCounter = m % 128;
                callback.onNfcEvent(event, vehicleData);
                if (m % 2 == 0)
                {
                    int i1 = 15 / 0;
                }
            }
            flowIndex = (flowCounter + 57) % 128;
        }

        saveSynthesis(synthesis);
        flowCounter = (flowIndex + 15) % 128;
    }

    /**
     * Configures the network timeouts of the API and stores the values.
     *
     * @param connectTimeout - Timeout between 8 and 60
     * @param readTimeout - Timeout between 8 and 60
     * @return true if timeouts are configured. False if they are unchanged or a parameter is out of the min max value.
     */
    public boolean configureNetworkTimeouts(int connectTimeout, int readTimeout) {
        int i = flowIndex + 65;
        flowCounter = i % 128;

        // Only when both stored values equal the request is the call refused as unchanged. A
        // change to either one goes on to the range checks.
        long storedReadTimeout = getSecurityManager().getReadTimeout(COMMAND_DELAY_MAX);
        if (i % 2 == 0)
        {
            ((CalleBexService2) null).superHashCode();
        }
        if (storedReadTimeout == readTimeout)
        {
            flowCounter = (flowIndex + 89) % 128;
            if (getSecurityManager().getConnectTimeout(BETWEEN_CMD_DELAY_MAX) == connectTimeout)
            {
                flowIndex = (flowCounter + 47) % 128;
                OtaLogger.log(Log.WARN, CLASS_NAME, "Same value referenced for timeouts, no need to initialize again!");
                flowIndex = (flowCounter + 23) % 128;
                return false;
            }
        }
        long connectTimeoutLong = connectTimeout;
        // Bounds are inclusive. Example: connect 30 and read 65 passes the connect checks, fails
        // the read maximum and returns false with the read warning. Connect 5 fails at once with
        // the connect warning.
        if (connectTimeoutLong <= MAX_CONNECT_TIMEOUT)
        {
            flowCounter = (flowIndex + 9) % 128;
            if (connectTimeoutLong >= MIN_CONNECT_TIMEOUT)
            {
                long readTimeoutLong = readTimeout;
                if (readTimeoutLong <= MAX_READ_TIMEOUT)
                {
                    flowIndex = (flowCounter + 97) % 128;
                    if (readTimeoutLong >= MIN_READ_TIMEOUT)
                    {
                        // The values are stored before mApi is reconfigured, so the next call
                        // compares against them.
                        getSecurityManager().setReadTimeout(readTimeoutLong);
                        getSecurityManager().setConnectTimeout(connectTimeoutLong);
                        mApi.configureNetworkTimeouts(connectTimeout, readTimeout);
                        flowCounter = (flowIndex + 83) % 128;
                        return true;
                    }
                }
                OtaLogger.log(Log.WARN, CLASS_NAME, "Read timeout not in min max value (8<<Value<<60");
                int i3 = flowCounter + 49;
                flowIndex = i3 % 128;
                if (i3 % 2 != 0)
                {
                    ((CalleBexService2) null).superHashCode();
                }
                return false;
            }
        }
        OtaLogger.log(Log.WARN, CLASS_NAME, "Connect timeout not in min max value (8<<Value<<60");
        flowIndex = (flowCounter + 25) % 128;
        return false;
    }

    /**
     * Enables or disables the use of the phone GPS position.
     *
     * @param gpsType - if true, the phone GPS will be used
     */
    protected void enablePhoneGpsPosition(boolean gpsType) {
        // Only stores the GPS flag in the security manager, with no authentication check.
        flowIndex = (flowCounter + 65) % 128;
        getSecurityManager().setPhoneGpsEnabled(gpsType);
        flowCounter = (flowIndex + 125) % 128;
    }

    /**
     * Counts the virtual keys stored for the key found by otaId or extId. It returns -1 for a null
     * argument or an unknown key, 0 when the query gives null, and the row count otherwise. It
     * needs no authentication.
     */
    protected int getRemainingTokenAmount(OtaKey otaKey) {
        int i = flowIndex + 111;
        flowCounter = i % 128;

        if (otaKey != null)
        {
            Model key = KeyLookup.findKey(otaKey.getOtaId(), otaKey.getExtId());
            if (key == null)
            {
                flowIndex = (flowCounter + 43) % 128;
                flowIndex = (flowCounter + 31) % 128;
                return -1;
            }
            long extractId = key.getId().longValue();
            List<VirtualKey> listToken = new Select().from(VirtualKey.class).where("Key = ?", extractId).execute();

            if (listToken == null)
            {
                flowCounter = (flowIndex + 9) % 128;
                return 0;
            }

            int size = listToken.size();
            int j3 = flowCounter + 103;
            flowIndex = j3 % 128;
            if (j3 % 2 != 0)
            {
                int k3 = 21 / 0;
            }
            return size;
        }
        else
        {
            int l1 = flowCounter + 27;
            flowIndex = l1 % 128;
            if (l1 % 2 != 0)
            {
                ((CalleBexService2) null).superHashCode();
            }
            return -1;
        }
    }

    /**
     * For a known key every stored virtual key is deleted and true is returned. A null argument
     * returns false. No authentication is checked.
     */
    protected boolean cleanTokens(OtaKey key) {
        int j = flowCounter + 19;
        flowIndex = j % 128;

        if (key != null)
        {
            Model keyObject = KeyLookup.findKey(key.getOtaId(), key.getExtId());
            if (keyObject != null)
            {
                long extractId = keyObject.getId().longValue();
                RecordDeleter.deleteTokens(extractId);
                flowCounter = (flowIndex + 5) % 128;
                return true;
            }

            int k2 = flowCounter + 61;
            flowIndex = k2 % 128;
            return k2 % 2 != 0;
        }
        else
        {
            flowCounter = (flowIndex + 19) % 128;
            flowIndex = (flowCounter + 15) % 128;
            return false;
        }
    }

    /**
     * The Google client callbacks do no work here besides updating the counters.
     */
    @Override
    public void onConnected(Bundle bundle) {
        flowIndex = (flowCounter + 107) % 128;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        int j = flowIndex + 53;
        flowCounter = j % 128;
        if (j % 2 == 0)
        {
            int k = 76 / 0;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        flowCounter = (flowIndex + 91) % 128;
    }

    /**
     * Finishes an action event whose vehicle data had to be read first. It stores the synthesis
     * with the event's operation, state, door state and action id, logs it, then dispatches the
     * action. When the manager is busy, it retries through run on a new thread.
     */
    final class SynthesisReadCallback
            implements BleSynthesisCallback, Runnable {

        final EventValue event;

        @Override
        public void onSynthesisRead(VehicleSynthesis synthesis)
        {
            OtaLogger.log(Log.DEBUG, CLASS_NAME, "Vehicle synthesis read, saving...");
            OtaOperation performedOperation = EventConverter.toOperation(event.getEventByte());
            OtaState state = EventConverter.toState(event.getEventByte());
            if (synthesis != null && synthesis.getRawSynthesis() != null)
            {
                // parsing doors
                DoorsState doorsState = EventConverter.toDoorsState(synthesis.getVehicleState(), event.getEventByte());
                synthesis.setOperation(performedOperation);
                synthesis.setState(state);
                synthesis.setDoorsState(doorsState);
                synthesis.setActionId(event.getActionId());

                // The engine-running flag comes from the event, not from the read. Only a
                // successful ENGINE_START marks the engine running; every other operation or state
                // marks it stopped.
                if (performedOperation == OtaOperation.ENGINE_START && state == OtaState.OK)
                {
                    synthesis.getVehicleState().setEngineRunning(true);
                }
                else
                {
                    synthesis.getVehicleState().setEngineRunning(false);
                }

                // saving synthesis
                saveSynthesis(synthesis);
            }
            String synthesisStringLog;
            if (synthesis == null || synthesis.getRawSynthesis() == null) {
                synthesisStringLog = "Error";
            }
            else
            {
                synthesisStringLog = synthesis.getRawSynthesis();
            }
            log("listenBleEvent", "Registered listeners:" + mNfcEventCallback.size(),
                    EventSource.CSM, "onActionPerformed", "Op:" + performedOperation + ",St:" + state + ",Synth:" + synthesisStringLog,
                    false);
            // Dispatched whether or not the read gave data, so listeners hear every action.
            dispatchBleActionPerformed(performedOperation, state);
        }

        @Override
        public void onSynthesisReadError(final BleError error) {
            // OPERATION_IN_PROGRESS does not end the handling. A worker thread waits for the
            // manager and a new read is issued with this same callback, so the cycle can repeat
            // until a read goes through.
            if (error == BleError.OPERATION_IN_PROGRESS) {
                Thread synthesisReadThread = new Thread(SynthesisReadCallback.this);
                synthesisReadThread.start();
            } else {
                OtaLogger.log(Log.DEBUG, CLASS_NAME, "Cannot read synthesis because: " + error.toString());
                OtaOperation performedOperation = EventConverter.toOperation(event.getEventByte());
                OtaState state = EventConverter.toState(event.getEventByte());

                log("listenBleEvent", "Registered listeners:" + mNfcEventCallback.size(),
                        EventSource.CSM, "onActionPerformed", "Op:" + performedOperation + ",St:" + state + ",Error:" + error, false);
                dispatchBleActionPerformed(performedOperation, state);
            }
            return;
        }

        @Override
        public void run() {
            // waits until the running BLE operation is over before retrying
            while (getBleManager().isBusy())
            {
                try
                {
                    Thread.sleep(TIMEOUT_NFC_ERROR_POLL_INTERVAL);
                }
                catch(InterruptedException exception) { }
            }
            // The retry is posted to the main thread rather than started from this worker thread.
            mainThread.post(new SynthesisRetryTask(this));
            return;
        }

        private SynthesisReadCallback(EventValue event)
        {
            this.event = event;
        }

    }

    /**
     * Reads the synthesis again for the same event, once the BLE manager is free.
     */
    final class SynthesisRetryTask implements Runnable {
        private final SynthesisReadCallback callback;

        SynthesisRetryTask(SynthesisReadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // mUsedKey is read when the task runs, so a key switched in the meantime is the one
            // sent.
            getBleManager().readVehicleData(mUsedKey, true, getSecurityManager().getKey(), callback);
        }
    }

    /**
     * Plain setter. It neither drops nor builds a BleManager, so callers that change keys call
     * killBluetooth first when a manager may exist.
     */
    final void setUsedKey(Key key) {
        this.mUsedKey = key;
    }

    /**
     * After a link loss: the service no longer needs to stay in the foreground.
     */
    final void handleDisconnection() {
        stopKeepServiceAlive();
    }


    // called on a null reference to raise a NullPointerException
    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Sends the unlock with the session token, the used key and its token looked up with the true
     * flag. The result comes back through UnlockDoorsListener, which also gets confirmable and
     * syncScreen. A missing manager or token gives TOKENS_EMPTY when a callback is given.
     */
    protected void unlockDoors(boolean confirmable, final boolean syncScreen, final BleUnlockDoorsCallback bleCallback) {
        if (getSecurityManager().isAuthenticated()) {
            
            if (getBleManager() != null) {
                
                VehicleAction vehicleAction = VehicleAction.UNLOCK_DOORS;
                
                // From CSM version 12 on, an unlock without screen sync does not start the authentication
                if (csmVersion != null && csmVersion >= 12 && !syncScreen) {
                    vehicleAction = VehicleAction.UNLOCK_DOORS_NO_AUTH_START;
                }
                
                // Find the virtual key of the key in use
                VirtualKey requestedKey = KeyLookup.find(mUsedKey, true);

                if (requestedKey != null)
                    getBleManager().performAction(confirmable, getSecurityManager().getSessionToken(), vehicleAction, mUsedKey, requestedKey, new UnlockDoorsListener(this, bleCallback, confirmable, syncScreen));
                else
                if (bleCallback != null)
                    bleCallback.onBleError(BleError.TOKENS_EMPTY);
            } else {
                if (bleCallback != null)
                    bleCallback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else
            throw new CoreException("The SDK is not authenticated.");
    }
    
    /**
     * Same flow as unlockDoors, with LOCK_DOORS and no choice based on the CSM version.
     */
    protected void lockDoors(boolean confirmable, final BleLockDoorsCallback bleCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null) {
                
                // Find the virtual key of the key in use
                VirtualKey requestedKey = KeyLookup.find(mUsedKey, true);
                
                // Use that key to send the command
                if (requestedKey != null)
                    getBleManager().performAction(confirmable, getSecurityManager().getSessionToken(), VehicleAction.LOCK_DOORS, mUsedKey, requestedKey, new LockDoorsListener(this, bleCallback, confirmable));
                else {
                    if (bleCallback != null)
                        bleCallback.onBleError(BleError.TOKENS_EMPTY);
                }
                
            } else {
                if (bleCallback != null)
                    bleCallback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else
            throw new CoreException("The SDK is not authenticated.");
    }
    
    /**
     * Same flow as lockDoors, with UNNAMED_ACTION_ONE and ActionOneListener.
     */
    protected void unnamedActionOne(boolean confirmable, final BleUnnamedActionOneCallback bleCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null) {
                VirtualKey requestedKey = KeyLookup.find(mUsedKey, true);
                
                if (requestedKey != null)
                    getBleManager().performAction(confirmable, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_ONE, mUsedKey, requestedKey, new ActionOneListener(this, bleCallback, confirmable));
                else {
                    if (bleCallback != null)
                        bleCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            } else {
                if (bleCallback != null)
                    bleCallback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else
            throw new CoreException("The SDK is not authenticated.");
    }
    
    /**
     * Same flow as lockDoors, with UNNAMED_ACTION_TWO and ActionTwoListener.
     */
    protected void unnamedActionTwo(boolean confirmable, final BleUnnamedActionTwoCallback bleCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null) {
                VirtualKey requestedKey = KeyLookup.find(mUsedKey, true);
                if (requestedKey != null) {
                    getBleManager().performAction(confirmable, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_TWO, mUsedKey, requestedKey, new ActionTwoListener(this, bleCallback, confirmable));
                } else {
                    if (bleCallback != null)
                        bleCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            } else {
                if (bleCallback != null)
                    bleCallback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }
    
    /**
     * Same flow as lockDoors, with UNNAMED_ACTION_THREE and ActionThreeListener.
     */
    protected void unnamedActionThree(boolean confirmable, final BleUnnamedActionThreeCallback bleCallback) {
        if (getSecurityManager().isAuthenticated()) {
            if (getBleManager() != null) {
                VirtualKey requestedKey = KeyLookup.find(mUsedKey, true);
                if (requestedKey != null)
                    getBleManager().performAction(confirmable, getSecurityManager().getSessionToken(), VehicleAction.UNNAMED_ACTION_THREE, mUsedKey, requestedKey, new ActionThreeListener(this, bleCallback, confirmable));
                else {
                    if (bleCallback != null)
                        bleCallback.onBleError(BleError.TOKENS_EMPTY);
                }
            } else {
                if (bleCallback != null)
                    bleCallback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else
            throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Opens an authenticated session.
     * <p>If the SDK is already authenticated, the callback is notified right away.</p>
     *
     * @param otaSessionRequest session request
     * @param authReceiver      authentication receiver
     */
    protected void openSession(OtaSessionRequest otaSessionRequest, final AuthenticateCallback authReceiver) {
        // The request is checked before authentication, unlike the key and vehicle operations, so
        // a bad request always throws IllegalArgumentException.
        if (otaSessionRequest == null || !otaSessionRequest.isValid()) {
            final String message = otaSessionRequest == null ? "OtaSessionRequest object cannot be null" : "OtaSessionRequest has missing mandatory fields";
            throw new IllegalArgumentException(message);
        }
        if (!getSecurityManager().isAuthenticated()) {
            openInternalSession(otaSessionRequest, authReceiver);
        } else if (authReceiver != null) {
            authReceiver.onAuthenticated();
        }
    }

    /**
     * Do open session.
     * @param otaSessionRequest session request
     * @param authReceiver authentication receiver
     */
    private void openInternalSession(final OtaSessionRequest otaSessionRequest, final AuthenticateCallback authReceiver) {
        SdkSessionRequest request = new SdkSessionRequest(otaSessionRequest);
        // The device language is sent with the request.
        request.setLocale(Locale.getDefault().getLanguage());
        // The device token is stored before the request, so it stays stored even when the call
        // fails.
        getSecurityManager().storeDeviceToken(otaSessionRequest.getDeviceToken());
        mApi.openSession(request, new ResultCallback() {
            @Override
            public void failure(HttpStatus statusCode, ApiCode errorCode) {
                // Failures go through dispatchApiFailure, which can wipe all SDK data on an
                // access-denied or invalid-key answer.
                dispatchApiFailure(authReceiver, statusCode, errorCode);
            }

            @Override
            public void success(Object data) {
                // Nothing in this callback sets the authenticated flag. It only reports that the
                // call succeeded.
                if (authReceiver != null) {
                    authReceiver.onAuthenticated();
                }
            }
        });
    }

    /**
     * Closes current session.
     * <p>This operation is synchronous.</p>
     */
    protected void closeSession() {
        // Closing is the reset inside getAccessDeviceToken(true). The returned token is discarded.
        getAccessDeviceToken(true);
    }

    /**
     * Returns the access token for the active security session.
     *
     * <p>This is a synchronous operation.</p>
     *
     * @return token String or null
     */
    protected String getAccessDeviceToken() {
        return getAccessDeviceToken(false);
    }

    /**
     * Returns the access token for the active security session.
     * <p>If specified, resets the SDK values first.</p>
     *
     * <p>This is a synchronous operation.</p>
     *
     * @param closeSession if true, close current session
     * @return token String or null
     */
    protected String getAccessDeviceToken(final boolean closeSession) {
        // resetSdkValues runs first, so the token is read after keys, vehicles and authentication
        // have been cleared.
        if (closeSession) {
            resetSdkValues();
        }
        return getSecurityManager().getAccessDeviceToken();
    }

    /**
     * Get vehicle syntheses received for a specific {@link OtaKey} object.
     * <p>If there is no vehicle data available, an empty list is converted.</p>
     * <p>This is a synchronous call.</p>
     *
     * <p>Throws a {@link CoreException} if SDK is not authenticated.</p>
     *
     * @param otaKey Key object providing the otaId
     * @return {@link List} of {@link OtaVehicleData}
     */
    protected List<OtaVehicleData> getVehicleDataHistory(final OtaKey otaKey) {
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");

        List<VehicleSynthesis> synthesisList = null;

        // Only a null otaKey throws. A missing otaId, an unknown key, a key without vehicle or no
        // rows all give an empty list, so the converter never receives null.
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");

        } else {

            // Check otaId value
            if (otaKey.getOtaId() == null) {
                OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "otaId is null in given object, abort command");
                synthesisList = new ArrayList<>();
            } else {

                // Find Key entity in DB
                Key key = ActiveKeyStore.findByOtaId(otaKey.getOtaId());
                if (key == null) {
                    // OtaKey object otaId don't have associated key in database
                    OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "No key found with given parameter, abort command");
                    synthesisList = new ArrayList<>();

                } else if (key.getVehicle() == null) {
                    OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "Vehicle is null in Key object");
                    synthesisList = new ArrayList<>();

                } else {

                    // Find VehicleSynthesis entity in DB
                    final long vehicleId = key.getVehicle().getId();
                    // Newest entries first, by descending _id.
                    synthesisList = new Select().from(VehicleSynthesis.class)
                            .where("Vehicle = ?", vehicleId)
                            .orderBy("_id DESC")
                            .execute();

                    if (synthesisList == null || synthesisList.size() == 0) {
                        // No vehicle syntheses available
                        OtaLogger.log(Log.WARN, "VehicleSynthesisService", "No vehicle data history found");
                        synthesisList = new ArrayList<>();
                    }
                }
            }
        }
        // Convert VehicleSynthesis entity object list to OtaVehicleData object list
        return VehicleDataConverter.toVehicleDataList(synthesisList);
    }

    /**
     * Get last vehicle data received for a specific {@link OtaKey} object.
     * <p>If there is no data available, null is converted.</p>
     * <p>This is a synchronous call.</p>
     *
     * <p>Throws a {@link CoreException} if SDK is not authenticated.</p>
     *
     * @param otaKey Key object providing the otaId
     * @return last vehicle synthesis
     */
    protected OtaLastVehicleData getLastVehicleData(final OtaKey otaKey) {
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");

        LastVehicleSynthesis lastVehicleSynthesis = null;

        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");

        } else {

            // Check otaId value
            if (otaKey.getOtaId() == null) {
                // Unlike getVehicleDataHistory, a null otaId throws here instead of giving an
                // empty result.
                throw new IllegalArgumentException("otaId is null in given object, abort command");
            } else {

                // Find Key entity in DB
                Key key = ActiveKeyStore.findByOtaId(otaKey.getOtaId());
                // An unknown key, a missing vehicle or missing last data leaves null, which the
                // converter receives.
                if (key == null) {
                    // OtaKey object otaId don't have associated key in database
                    OtaLogger.log(Log.ERROR, "LastVehicleSynthesisService", "No key found with given parameter, abort command");

                } else if (key.getVehicle() == null) {
                    OtaLogger.log(Log.WARN, "LastVehicleSynthesisService", "Last vehicle data not available");

                } else {

                    // Get LastVehicleSynthesis object if available
                    if (key.getVehicle().getLastSynthesis() != null) {
                        lastVehicleSynthesis = key.getVehicle().getLastSynthesis();
                    } else {
                        OtaLogger.log(Log.WARN, "LastVehicleSynthesisService", "Last vehicle data not available");
                    }
                }
            }
        }

        // Convert LastVehicleSynthesis entity object to OtaLastVehicleData object
        return VehicleDataConverter.toLastVehicleData(lastVehicleSynthesis);
    }

    /**
     * Get vehicle syntheses received for a specific {@link OtaKey} object.
     * <p>This is an asynchronous call run on the database executor.</p>
     *
     * <p>Throws a {@link CoreException} if SDK is not authenticated.</p>
     *
     * @param otaKey   Key object providing the otaId
     * @param callback loader notified with the result
     */
    protected void getVehicleDataHistory(final OtaKey otaKey, final DataLoader<List<OtaVehicleData>> callback) {
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");

        // Runs the synchronous lookup on the database thread, after all work queued earlier. The
        // lookup checks authentication again at that later time.
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception here, for example for a null otaKey or a session closed after
                // queuing, is logged and the callback gets null.
                List<OtaVehicleData> history;
                try {
                    history = getVehicleDataHistory(otaKey);
                } catch (RuntimeException e) {
                    OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "getVehicleDataHistory::Error::" + e.getMessage());
                    history = null;
                }
                final List<OtaVehicleData> resultSynthesis = history;

                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onDataLoaded(resultSynthesis);
                    }
                });
            }
        });
    }

    /**
     * Create or retrieve the {@link OtaSecurityManager} associated to this service.
     *
     * @return security manager
     */
    OtaSecurityManager getSecurityManager() {
        // Created lazily, without locking. Every authentication check in the service goes through
        // this one instance.
        if (mOtaSecurityManager == null) {
            mOtaSecurityManager = new OtaSecurityManager();
        }
        return mOtaSecurityManager;
    }


    /**
     * Checks if the hosting device is supporting BLE protocol.
     *
     * @return true if supported
     */
    public boolean isDeviceSupportBle() {
        // BLE needs API level 18 (JELLY_BEAN_MR2), so older releases return false without asking
        // the package manager. getBleManager then throws RuntimeException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the hosting device is supporting NFC protocol.
     *
     * @return true if supported
     */
    public boolean isDeviceSupportNfc() {
        // True when the NFC manager has a default adapter.
        if (((NfcManager) this.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter() != null)
            return true;
        return false;
    }

    /**
     * Throws CoreException when unauthenticated. It reports TOKENS_EMPTY when no manager exists or
     * no token is found for the used key, and otherwise starts UNNAMED_ACTION_FOUR.
     */
    protected void unnamedActionFour(boolean confirmable, BleUnnamedActionFourCallback callback) {
        flowState = (flowSeed + 31) % 128;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        BleManager bleManager = getBleManager();
        if (bleManager == null) {
            flowSeed = (flowState + 105) % 128;
            if (callback != null) {
                flowSeed = ((flowState & 63) + (flowState | 63)) % 128;
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowState = (((flowSeed | 57) << 1) - (flowSeed ^ 57)) % 128;
            }
            flowState = (((flowSeed | 33) << 1) - (flowSeed ^ 33)) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                ((CalleBexService2) null).superHashCode();
                return;
            } catch (Throwable th) {
                throw th;
            }
        }

        VirtualKey requestedKey = KeyLookup.find(this.mUsedKey, true);
        if (requestedKey != null) {
            // The manager is fetched again here rather than reusing bleManager. The current token
            // and both keys go with the action. The result reaches the caller through the listener,
            // which carries callback and confirmable; this method returns nothing about it.
            getBleManager()
                    .performAction(
                            confirmable,
                            getSecurityManager().currentToken(),
                            VehicleAction.UNNAMED_ACTION_FOUR,
                            this.mUsedKey,
                            requestedKey,
                            new ActionFourListener(this, callback, confirmable));
            flowSeed = (((flowState | 87) << 1) - (flowState ^ 87)) % 128;
            if (flowSeed % 2 == 0) {
                return;
            }
            try {
                int quotient = 61 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
        flowState = ((flowSeed + 88) - 1) % 128;
        if (callback != null) {
            flowState = (((flowSeed | 75) << 1) - (flowSeed ^ 75)) % 128;
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowState = (((flowSeed & 90) + (flowSeed | 90)) - 1) % 128;
        }
        flowSeed = ((flowState & 115) + (flowState | 115)) % 128;
        if (flowSeed % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th2) {
                throw th2;
            }
        }
    }

    /**
     * Same order as unnamedActionFour, for UNNAMED_ACTION_FIVE with ActionFiveListener:
     * authentication, then manager, then the token looked up with the true flag. Each miss gives
     * TOKENS_EMPTY when a callback is given.
     */
    protected void unnamedActionFive(boolean confirmable, BleUnnamedActionFiveCallback callback) {
        flowState = ((flowSeed & 111) + (flowSeed | 111)) % 128;
        if (flowState % 2 == 0) {
            boolean authenticated = getSecurityManager().isAuthenticated();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
            if (!authenticated) {
                throw new CoreException("The SDK is not authenticated.");
            }
        } else if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        if (getBleManager() == null) {
            flowState = ((((flowSeed | 2) << 1) - (flowSeed ^ 2)) - 1) % 128;
            if (callback != null) {
                flowSeed = (flowState + 27) % 128;
                if (flowSeed % 2 == 0) {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                } else {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                flowSeed = (flowState + 11) % 128;
            }
            flowSeed = ((flowState & 29) + (flowState | 29)) % 128;
            if (flowSeed % 2 == 0) {
                return;
            }
            try {
                int quotient = 85 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }

        VirtualKey requestedKey = KeyLookup.find(this.mUsedKey, true);
        if (requestedKey != null) {
            getBleManager()
                    .performAction(
                            confirmable,
                            getSecurityManager().currentToken(),
                            VehicleAction.UNNAMED_ACTION_FIVE,
                            this.mUsedKey,
                            requestedKey,
                            new ActionFiveListener(this, callback, confirmable));
            flowSeed = (((flowState | 77) << 1) - (flowState ^ 77)) % 128;
            return;
        }
        flowState = ((flowSeed & 69) + (flowSeed | 69)) % 128;
        boolean callbackMissing;
        if (flowState % 2 != 0) {
            callbackMissing = callback == null;
        } else {
            try {
                int length = ((Object[]) null).length;
                callbackMissing = callback == null;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        if (!callbackMissing) {
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowSeed = ((flowState & 7) + (flowState | 7)) % 128;
        }
        flowSeed = ((flowState & 93) + (flowState | 93)) % 128;
        if (flowSeed % 2 != 0) {
            try {
                ((CalleBexService2) null).superHashCode();
                return;
            } catch (Throwable th3) {
                throw th3;
            }
        }
    }

    /**
     * Same contract as the other actions, with UNNAMED_ACTION_SIX. Here a missing key is tested
     * first (requestedKey == null) and dispatch comes last.
     */
    protected void unnamedActionSix(boolean confirmable, BleUnnamedActionSixCallback callback) {
        flowSeed = (((flowState & 124) + (flowState | 124)) - 1) % 128;
        if (flowSeed % 2 == 0) {
            if (!getSecurityManager().isAuthenticated()) {
                throw new CoreException("The SDK is not authenticated.");
            }
        } else {
            boolean authenticated = getSecurityManager().isAuthenticated();
            try {
                int quotient = 79 / 0;
            } catch (Throwable th) {
                throw th;
            }
            if (!authenticated) {
                throw new CoreException("The SDK is not authenticated.");
            }
        }

        if (getBleManager() == null) {
            flowState = (flowSeed + 75) % 128;
            boolean callbackMissing;
            if (flowState % 2 == 0) {
                try {
                    int quotient = 15 / 0;
                    callbackMissing = callback == null;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                callbackMissing = callback == null;
            }
            if (!callbackMissing) {
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowSeed = (((flowState & 6) + (flowState | 6)) - 1) % 128;
            }
            flowSeed = (((flowState | 93) << 1) - (flowState ^ 93)) % 128;
            if (flowSeed % 2 != 0) {
                try {
                    int length = ((Object[]) null).length;
                    return;
                } catch (Throwable th) {
                    throw th;
                }
            }
            return;
        }

        VirtualKey requestedKey = KeyLookup.find(this.mUsedKey, true);
        if (requestedKey == null) {
            flowState = (((flowSeed | 67) << 1) - (flowSeed ^ 67)) % 128;
            if (callback != null) {
                flowState = ((flowSeed & 119) + (flowSeed | 119)) % 128;
                if (flowState % 2 == 0) {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                    try {
                        int quotient = 89 / 0;
                    } catch (Throwable th2) {
                        throw th2;
                    }
                } else {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
            flowState = ((((flowSeed | 108) << 1) - (flowSeed ^ 108)) - 1) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                int quotient = 75 / 0;
                return;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        getBleManager()
                .performAction(
                        confirmable,
                        getSecurityManager().currentToken(),
                        VehicleAction.UNNAMED_ACTION_SIX,
                        this.mUsedKey,
                        requestedKey,
                        new ActionSixListener(this, callback, confirmable));
        flowSeed = ((flowState & 9) + (flowState | 9)) % 128;
        if (flowSeed % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th3) {
                throw th3;
            }
        }
    }

    /**
     * Starts ENABLE_ENGINE with currentToken(), the used key and its token, and the outcome
     * reaches the caller through EnableEngineListener. A missing manager or token gives
     * TOKENS_EMPTY when a callback is given.
     */
    protected void enableEngine(boolean confirmable, BleEnableEngineCallback callback) {
        flowSeed = (((flowState | 111) << 1) - (flowState ^ 111)) % 128;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        if (getBleManager() == null) {
            flowSeed = ((flowState + 40) - 1) % 128;
            boolean callbackMissing;
            if (flowSeed % 2 != 0) {
                try {
                    int quotient = 32 / 0;
                    callbackMissing = callback == null;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                callbackMissing = callback == null;
            }
            if (!callbackMissing) {
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowSeed = (((flowState | 95) << 1) - (flowState ^ 95)) % 128;
            }
            flowState = (((flowSeed & 104) + (flowSeed | 104)) - 1) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }

        VirtualKey requestedKey = KeyLookup.find(this.mUsedKey, true);
        if (requestedKey != null) {
            getBleManager()
                    .performAction(
                            confirmable,
                            getSecurityManager().currentToken(),
                            VehicleAction.ENABLE_ENGINE,
                            this.mUsedKey,
                            requestedKey,
                            new EnableEngineListener(this, callback, confirmable));
            flowState = ((flowSeed & 59) + (flowSeed | 59)) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                int quotient = 72 / 0;
                return;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        flowSeed = (flowState + 119) % 128;
        boolean callbackMissing;
        if (flowSeed % 2 == 0) {
            callbackMissing = callback == null;
        } else {
            try {
                int length = ((Object[]) null).length;
                callbackMissing = callback == null;
            } catch (Throwable th3) {
                throw th3;
            }
        }
        if (!callbackMissing) {
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowSeed = ((flowState & 57) + (flowState | 57)) % 128;
        }
        flowSeed = ((flowState & 33) + (flowState | 33)) % 128;
        if (flowSeed % 2 == 0) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable th4) {
            throw th4;
        }
    }

    /**
     * Same contract as enableEngine, with DISABLE_ENGINE and DisableEngineListener. Here the
     * manager-present case is tested first and the TOKENS_EMPTY reports come after.
     */
    protected void disableEngine(boolean confirmable, BleDisableEngineCallback callback) {
        flowState = ((((flowSeed | 120) << 1) - (flowSeed ^ 120)) - 1) % 128;
        if (flowState % 2 != 0) {
            if (!getSecurityManager().isAuthenticated()) {
                throw new CoreException("The SDK is not authenticated.");
            }
        } else {
            boolean authenticated = getSecurityManager().isAuthenticated();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
            if (!authenticated) {
                throw new CoreException("The SDK is not authenticated.");
            }
        }

        if (getBleManager() != null) {
            VirtualKey requestedKey = KeyLookup.find(this.mUsedKey, true);
            if (requestedKey != null) {
                getBleManager()
                        .performAction(
                                confirmable,
                                getSecurityManager().currentToken(),
                                VehicleAction.DISABLE_ENGINE,
                                this.mUsedKey,
                                requestedKey,
                                new DisableEngineListener(this, callback, confirmable));
                flowSeed = (((flowState | 101) << 1) - (flowState ^ 101)) % 128;
                return;
            }
            flowState = ((flowSeed + 65) - 2) % 128;
            boolean callbackMissing;
            if (flowState % 2 != 0) {
                callbackMissing = callback == null;
            } else {
                try {
                    int length = ((Object[]) null).length;
                    callbackMissing = callback == null;
                } catch (Throwable th2) {
                    throw th2;
                }
            }
            if (!callbackMissing) {
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowSeed = (((flowState | 7) << 1) - (flowState ^ 7)) % 128;
            }
            flowState = ((flowSeed & 95) + (flowSeed | 95)) % 128;
            return;
        }
        flowState = ((flowSeed & 21) + (flowSeed | 21)) % 128;
        if (callback != null) {
            flowSeed = ((((flowState | 46) << 1) - (flowState ^ 46)) - 1) % 128;
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowSeed = (((flowState | 45) << 1) - (flowState ^ 45)) % 128;
        }
        flowState = ((flowSeed & 101) + (flowSeed | 101)) % 128;
        if (flowState % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th3) {
                throw th3;
            }
        }
    }
}
