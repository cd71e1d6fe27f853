package com.callebex.sdk.core.converter;

import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.Date;

/**
 * Turns what the vehicle box sends (event bytes, synthesis, GPS position) into the SDK's objects.
 */
public final class EventConverter {
    private EventConverter() {
    }

    public static OtaOperation toOperation(EventByte eventByte) {
        switch (eventByte.getOperationExtended()) {
            case LOCK:
                return OtaOperation.LOCK_DOORS;
            case UNLOCK:
                return OtaOperation.UNLOCK_DOORS;
            default:
                return byName(OtaOperation.class, eventByte.getOperationExtended().name(), OtaOperation.UNKNOWN);
        }
    }

    /**
     * OPERATION_DONE and GRACE_PERIOD are the box's forms of OK.
     */
    public static OtaState toState(EventByte eventByte) {
        if (eventByte.getStatusExtended() == EventByte.StatusExtended.OPERATION_DONE
                || eventByte.getStatusExtended() == EventByte.StatusExtended.GRACE_PERIOD) {
            return OtaState.OK;
        }
        return byName(OtaState.class, eventByte.getStatusExtended().name(), OtaState.UNKNOWN);
    }

    public static OtaEvent toOtaEvent(EventByte eventByte) {
        return new OtaEvent(toOperation(eventByte), toState(eventByte));
    }

    public static BleError toBleError(OtaState state) {
        return byName(BleError.class, state.name(), BleError.UNKNOWN);
    }

    /**
     * A done lock or unlock sets the doors; any other event leaves the doors as the synthesis read them.
     */
    public static DoorsState toDoorsState(VehicleSynthesis vehicleState, EventByte eventByte) {
        if (toState(eventByte) == OtaState.OK && toOperation(eventByte) == OtaOperation.LOCK_DOORS) {
            return DoorsState.LOCKED;
        } else if (toState(eventByte) == OtaState.OK && toOperation(eventByte) == OtaOperation.UNLOCK_DOORS) {
            return DoorsState.UNLOCKED;
        }
        return vehicleState.getDoorsState();
    }

    /**
     * The event's operation and state are kept beside the synthesis (operation, state, doors), so the
     * synthesis itself stays as read.
     */
    public static Synthesis toSynthesis(Synthesis synthesis, EventByte eventByte) {
        return synthesis;
    }

    public static VehicleSynthesis toVehicleSynthesis(Synthesis synthesis, GpsPosition gpsPosition) {
        VehicleSynthesis vehicleSynthesis = new VehicleSynthesis();
        vehicleSynthesis.setSynthesis(synthesis);
        if (gpsPosition != null) {
            vehicleSynthesis.setLatitude(gpsPosition.getLatitude());
            vehicleSynthesis.setLongitude(gpsPosition.getLongitude());
            vehicleSynthesis.setLocationDate(new Date());
        }
        return vehicleSynthesis;
    }

    private static <E extends Enum<E>> E byName(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
