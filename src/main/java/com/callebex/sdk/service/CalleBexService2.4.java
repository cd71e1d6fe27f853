package com.callebex.sdk.service;

import android.app.Service;
import android.content.pm.PackageManager;
import android.os.Build;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.exception.BleException;
import com.callebex.sdk.action.listener.ConnectionEventListener;
import com.callebex.sdk.action.listener.RtcCallback;
import com.callebex.sdk.action.listener.BleScanListener;
import com.callebex.sdk.action.listener.BleConnectionListener;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Android service behind the SDK calls. Authentication is checked first: when it fails, each
 * operation throws CoreException before anything else is looked at.
 */
public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {
    // Shared state of the control-flow checks
    static int flowCounter;
    static int flowParity;
    private static final String TAG = "CalleBexService";

    Api mApi;
    Key mUsedKey;
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
    /**
     * A single worker thread, so sync tasks run one at a time in the order they were submitted,
     * off the caller's thread.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    public abstract static class Task {
        public abstract void execute();
    }

    enum EventSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    /**
     * Returns once the task is queued, so the sync result arrives through syncCallback later.
     */
    protected synchronized void syncVehicleData(final SyncVehicleDataCallback syncCallback) {
        if (getSecurityManager().isAuthenticated()) {
            databaseExecutor.execute(new SyncTask(this, syncCallback));
        } else
            throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Because authentication is checked first, an unauthenticated call with a null request throws
     * CoreException rather than IllegalArgumentException. Only page and size are passed on to the
     * API request.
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
     * Returns without ever calling rtcCallback if the time, the used key or its key info is
     * missing.
     */
    private void setSecuredRtcTime(RtcTime mRtcTime, RtcCallback rtcCallback) {
        if (mRtcTime == null) {
            return;
        }

        if (mUsedKey == null) {
            return;
        }

        if (mUsedKey.getKeyInfo() == null) {
            return;
        }

        mApi.getSecuredRtcTime(mUsedKey.getKeyInfo().getId(), mRtcTime.getRandom(), new SecuredRtcTimeListener(this, rtcCallback));
    }


    protected void scan(BleScanCallback bleEventCallback) {
        // Mode 2 is used on Lollipop (API 21) and later, mode 0 on earlier versions.
        scan((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 2 : 0, bleEventCallback);
    }

    protected void scan(int mode, final BleScanCallback scanCallback) {
        if (getSecurityManager().isAuthenticated()) {
            // Without a BLE manager the failure goes to the callback as TOKENS_EMPTY instead of
            // being thrown.
            if (getBleManager() != null) {
                BleScanListener scanListener = new BleScanListener() {

                    @Override
                    public void onSuccess() {
                        // The callback may be null; events are then dropped.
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

    protected void stopScanning() {
        if (getSecurityManager().isAuthenticated()) {
            // Stopping a scan disconnects the BLE manager. With no manager this does nothing.
            if (getBleManager() != null)
                getBleManager().disconnect();
        } else
            throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * An authentication failure is thrown, while a missing BLE manager is reported as
     * TOKENS_EMPTY. The result of the connection attempt arrives later through the handler
     * registered below.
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
                        // Versions are cleared on each connection, so values from an earlier
                        // connection stay hidden until onVersionsRead sets them again.
                        owner.mCsmVersionV = null;
                        owner.mBleVersionV = null;
                        owner.logBleEvent("connect", "showNotification::" + showNotification, EventSource.EXTERNAL, "onConnected", "RSSI:" + rssi, true);
                        if (showNotification) {
                            owner.addUiNotification();
                        }
                        // The caller's onConnected is not signalled here. It comes later, from
                        // onVersionsRead or onError, once this handler is registered.
                        owner.getBleManager().addListener(this);
                    }

                    @Override
                    public void onConnectionError(int gattError, BleError bleError) {
                        owner.logBleEvent("connect", "showNotification::" + showNotification, EventSource.EXTERNAL, "onConnectionError::" + bleError, "RSSI:" + gattError, false);
                        if (callback != null) {
                            callback.onBleError(bleError);
                        }
                    }

                    @Override
                    public void onVersionsRead(Float csmVersion, Float bleVersion) {
                        owner.mCsmVersionV = csmVersion;
                        owner.mBleVersionV = bleVersion;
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

    protected void connect(BleConnectionCallback bleEventCallback) {
        connect(true, bleEventCallback);
    }

    /**
     * Returns false, and only logs, when the device lacks Bluetooth LE or the listener is null.
     * Registering an id that is already used replaces its listener after a warning.
     */
    protected boolean registerBleEvents(int id, BleListener listener) {
        try {
            if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                throw new BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth Low energy is not available");
            if (listener == null) {
                OtaLogger.log(6, TAG, "BleListener can not be null");
                return false;
            }
            if (mBleEventCallback.get(id) != null)
                OtaLogger.log(5, TAG, "register BLE Event on an existing one");
            OtaLogger.log(3, TAG, "register BLE listener with id " + id);
            mBleEventCallback.put(id, listener);
        } catch (BleException e) {
            OtaLogger.log(6, TAG, "Cannot register BLE listener because: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns true only when a listener was registered under this id and has been removed. An
     * unknown id logs an error and returns false.
     */
    protected boolean unregisterBleEvent(int id) {
        if (!(mBleEventCallback.get(id) == null)) {
            OtaLogger.log(3, TAG, "unregister BLE listener with id " + id);
            if (!(mBleEventCallback.remove(id) != null)) {
                return false;
            }
            return true;
        } else {
            OtaLogger.log(6, TAG, "no BLE listener registered with the id " + id);
        }

        return false;
    }
}
