package com.callebex.sdk.service;

import android.app.Service;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.callback.BleOperationCallback;
import com.callebex.sdk.core.event.SdkCallback;
import com.callebex.sdk.core.event.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;

public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkCallback, SdkEventListener {
    // State of the generated branch guards
    static int guardCounter;
    static int guardIndex;
    Key mUsedKey;
    private boolean isTimeSet = false;

    public abstract static class Task {
        public abstract void execute();
    }

    enum EventSource {
        CSM, EXTERNAL, INTERNAL
    }

    /**
     * Ends the BLE session. Throws CoreException when the SDK is not authenticated; every other
     * outcome goes to the callback, which may be null.
     */
    protected void disconnect(final BleDisconnectionCallback callback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                // Reset before the disconnect request is sent, so it is cleared even if the
                // disconnection later fails.
                this.isTimeSet = false;
                getBleManager().disconnect(new BleOperationCallback() {
                    @Override
                    public final void onSuccess() {
                        CalleBexService2.this.logServiceEvent("disconnect", null, EventSource.EXTERNAL, "onDisconnected", null, true);
                        // Runs before the caller is notified, so the callback sees the service
                        // already in its disconnected state.
                        CalleBexService2.this.handleDisconnection();
                        if (callback != null) {
                            callback.onDisconnected();
                        }
                    }

                    @Override
                    public final void onError(BleError bleError) {
                        CalleBexService2.this.logServiceEvent("disconnect", null, EventSource.EXTERNAL, "onSdkBleError::" + bleError, null, false);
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
     * Sends UNLOCK_DOORS with the used key's virtual key, then disconnects once the lease is
     * accepted.
     */
    protected void unlockDoors(boolean areDoorsAutoLocked, BleUnlockDoorsCallback callback) {
        if (this.getSecurityManager().isAuthenticated()) {
            if (this.getBleManager() != null) {
                // With no virtual key for mUsedKey, nothing is sent and TOKENS_EMPTY is reported.
                VirtualKey virtualKey = com.callebex.sdk.database.lookup.KeyLookup.findVirtualKey(this.mUsedKey, true);
                if (virtualKey != null) {
                    getBleManager().sendVehicleAction(areDoorsAutoLocked, this.getSecurityManager().getSessionToken(), VehicleAction.UNLOCK_DOORS, this.mUsedKey, virtualKey, new KeyLeaseManager.UnlockDoorsCallback() {
                        public final void onLeaseAccepted(VehicleAction vehicleAction, String token, long timeLeft) {
                            if (callback != null) {
                                // The cast truncates a long above Integer.MAX_VALUE.
                                callback.onTimeLeft((int) timeLeft);
                            }
                            // Time left is reported before the disconnect; doors-unlocked is
                            // reported only after it finishes.
                            disconnect(new BleDisconnectionCallback() {
                                @Override
                                public void onDisconnected() {
                                    if (callback != null) {
                                        callback.onDoorsUnlocked(areDoorsAutoLocked);
                                    }
                                }

                                @Override
                                public void onBleError(BleError error) {
                                    if (callback != null) {
                                        callback.onDoorsUnlocked(areDoorsAutoLocked);
                                    }
                                }
                            });
                        }

                        public final void onKeyTokenError(CspCode keyToken, VehicleAction vehicleAction, ResultMessage resultMessage) {
                            CalleBexService2.this.logServiceEvent("unlockDoors", resultMessage.getNonce(), EventSource.CSM, "onKeyTokenError::" + keyToken + " resultMessage::" + resultMessage.getCode(), null, false);
                            if (callback != null) {
                                callback.onBleError(BleError.KEY_TOKEN_ERROR);
                            }
                        }

                        public final void onCspError(CspCode code, VehicleAction vehicleAction, ResultMessage resultMessage) {
                            CalleBexService2.this.logServiceEvent("unlockDoors", resultMessage.getNonce(), EventSource.CSM, "onCspError::" + code + " resultMessage::" + resultMessage.getCode(), null, false);
                            if (callback != null) {
                                callback.onBleError(BleError.CSP_ERROR);
                            }
                        }

                        public final void onLeaseFailed(CspCode code, VehicleAction vehicleAction, ResultMessage resultMessage) {
                            CalleBexService2.this.logServiceEvent("unlockDoors", resultMessage.getNonce(), EventSource.CSM, "onLeaseFailed::" + code + " resultMessage::" + resultMessage.getCode(), null, false);
                            if (callback != null) {
                                callback.onBleError(BleError.LEASE_FAILED);
                            }
                        }

                        public final void onConnectionError() {
                            CalleBexService2.this.logServiceEvent("unlockDoors", null, EventSource.CSM, "onConnectionError", null, false);
                            if (callback != null) {
                                callback.onBleError(BleError.CONNECTION_ERROR);
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                }
            } else if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    /**
     * Stores the synthesis and merges it into the vehicle's last synthesis. Returns null with no
     * synthesis, no VIN, no used key or no vehicle.
     */
    private LastVehicleSynthesis saveSynthesis(VehicleSynthesis vehicleSynthesis) {
        if (vehicleSynthesis != null && vehicleSynthesis.getVin() != null) {
            // Falls back to the stored used key, and keeps it as mUsedKey for later calls.
            if (this.mUsedKey == null) {
                Key key = com.callebex.sdk.database.store.ActiveKeyStore.findUsedKey();
                if (key == null) {
                    OtaLogger.log(Log.ERROR, "CalleBexService", "No used key found ??!!");
                    return null;
                }
                setUsedKey(key);
            }
            // The raw synthesis is saved and synced even when no vehicle exists and the merge is
            // skipped.
            vehicleSynthesis.save();
            syncVehicleData(null);
            if (this.mUsedKey.getVehicle() != null) {
                LastVehicleSynthesis lastSynthesis = this.mUsedKey.getVehicle().getLastSynthesis();
                if (lastSynthesis == null) {
                    lastSynthesis = new LastVehicleSynthesis();
                }
                // -1 means no reading. Mileage only increases: stored 1200 with new 1150 keeps
                // 1200, and new 1250 replaces it along with its date and unit.
                if (vehicleSynthesis.getStatus().getMileageCurrent() != -1.0f && vehicleSynthesis.getStatus().getMileageCurrent() > lastSynthesis.getMileageCurrent().floatValue()) {
                    lastSynthesis.setMileageCurrent(Float.valueOf(vehicleSynthesis.getStatus().getMileageCurrent()));
                    lastSynthesis.setMileageDate(vehicleSynthesis.getStatus().getDate().toDate());
                    lastSynthesis.setOdometerUnit(vehicleSynthesis.getStatus().getOdometerUnit());
                }
                // Energy is taken on any change, up or down, unless it is the -1 "no reading"
                // value.
                if (!(vehicleSynthesis.getStatus().getEnergyCurrent() == lastSynthesis.getEnergyCurrent().floatValue() || vehicleSynthesis.getStatus().getEnergyCurrent() == -1.0f)) {
                    lastSynthesis.setEnergyCurrent(Float.valueOf(vehicleSynthesis.getStatus().getEnergyCurrent()));
                    lastSynthesis.setEnergyType(vehicleSynthesis.getStatus().getEnergyType());
                    lastSynthesis.setFuelUnit(vehicleSynthesis.getStatus().getFuelUnit());
                    lastSynthesis.setEnergyDate(vehicleSynthesis.getStatus().getDate().toDate());
                }
                if (vehicleSynthesis.getDtcErrorCode() != null) {
                    lastSynthesis.setDtcErrorCode(vehicleSynthesis.getDtcErrorCode());
                }
                lastSynthesis.setEngineRunning(vehicleSynthesis.getStatus().isEngineRunning());
                if (vehicleSynthesis.getAdditionalState() != null) {
                    // This runs after the DTC step above, so when additional state is present, its
                    // error code replaces the one just set.
                    lastSynthesis.setDtcErrorCode(vehicleSynthesis.getAdditionalErrorCode());
                    lastSynthesis.setAdditionalInfo(vehicleSynthesis.getAdditionalInfo());
                    lastSynthesis.setAdditionalDate(vehicleSynthesis.getAdditionalDate());
                    lastSynthesis.setAdditionalState(vehicleSynthesis.getAdditionalState());
                }
                // A position is kept only when both coordinates are non-zero. A reading with
                // latitude or longitude exactly 0 is ignored.
                if (vehicleSynthesis.getLongitude() != 0.0f && vehicleSynthesis.getLatitude() != 0.0f) {
                    lastSynthesis.setLatitude(Float.valueOf(vehicleSynthesis.getLatitude()));
                    lastSynthesis.setLongitude(Float.valueOf(vehicleSynthesis.getLongitude()));
                    lastSynthesis.setLocationDate(vehicleSynthesis.getLocationDate());
                }
                // These fields are overwritten on every call, unlike the guarded fields above.
                lastSynthesis.setDate(vehicleSynthesis.getStatus().getDate().toDate());
                lastSynthesis.setBatteryVoltage(Float.valueOf(vehicleSynthesis.getStatus().getBatteryVoltage()));
                lastSynthesis.setActiveDtcErrorCode(vehicleSynthesis.getStatus().getActiveDtcErrorCode());
                lastSynthesis.setConnectedToLoader(vehicleSynthesis.getStatus().isConnectedToLoader());
                lastSynthesis.setMalfunctionIndicatorLamp(vehicleSynthesis.getStatus().isMalfunctionIndicatorLamp());
                lastSynthesis.save();
                return lastSynthesis;
            }
            OtaLogger.log(Log.ERROR, "LastVehicleSynthesisService", "No vehicle found in key object, abort command");
            return null;
        }
        return null;
    }
}
