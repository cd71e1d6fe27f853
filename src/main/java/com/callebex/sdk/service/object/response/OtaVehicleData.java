package com.callebex.sdk.service.object.response;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A vehicle state as the SDK hands it to the app.
 */
@Getter
@Setter
public class OtaVehicleData {
    private String vin;
    private Date date;
    private Float mileage;
    private Float energy;
    private Float batteryVoltage;
    private boolean engineRunning;
    private Float latitude;
    private Float longitude;
    private OtaOperation operation;
    private OtaState state;
}
