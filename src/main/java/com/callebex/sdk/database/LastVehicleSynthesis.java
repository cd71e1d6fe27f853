/*
 * Persisted latest readings of one vehicle, stored by ActiveAndroid in the LastVehicleSynthesis
 * table with getters and setters generated by Lombok; Vehicle points to it through its
 * LastSynthesis column. Each group of readings has its own date column beside it, so one group can
 * be newer than another.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The latest known value of each reading of a vehicle; -1 stands for no reading yet.
 */
@Getter
@Setter
@Table(name = "LastVehicleSynthesis", id = "_id")
public class LastVehicleSynthesis extends Model {
    /**
     * Boxed Float set to -1.0f, so a new row saves -1 rather than null until a reading replaces
     * it; readers must treat -1 as no reading, not as a real mileage.
     */
    @Column(name = "MileageCurrent")
    private Float mileageCurrent = -1.0f;

    @Column(name = "EnergyCurrent")
    private Float energyCurrent = -1.0f;

    @Column(name = "Date")
    private Date date;

    @Column(name = "MileageDate")
    private Date mileageDate;

    @Column(name = "OdometerUnit")
    private String odometerUnit;

    @Column(name = "EnergyType")
    private String energyType;

    @Column(name = "FuelUnit")
    private String fuelUnit;

    @Column(name = "EnergyDate")
    private Date energyDate;

    @Column(name = "DtcErrorCode")
    private String dtcErrorCode;

    @Column(name = "EngineRunning")
    private boolean engineRunning;

    @Column(name = "AdditionalInfo")
    private String additionalInfo;

    @Column(name = "AdditionalDate")
    private Date additionalDate;

    @Column(name = "AdditionalState")
    private String additionalState;

    /**
     * Unlike mileage and energy, the position fields have no default, so they stay null until a
     * location is set.
     */
    @Column(name = "Latitude")
    private Float latitude;

    @Column(name = "Longitude")
    private Float longitude;

    @Column(name = "LocationDate")
    private Date locationDate;

    @Column(name = "BatteryVoltage")
    private Float batteryVoltage;

    @Column(name = "ActiveDtcErrorCode")
    private String activeDtcErrorCode;

    @Column(name = "ConnectedToLoader")
    private boolean connectedToLoader;

    @Column(name = "MalfunctionIndicatorLamp")
    private boolean malfunctionIndicatorLamp;
}
