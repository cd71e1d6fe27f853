/*
 * Tracks one vehicle action sent over BLE: the constructor picks the operation to listen for and
 * starts an action timeout, handleEvent takes the device's events, and subclasses get the outcome
 * through the abstract setBusy, sendRequest, onEvent, onFailure and onFinish hooks. The first
 * event matching the operation becomes the pending event and ends the action timeout. A later
 * matching event in COMPLETED state is taken as the confirmation, and for door operations it must
 * arrive within a 3000 ms timeout. The vehicle synthesis may be set before or after the pending
 * event, and sendRequest runs with the updated synthesis at whichever call finds both present.
 */
package com.callebex.sdk.action;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.core.converter.EventConverter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

abstract class BleActionCallback extends BaseCallback {

    /**
     * First matching event, or its OK rewrite; null until the device answers, and once set it
     * switches handleEvent from answer handling to confirmation handling.
     */
    private EventValue pendingEvent;
    /**
     * Set by the first later matching event in COMPLETED state; after that, further matching
     * events are only logged as duplicates.
     */
    private EventValue confirmEvent;
    /**
     * Updated in place from the pending event; while null, sendRequest waits for setSynthesis.
     */
    private VehicleSynthesis synthesis;
    private final OtaOperation operation;
    /**
     * When true and no synthesis is set, isCompleted returns true as soon as an event is pending.
     */
    private final boolean confirmable;

    /**
     * Builds a callback with no action: the operation stays UNKNOWN and no action timeout is
     * scheduled, so handleEvent claims only events whose operation converts to UNKNOWN.
     */
    public BleActionCallback() {
        super("SdkBleActionCallback");
        operation = OtaOperation.UNKNOWN;
        confirmable = false;
    }

    /**
     * The action timeout starts as soon as the callback is built and ends with the first event of
     * its operation. It is 6000 ms for door, engine and unmatched actions, and 12000 ms for the
     * numbered actions.
     */
    public BleActionCallback(boolean confirmable, VehicleAction vehicleAction) {
        super("SdkBleActionCallback");
        this.confirmable = confirmable;

        int ms;
        switch (vehicleAction) {
            case LOCK_DOORS:
                operation = OtaOperation.LOCK_DOORS;
                ms = 6000;
                break;

            case UNLOCK_DOORS:
            // Both unlock variants listen for the same UNLOCK_DOORS operation.
            case UNLOCK_DOORS_NO_AUTH_START:
                operation = OtaOperation.UNLOCK_DOORS;
                ms = 6000;
                break;

            case DISABLE_ENGINE:
                operation = OtaOperation.DISABLE_ENGINE;
                ms = 6000;
                break;

            case ENABLE_ENGINE:
                operation = OtaOperation.ENABLE_ENGINE;
                ms = 6000;
                break;

            case UNNAMED_ACTION_ONE:
                operation = OtaOperation.UNNAMED_ACTION_ONE;
                ms = 12000;
                break;

            case UNNAMED_ACTION_TWO:
                operation = OtaOperation.UNNAMED_ACTION_TWO;
                ms = 12000;
                break;

            case UNNAMED_ACTION_THREE:
                operation = OtaOperation.UNNAMED_ACTION_THREE;
                ms = 12000;
                break;

            case UNNAMED_ACTION_FOUR:
                operation = OtaOperation.UNNAMED_ACTION_FOUR;
                ms = 12000;
                break;

            case UNNAMED_ACTION_FIVE:
                operation = OtaOperation.UNNAMED_ACTION_FIVE;
                ms = 12000;
                break;

            case UNNAMED_ACTION_SIX:
                operation = OtaOperation.UNNAMED_ACTION_SIX;
                ms = 12000;
                break;

            default:
                operation = OtaOperation.UNKNOWN;
                ms = 6000;
        }
        OtaLogger.log(Log.DEBUG, "SdkBleActionCallback", "callback listening for action: " + operation);
        // Timeout id 0; the first matching event or handleError cancels it, otherwise onTimeout
        // reports TIME_OUT_ACTION.
        this.schedule(CALLBACK_TIME_OUT_ACTION, ms);
    }

    /**
     * Either order of setSynthesis and the first matching event works: whichever comes second
     * calls updateSynthesis and sendRequest.
     */
    public final void setSynthesis(VehicleSynthesis vehicleSynthesis) {
        this.synthesis = vehicleSynthesis;

        if (this.synthesis == null || this.pendingEvent == null) {
            return;
        }
        updateSynthesis();
        sendRequest(this.synthesis, isCompleted());
    }

    public final void handleEvent(EventValue eventValue) {
        // A DISABLE_ENGINE action also accepts ENABLE_ENGINE events; any event matching neither
        // rule goes to onEvent.
        if (operation == EventConverter.toOperation(eventValue.getEventByte()) || (operation == OtaOperation.DISABLE_ENGINE && EventConverter.toOperation(eventValue.getEventByte()) == OtaOperation.ENABLE_ENGINE)) {
            if (pendingEvent == null) {
                // The first matching event answers the action, so its timeout ends here.
                cancelTimeout();
                // OPERATION_DONE is stored as an OK event with the same operation and action id,
                // so isCompleted and the synthesis treat it as a plain success; the same event
                // then skips the next block and reaches the confirmation check, since pendingEvent
                // is now set.
                if (eventValue.getEventByte().getStatusExtended() == EventByte.StatusExtended.OPERATION_DONE) {
                    this.setBusy(false);
                    this.pendingEvent = new EventValue(new EventByte(eventValue.getEventByte().getOperationExtended(), EventByte.StatusExtended.OK), eventValue.getActionId());
                    if (this.synthesis != null) {
                        updateSynthesis();
                        sendRequest(this.synthesis, isCompleted());
                    }
                    setBusy(isCompleted());
                }
            }

            if (pendingEvent == null) {
                this.setBusy(false);
                this.pendingEvent = eventValue;

                if (this.synthesis != null && this.pendingEvent != null) {
                    updateSynthesis();
                    sendRequest(this.synthesis, isCompleted());
                }
                OtaState extendedStatus = EventConverter.toState(eventValue.getEventByte());
                // Success is OK, or REVOKED on an ENABLE_ENGINE event; any other state is turned
                // into a BleError and reported through onFailure.
                if (extendedStatus == OtaState.OK || (EventConverter.toOperation(eventValue.getEventByte()) == OtaOperation.ENABLE_ENGINE && extendedStatus == OtaState.REVOKED)) {
                    this.setBusy(isCompleted());

                    if (operation == OtaOperation.UNLOCK_DOORS || operation == OtaOperation.LOCK_DOORS) {
                        // Example: LOCK_DOORS answered by an OK LOCK event makes isCompleted true,
                        // so setBusy(true); a COMPLETED event must then come within 3000 ms, or
                        // onTimeout calls onFinish(false, false).
                        this.schedule(CALLBACK_TIME_OUT_CONFIRMATION, 3000);
                        return;
                    }
                    return;
                }
                onFailure(EventConverter.toBleError(EventConverter.toState(this.pendingEvent.getEventByte())), isCompleted());
                return;
            }

            // Only the first COMPLETED event after the answer counts; isCompleted then gives false
            // for a door event because confirmEvent is set, unless confirmable is true and there
            // is no synthesis.
            if (confirmEvent == null && EventConverter.toState(eventValue.getEventByte()) == OtaState.COMPLETED) {
                this.setBusy(true);
                this.confirmEvent = eventValue;
                // Ends the 3000 ms confirmation timeout of door operations.
                cancelTimeout();
                onFinish(true, isCompleted());
                return;
            }
            OtaLogger.log(Log.WARN, "SdkBleActionCallback", "duplicated EventByte: " + eventValue.getEventByte().toString());
            return;
        }

        onEvent(eventValue);
    }

    /**
     * A transport error ends whichever timeout is running and reports failure with isCompleted
     * false.
     */
    public final void handleError(BleError bleError) {
        cancelTimeout();
        this.onFailure(bleError, false);
    }

    @Override
    public final void onTimeout(final int startId) {
        final BleActionCallback callback = this;

        // Posting to the main looper runs the failure and finish hooks on the main thread,
        // whatever thread calls onTimeout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (startId) {

                    case CALLBACK_TIME_OUT_ACTION:
                        OtaLogger.log(Log.ERROR, "Action", "Time out for action");
                        callback.onFailure(BleError.TIME_OUT_ACTION, false);
                        break;

                    case CALLBACK_TIME_OUT_CONFIRMATION:
                        OtaLogger.log(Log.ERROR, "Action", "Time out for confirmation");
                        // A missing confirmation still finishes the action, with
                        // isResponseReceived false, rather than failing it.
                        callback.onFinish(false, false);
                        break;

                    default:
                        OtaLogger.log(Log.ERROR, "Action", "onTimeOutReached ID#" + startId);
                        break;
                }
            }
        });
    }

    public abstract void setBusy(boolean isBusy);

    public abstract void sendRequest(VehicleSynthesis synthesis, final boolean isCompleted);

    public abstract void onEvent(EventValue eventValue);

    public abstract void onFailure(final BleError bleError, final boolean isCompleted);

    public abstract void onFinish(boolean isResponseReceived, final boolean isCompleted);

    /**
     * Copies the pending event's action id, synthesis, operation and state into the vehicle synthesis.
     */
    private void updateSynthesis() {
        if (this.synthesis == null || this.pendingEvent == null) {
            return;
        }

        this.synthesis.setActionId(this.pendingEvent.getActionId());

        // With no raw synthesis stored, toSynthesis receives null as the previous value.
        Synthesis current = null;
        if (this.synthesis.getRawSynthesis() != null) {
            current = this.synthesis.getSynthesis();
        }
        this.synthesis.setSynthesis(EventConverter.toSynthesis(current, this.pendingEvent.getEventByte()));
        this.synthesis.setOperation(EventConverter.toOperation(this.pendingEvent.getEventByte()));
        this.synthesis.setState(EventConverter.toState(this.pendingEvent.getEventByte()));

    }

    /**
     * Returns true in three cases: no event pending yet; confirmable with no synthesis; or a
     * pending OK or GRACE_PERIOD event for LOCK or UNLOCK with no confirmation yet. Example: a
     * pending OK UNLOCK gives true, and after a COMPLETED event sets confirmEvent it gives false.
     */
    private boolean isCompleted() {
        if (this.pendingEvent == null) {
            return true;
        }

        if (confirmable && (this.synthesis == null)) {
            return true;
        }

        if (this.pendingEvent.getEventByte().getStatusExtended() == EventByte.StatusExtended.OK
                || this.pendingEvent.getEventByte().getStatusExtended() == EventByte.StatusExtended.GRACE_PERIOD) {
            if (this.pendingEvent.getEventByte().getOperationExtended() == EventByte.OperationExtended.LOCK
                    || this.pendingEvent.getEventByte().getOperationExtended() == EventByte.OperationExtended.UNLOCK) {
                if (this.confirmEvent == null) {
                    return true;
                }
            }
        }
        return false;
    }

    // CALLBACK IDS
    private final static int CALLBACK_TIME_OUT_ACTION = 0;
    /**
     * Ids passed to schedule and switched on in onTimeout; they must stay distinct.
     */
    private final static int CALLBACK_TIME_OUT_CONFIRMATION = 1;
}
