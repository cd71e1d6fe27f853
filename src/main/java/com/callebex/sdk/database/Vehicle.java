/*
 * Persisted vehicle, found by its VIN, linked to the LastVehicleSynthesis row that holds its
 * latest known readings.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Table(name = "Vehicle", id = "_id")
public class Vehicle extends Model {
    @Column(name = "Vin")
    private String vin;

    @Column(name = "LastSynthesis")
    private LastVehicleSynthesis lastSynthesis;
}
