/*
 * Reads a vehicle synthesis in up to three timed steps and passes the result to a subclass. start
 * arms timeout channel 0 for the first synthesis part. decodeSynthesis stores that part and arms
 * channel 1 for the GPS position. decodeGpsPosition parses the position, may capture the phone's
 * last known location, then either arms channel 2 for a second synthesis part or delivers the
 * built result through onSynthesis. Each decode step stops its own channel first, and any invalid
 * value or expired channel ends in onError.
 */
package com.callebex.sdk.action;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.core.converter.EventConverter;
import com.callebex.sdk.core.util.HexConverter;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.CalleBexService2;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.SyncState;

import java.util.Arrays;

import org.joda.time.DateTime;

abstract class SynthesisReader extends TimeoutHandler {

    private final Key key;
    /**
     * Delay passed to every startTimeout call, so each of the three channels gets the same wait
     * before onTimeout fires.
     */
    private static final int CHANNEL_DELAY = 3000;
    private final boolean useFusedLocationApi;
    private final GoogleApiClient locationClient;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first part decodes; decodeSynthesis uses its nullness to tell whether an
     * incoming value is the first or the second part.
     */
    private Synthesis synthesis;
    private GpsPosition gpsPosition;
    /**
     * Set from the first part's trailing flag byte; decides whether decodeGpsPosition waits for a
     * second part or delivers at once.
     */
    private boolean hasSecondPart = false;
    /**
     * The phone's last known fix, set only when fused reading is enabled, permitted and connected
     * and the fix is not mocked; buildSynthesis copies it into the phone GPS fields.
     */
    private Location location;


    public SynthesisReader(Key key, boolean useFusedLocation, GoogleApiClient locationClient)
    {
        super("Synthesis");
        this.key = key;
        this.useFusedLocationApi = useFusedLocation;
        this.locationClient = locationClient;
    }

    /**
     * Without a location client, decodeGpsPosition skips the phone-location step and the result
     * carries no phone GPS fields.
     */
    public SynthesisReader(Key key)
    {
        super("Synthesis");
        this.key = key;
        this.useFusedLocationApi = false;
        this.locationClient = null;
    }


    /**
     * Arms only channel 0; the decode methods arm each later channel once the step before it
     * succeeds.
     */
    public final void start() {
        startTimeout(0, CHANNEL_DELAY);
    }

    final void decodeSynthesis(byte[] rawSynthesis)
    {
        OtaLogger.log(Log.VERBOSE, "Synthesis", "decode Synthesis: " + HexConverter.bytesToHex(rawSynthesis));

        // channel 0 carries the first synthesis part, channel 2 the second one
        stopTimeout(synthesis == null ? 0 : 2);

        // This check comes after stopTimeout, so a bad value still cancels the pending channel
        // before onError is reported.
        if (rawSynthesis == null || rawSynthesis.length == 0 || key == null) {
            onError(BleError.UNKNOWN);
            return;
        }

        // the last byte is a flag and not part of the synthesis
        if (this.synthesis == null) {
            // For a 5-byte value, bytes 0 to 3 become 8 hex characters and byte 4 serves only as
            // the flag; a 1-byte value yields an empty hex string.
            this.synthesis = new Synthesis(HexConverter.bytesToHex(Arrays.copyOfRange(rawSynthesis, 0, rawSynthesis.length - 1)));
            if (!this.synthesis.isSynthesisValid()) {
                onError(BleError.UNKNOWN);
                return;
            }
            // a trailing 0x01 announces a second synthesis part
            this.hasSecondPart = rawSynthesis[rawSynthesis.length - 1] == 0x01;
            // The GPS position is read next, on channel 1, before any second part.
            this.startTimeout(1, CHANNEL_DELAY);
            return;
        }

        // Second part: its hex, minus the flag byte, is appended to the first part's hex, and the
        // combined string is validated again.
        this.synthesis.setRawSynthesis(this.synthesis.getRawSynthesis() + HexConverter.bytesToHex(Arrays.copyOfRange(rawSynthesis, 0, rawSynthesis.length - 1)));

        if (!this.synthesis.isSynthesisValid()) {
            this.onError(BleError.UNKNOWN);
            return;
        }

        // Delivers only once the GPS position is decoded; decodeGpsPosition sets gpsPosition
        // before it arms channel 2.
        if (this.gpsPosition != null) {
            this.onSynthesis(this.buildSynthesis());
        }
    }

    final void decodeGpsPosition(byte[] rawPosition)
    {
        OtaLogger.log(Log.VERBOSE, "Synthesis", "decode GPS position: " + HexConverter.bytesToHex(rawPosition));
        stopTimeout(1);
        if (rawPosition == null || rawPosition.length == 0) {
            this.onError(BleError.UNKNOWN);
            return;
        }

        gpsPosition = new GpsPosition(rawPosition);

        // Every break leaves this block and goes on to the second-part check, so failing to get a
        // phone location never aborts the read; it only leaves location null.
        readPhoneLocation:
        {
            if (!useFusedLocationApi) {
                OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Phone reading has been deactivated");
                break readPhoneLocation;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Mock check not available previous JB_MR2");
                break readPhoneLocation;
            }
            if (ActivityCompat.checkSelfPermission(CalleBexService2.getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(CalleBexService2.getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Permission not granted");
                break readPhoneLocation;
            }

            if (locationClient != null && locationClient.isConnected()) {
                Location lastLocation = null;
                try {
                    // A thrown exception is logged and handled like having no fix, leaving
                    // lastLocation null.
                    lastLocation = LocationServices.FusedLocationApi
                            .getLastLocation(locationClient);
                } catch (Exception e) {
                    OtaLogger.log(Log.WARN, "Synthesis", "GPS permission is not present");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Mocked fixes are rejected, so a faked phone position is never stored.
                    if (lastLocation != null && !lastLocation.isFromMockProvider()) {
                        OtaLogger.log(Log.INFO, "Synthesis", "GPS captured from phone GPS");
                        this.location = lastLocation;
                        break readPhoneLocation;
                    }

                    OtaLogger.log(Log.DEBUG, "Synthesis", "GPS position from phone is " + ((lastLocation != null) ? "mocked" : "not available"));
                }
                break readPhoneLocation;
            }

            OtaLogger.log(Log.DEBUG, "Synthesis", "GPS Google API Client is not connected");
        }

        // When a second part was announced, delivery waits for decodeSynthesis to receive it on
        // channel 2.
        if (hasSecondPart) {
            this.startTimeout(2, CHANNEL_DELAY);
            return;
        }

        this.onSynthesis(this.buildSynthesis());
    }


    private VehicleSynthesis buildSynthesis()
    {
        // With no key, onSynthesis is passed null rather than onError being called.
        if (key == null) {
            OtaLogger.log(Log.ERROR, "Synthesis", "build final synthesis aborted!");
            return null;
        }

        VehicleSynthesis finalSynthesis = EventConverter.toVehicleSynthesis(synthesis, gpsPosition);

        finalSynthesis.initialize();
        finalSynthesis.setKey(key);
        finalSynthesis.setSyncState(SyncState.NEW);
        finalSynthesis.setKeyId(key.getKeyId());

        if (location != null) {
            finalSynthesis.setPhoneGpsAccuracy(location.getAccuracy());
            // Location time is epoch milliseconds, converted to a Date through Joda DateTime.
            finalSynthesis.setPhoneGpsDate(new DateTime(location.getTime()).toDate());
            // Latitude and longitude are narrowed from double to float.
            finalSynthesis.setPhoneLatitude((float)location.getLatitude());
            finalSynthesis.setPhoneLongitude((float)location.getLongitude());
        }

        return finalSynthesis;
    }

    /**
     * Returns the flag read from the first part, which is false before that part arrives; it does
     * not record whether the second part has been received.
     */
    final boolean isComplete()
    {
        return this.hasSecondPart;
    }


    @Override
    public final void onTimeout(int channel) {
        switch (channel) {
            case 0:
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading first synthesis part");
                break;
            case 1:
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading gps position");
                break;
            case 2:
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading second synthesis part");
                break;
            default:
                // An unknown channel is logged with its id; every channel then ends in the same
                // time-out error.
                OtaLogger.log(Log.ERROR, "Synthesis", "onTimeOutReached ID#" + channel);
        }

        // onError is posted to the main looper, so it runs on the main thread rather than on the
        // thread that fired the timeout.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(BleError.TIME_OUT_VEHICLE_DATA);
            }
        });
    }

    public abstract void onError(BleError error);

    public abstract void onSynthesis(VehicleSynthesis finalSynthesis);

}
