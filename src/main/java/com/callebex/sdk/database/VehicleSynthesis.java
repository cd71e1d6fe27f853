/*
 * NfcReader creates these rows. It fills the readings from a decoded Synthesis through
 * setSynthesis, then calls initialize for a random id and the current time, then setKey, then sets
 * the KeyId and a SyncState. The raw synthesis string is kept so getSynthesis can rebuild a
 * Synthesis later. getStatus and getVehicleState both return the row itself.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * One vehicle state read from the box: the decoded synthesis, its GPS position, the phone's position and the
 * action it followed.
 */
@Getter
@Setter
@Table(name = "VehicleSynthesis", id = "_id")
public class VehicleSynthesis extends Model {
    @Column(name = "SynthesisId")
    private String synthesisId;

    /**
     * Kept in step with the key by setKey; the Lombok setter can set it apart from the key.
     */
    @Column(name = "Vehicle")
    private Vehicle vehicle;

    @Column(name = "Key")
    private Key key;

    /**
     * Server key id, copied separately from the local Key row; NfcReader takes it from
     * key.getKeyId().
     */
    @Column(name = "KeyId")
    private Long keyId;

    @Column(name = "SyncState")
    private SyncState syncState;

    /**
     * The string Synthesis.getRawSynthesis returned, passed back to the Synthesis constructor by
     * getSynthesis.
     */
    @Column(name = "RawSynthesis")
    private String rawSynthesis;

    @Column(name = "Vin")
    private String vin;

    @Column(name = "Date")
    private Date date;

    /**
     * Primitive floats default to 0, not to the -1 that LastVehicleSynthesis uses for no reading.
     */
    @Column(name = "MileageCurrent")
    private float mileageCurrent;

    @Column(name = "OdometerUnit")
    private String odometerUnit;

    @Column(name = "EnergyCurrent")
    private float energyCurrent;

    @Column(name = "EnergyType")
    private String energyType;

    @Column(name = "FuelUnit")
    private String fuelUnit;

    @Column(name = "EngineRunning")
    private boolean engineRunning;

    @Column(name = "BatteryVoltage")
    private float batteryVoltage;

    @Column(name = "ActiveDtcErrorCode")
    private String activeDtcErrorCode;

    @Column(name = "ConnectedToLoader")
    private boolean connectedToLoader;

    @Column(name = "MalfunctionIndicatorLamp")
    private boolean malfunctionIndicatorLamp;

    @Column(name = "DtcErrorCode")
    private String dtcErrorCode;

    @Column(name = "AdditionalState")
    private String additionalState;

    @Column(name = "AdditionalErrorCode")
    private String additionalErrorCode;

    @Column(name = "AdditionalInfo")
    private String additionalInfo;

    @Column(name = "AdditionalDate")
    private Date additionalDate;

    @Column(name = "Latitude")
    private float latitude;

    @Column(name = "Longitude")
    private float longitude;

    @Column(name = "LocationDate")
    private Date locationDate;

    @Column(name = "PhoneGpsAccuracy")
    private float phoneGpsAccuracy;

    @Column(name = "PhoneGpsDate")
    private Date phoneGpsDate;

    @Column(name = "PhoneLatitude")
    private float phoneLatitude;

    @Column(name = "PhoneLongitude")
    private float phoneLongitude;

    @Column(name = "ActionId")
    private int actionId;

    @Column(name = "Operation")
    private OtaOperation operation;

    @Column(name = "State")
    private OtaState state;

    @Column(name = "DoorsState")
    private DoorsState doorsState;

    /**
     * Gives a new read its id and date.
     */
    public void initialize() {
        // Each call makes a new random id and date, so calling initialize twice replaces both.
        synthesisId = UUID.randomUUID().toString();
        date = new Date();
    }

    public void setKey(Key key) {
        this.key = key;
        // A null key clears the vehicle too; the vehicle is read once here and does not follow
        // later changes to the key.
        this.vehicle = key == null ? null : key.getVehicle();
    }

    /**
     * Wraps the stored Date in a Joda DateTime; before initialize the date is null, and Joda reads
     * null as the current instant.
     */
    public DateTime getDate() {
        return new DateTime(date);
    }

    /**
     * The vehicle's readings are the synthesis' own columns.
     */
    public VehicleSynthesis getStatus() {
        return this;
    }

    public VehicleSynthesis getVehicleState() {
        return this;
    }

    public Synthesis getSynthesis() {
        // A new Synthesis is built on each call; null when nothing was set.
        return rawSynthesis == null ? null : new Synthesis(rawSynthesis);
    }

    public void setSynthesis(Synthesis synthesis) {
        // A null synthesis leaves every field as it was.
        if (synthesis == null) {
            return;
        }
        // Only these fields come from the synthesis; position, DTC, additional and phone GPS
        // fields are not touched.
        rawSynthesis = synthesis.getRawSynthesis();
        vin = synthesis.getVin();
        mileageCurrent = synthesis.getMileage();
        energyCurrent = synthesis.getEnergy();
        engineRunning = synthesis.isEngineRunning();
        batteryVoltage = synthesis.getBatteryVoltage();
        // Two states only: a locked synthesis gives LOCKED, anything else gives UNLOCKED.
        doorsState = synthesis.isDoorsLocked() ? DoorsState.LOCKED : DoorsState.UNLOCKED;
    }
}
