package com.callebex.sdk.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.BleManager;
import com.callebex.sdk.action.callback.BleEventListener;
import com.callebex.sdk.action.callback.BleSynthesisCallback;
import com.callebex.sdk.core.converter.EventConverter;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import java.util.Arrays;
import java.util.HashMap;

public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {
    static int stateCounter;
    static int parityCounter;
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
    BleManager mBleManager;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread in the order they were
     * posted.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    Key mUsedKey;

    /**
     * Unit of work with a single entry point. Subclasses supply the body through execute().
     */
    public abstract static class Task {
        public abstract void execute();
    }

    /**
     * Origin tag passed to log() to mark where a logged event came from.
     */
    enum EventSource {
        CSM,
        EXTERNAL,
        INTERNAL
    }

    /**
     * Precondition: the SDK must be authenticated, otherwise CoreException is thrown. Any failure
     * from the BLE manager is logged and reported as DISCONNECTED rather than thrown.
     */
    protected BluetoothState getBluetoothState() {
        if (getSecurityManager().isAuthenticated()) {
            try {
                return getBleManager().getState();
            } catch (Exception e) {
                OtaLogger.log(6, "CalleBexService", "getBluetoothState::Error::" + e.getMessage());
                return BluetoothState.DISCONNECTED;
            }
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Any exception, including one from getBluetoothState, is logged and turned into false. The
     * unauthenticated case still throws, because it is checked before the try.
     */
    protected boolean isConnectedToVehicle() {
        if (getSecurityManager().isAuthenticated()) {
            try {
                return getBluetoothState() == BluetoothState.CONNECTED;
            } catch (Exception e) {
                OtaLogger.log(6, "CalleBexService", "isConnectedToVehicle::Error::" + e.getMessage());
                return false;
            }
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    protected boolean isOperationInProgress() {
        if (getSecurityManager().isAuthenticated()) {
            return getBleManager().isBusy();
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Throws CoreException when not authenticated. The callback may be null.
     */
    protected void getVehicleData(final BleVehicleDataCallback callback) {
        if (getSecurityManager().isAuthenticated()) {
            getBleManager().readVehicleData(this.mUsedKey, true, getSecurityManager().getKey(), new BleSynthesisCallback() {
                @Override
                public final void onSynthesisRead(VehicleSynthesis synthesis) {
                    CalleBexService2.this.handleCsmDataCallback("getVehicleData", callback, synthesis);
                }

                @Override
                public final void onSynthesisReadError(BleError error) {
                    CalleBexService2.this.log("getVehicleData", null, EventSource.EXTERNAL, "onSdkBleError::" + String.valueOf(error), null, false);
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
     * The synthesis is passed to saveSynthesis before it is checked, so this runs even for a null
     * or id-less synthesis.
     */
    final void handleCsmDataCallback(String callerClass, final BleVehicleDataCallback callback, VehicleSynthesis vehicleSynthesis) {
        log(callerClass, null, EventSource.EXTERNAL, "onCsmData::" + (vehicleSynthesis != null && vehicleSynthesis.getSynthesisId() != null ? vehicleSynthesis.getSynthesisId() : "Error"), null, true);
        final LastVehicleSynthesis lastSynthesis = saveSynthesis(vehicleSynthesis);
        if (callback != null) {
            // A null synthesis, or one without an id, counts as a failed read. The listener gets
            // OPERATION_ABORTED and no data.
            if (vehicleSynthesis == null || vehicleSynthesis.getSynthesisId() == null) {
                this.mainThread.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onBleError(BleError.OPERATION_ABORTED);
                    }
                });
                return;
            }
            // Two updates are posted in order: first the converted stored synthesis, then the
            // fresh one. The main looper keeps that order.
            this.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onVehicleDataUpdated(VehicleDataConverter.convertLast(lastSynthesis));
                }
            });
            final VehicleSynthesis vs = vehicleSynthesis;
            this.mainThread.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onVehicleDataUpdated(VehicleDataConverter.convert(vs));
                }
            });
        }
    }

    private void listenBleEvent() {
        this.mBleManager.addListener(new BleEventListener() {
            @Override
            public final void onBluetoothStateChanged(BluetoothState from, BluetoothState to) {
                OtaLogger.log(4, "CalleBexService", "General bluetooth state changed event, registered callback: " + CalleBexService2.this.mBleEventCallback.size());
                // This runs on every transition out of DISCONNECTED, whatever the target state.
                if (from == BluetoothState.DISCONNECTED) {
                    CalleBexService2.this.handleDisconnection();
                    CalleBexService2.this.isTimeSet = false;
                }
                // Only these transitions are logged to the CSM source. Every transition is still
                // dispatched below.
                if ((from == BluetoothState.CONNECTED && to == BluetoothState.CONNECTING) || (from == BluetoothState.DISCONNECTED && to == BluetoothState.CONNECTED)) {
                    CalleBexService2.this.log("listenBleEvent", null, EventSource.CSM, "onBluetoothStateChanged::" + from.toString(), null, true);
                } else if (from == BluetoothState.DISCONNECTED && to == BluetoothState.DISCONNECTING) {
                    CalleBexService2.this.log("listenBleEvent", null, EventSource.CSM, "onBluetoothStateChanged::" + from.toString(), null, true);
                }
                CalleBexService2.this.dispatchBleStateChanged(from, to);
            }

            @Override
            public final void onActionPerformed(EventValue event) {
                OtaOperation operation = EventConverter.toOperation(event.getEventByte());
                OtaState state = EventConverter.toState(event.getEventByte());
                OtaLogger.log(3, "CalleBexService", "General action event [" + operation + ", " + state + "], registered callback: " + CalleBexService2.this.mBleEventCallback.size());
                // Engine and door operations are not dispatched here. They are routed through a
                // vehicle-data read, and the return skips the dispatch below.
                if (Arrays.asList(new OtaOperation[]{OtaOperation.ENGINE_START, OtaOperation.ENGINE_STOP, OtaOperation.LOCK_DOORS, OtaOperation.UNLOCK_DOORS}).contains(operation)) {
                    CalleBexService2.this.getVehicleDataOnEvent(event);
                    return;
                }
                CalleBexService2.this.log("listenBleEvent", "Registered listeners:" + CalleBexService2.this.mBleEventCallback.size(), EventSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state, true);
                CalleBexService2.this.dispatchBleActionPerformed(operation, state);
            }
        });
    }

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
     * Null entries are skipped. HashMap values have no defined order, so listeners are called in
     * no fixed sequence.
     */
    private void dispatchBleActionPerformed(OtaOperation operation, OtaState state) {
        for (BleListener bleListener : this.mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onActionPerformed(operation, state);
            }
        }
    }

    private void dispatchBleStateChanged(BluetoothState from, BluetoothState to) {
        for (BleListener bleListener : this.mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onBluetoothStateChanged(from, to);
            }
        }
    }
}
