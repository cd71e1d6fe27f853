package com.callebex.sdk.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.BleManager;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {

    static int branchCounter;
    static int branchParity;
    Api mApi;
    BleManager mBleManager;
    Key mUsedKey;
    private final Object locker = new Object();
    /**
     * Posts callbacks to the UI thread.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * A single thread means queued database work never runs concurrently.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    public abstract static class Task {
        public abstract void execute();
    }

    protected void createKey(final OtaKeyRequest otaKeyRequest, final CreateKeyCallback createKeyCallback) {
        // Authentication is checked before the request, so an unauthenticated call throws
        // CoreException even when the request is null.
        if (getSecurityManager().isAuthenticated()) {
            if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }
            mApi.createKey(new SdkKeyRequest(otaKeyRequest), new CreateKeyResponse(this, createKeyCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    final void dispatchApiFailure(final ApiErrorCallback errorCallback, final HttpStatus httpStatus, final ApiCode apiStatus) {
        // Only ACCESS_DENIED and ERROR_INVALID_AUTH_API_KEY reset the SDK values, and they do so
        // on the calling thread before the callback is posted. Every other code is only passed on
        // to the callback.
        if (apiStatus!=ApiCode.ACCESS_DENIED && apiStatus!=ApiCode.ERROR_INVALID_AUTH_API_KEY) {
        } else {
            resetSdkValues();
        }
        if (errorCallback!=null) {
            // The error is always delivered on the main looper, whatever thread reported it. With
            // a null callback nothing is reported, but the reset above still happens.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    errorCallback.onApiError(httpStatus, apiStatus);
                }
            });
        }
    }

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

    protected void endKey(final OtaKeyRequest otaKeyRequest, final EndKeyCallback endKeyCallback) {
        if (getSecurityManager().isAuthenticated()) {
            // The request is checked before it is queued, so an invalid one throws here and
            // nothing is queued.
            synchronized (locker) {
                if (otaKeyRequest == null || !otaKeyRequest.isValid()) {
                    throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
                }
                // Ending a key runs on the single database thread, so these tasks run one at a
                // time, in the order they were submitted, after this method has returned.
                databaseExecutor.execute(new EndKeyTask(this, otaKeyRequest, endKeyCallback));
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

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

    final void killBluetooth() {
        // Nothing happens when no key is in use. With a key but no BLE manager, only the used key
        // is cleared.
        if (mUsedKey != null) {
            if (mBleManager != null) {
                OtaLogger.log(Log.WARN, "CalleBexService", "killing bluetooth !");
                // The listener is detached before disconnecting, so events from the manager being
                // dropped do not reach this service.
                mBleManager.setListener(null);
                mBleManager.disconnect();
                mBleManager = null;
                stopKeepServiceAlive();
            }
            setUsedKey(null);
        }
    }

    /**
     * There is no request to validate here, so only authentication is checked.
     */
    protected void getKeys(final GetKeysCallback getKeysCallback) {
        if (getSecurityManager().isAuthenticated()) {
            mApi.getKeys(new GetKeysResponse(this, getKeysCallback));
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    protected OtaVehicleData getLastVehicleData() {
        if (getSecurityManager().isAuthenticated()) {
            // retrieve the data from the key
            VehicleSynthesis vehicleSynthesis = null;
            // Without a used key this returns null directly and skips the converter.
            if (mUsedKey == null) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "No used key for now...");
                    return null;
            }
            if (mUsedKey.getVehicle() != null) {
                // key_id holds the vehicle's id, not the key's. The query sorts by descending _id,
                // so the newest synthesis row for that vehicle wins.
                final long key_id = mUsedKey.getVehicle().getId();
                // get database vehicle synthesis concerning this key
                vehicleSynthesis = new Select().from(VehicleSynthesis.class).where("Vehicle = ?", key_id).orderBy("_id DESC").executeSingle();
            } else {
                // The converter is still called here, with a null synthesis.
                OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "Vehicle is null in Key object");
            }
            // convert to api object for return
            return VehicleDataConverter.convert(vehicleSynthesis);
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }
}
