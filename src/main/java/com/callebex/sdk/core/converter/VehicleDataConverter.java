/*
 * Static mappings from the stored Key, VehicleSynthesis and LastVehicleSynthesis rows to OtaKey,
 * OtaVehicleData and OtaLastVehicleData. Each convert overload only delegates to the matching
 * to-method, so the two names give identical results.
 */
package com.callebex.sdk.core.converter;

import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored keys and syntheses into the objects the app gets. Null gives null.
 */
public final class VehicleDataConverter {
    private VehicleDataConverter() {
    }

    public static OtaKey toOtaKey(Key key) {
        // Only otaId, extId and the enabled flag reach the app.
        return key == null ? null : new OtaKey(key.getOtaId(), key.getExtId(), key.isEnabled());
    }

    public static OtaKey convert(Key key) {
        return toOtaKey(key);
    }

    public static OtaVehicleData toVehicleData(VehicleSynthesis synthesis) {
        if (synthesis == null) {
            return null;
        }
        OtaVehicleData data = new OtaVehicleData();
        data.setVin(synthesis.getVin());
        // The synthesis date must be set, since toDate is called on it without a null check.
        data.setDate(synthesis.getDate().toDate());
        data.setMileage(synthesis.getMileageCurrent());
        data.setEnergy(synthesis.getEnergyCurrent());
        data.setBatteryVoltage(synthesis.getBatteryVoltage());
        data.setEngineRunning(synthesis.isEngineRunning());
        data.setLatitude(synthesis.getLatitude());
        data.setLongitude(synthesis.getLongitude());
        data.setOperation(synthesis.getOperation());
        data.setState(synthesis.getState());
        return data;
    }

    public static OtaVehicleData convert(VehicleSynthesis synthesis) {
        return toVehicleData(synthesis);
    }

    /**
     * The result has one entry per input element, in order, and a null element becomes a null
     * entry. The list itself must not be null, and an empty list gives an empty result.
     */
    public static List<OtaVehicleData> toVehicleDataList(List<VehicleSynthesis> syntheses) {
        List<OtaVehicleData> list = new ArrayList<>();
        for (VehicleSynthesis synthesis : syntheses) {
            list.add(toVehicleData(synthesis));
        }
        return list;
    }

    /**
     * This leaves the VIN, operation and state unset, and drops the mileage, energy and location
     * dates, which toLastVehicleData keeps.
     */
    public static OtaVehicleData convertLast(LastVehicleSynthesis last) {
        if (last == null) {
            return null;
        }
        OtaVehicleData data = new OtaVehicleData();
        data.setDate(last.getDate());
        data.setMileage(last.getMileageCurrent());
        data.setEnergy(last.getEnergyCurrent());
        data.setBatteryVoltage(last.getBatteryVoltage());
        data.setEngineRunning(last.isEngineRunning());
        data.setLatitude(last.getLatitude());
        data.setLongitude(last.getLongitude());
        return data;
    }

    public static OtaLastVehicleData toLastVehicleData(LastVehicleSynthesis last) {
        if (last == null) {
            return null;
        }
        OtaLastVehicleData data = new OtaLastVehicleData();
        data.setDate(last.getDate());
        data.setMileage(last.getMileageCurrent());
        // Each reading keeps its own date beside the overall date, because a last synthesis can
        // combine values read at different times.
        data.setMileageDate(last.getMileageDate());
        data.setEnergy(last.getEnergyCurrent());
        data.setEnergyDate(last.getEnergyDate());
        data.setBatteryVoltage(last.getBatteryVoltage());
        data.setEngineRunning(last.isEngineRunning());
        data.setLatitude(last.getLatitude());
        data.setLongitude(last.getLongitude());
        data.setLocationDate(last.getLocationDate());
        return data;
    }
}
