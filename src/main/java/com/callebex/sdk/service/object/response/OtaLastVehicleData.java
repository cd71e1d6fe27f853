package com.callebex.sdk.service.object.response;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The latest known value of each vehicle reading, each with its own date.
 */
@Getter
@Setter
public class OtaLastVehicleData {
    private Date date;
    private Float mileage;
    private Date mileageDate;
    private Float energy;
    private Date energyDate;
    private Float batteryVoltage;
    private boolean engineRunning;
    private Float latitude;
    private Float longitude;
    private Date locationDate;
}
