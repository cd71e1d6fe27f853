/*
 * Exercises KeylessClient against VehicleDevice on the main looper. setUp provisions the vehicle
 * with a fresh EC public key, encodes a token around the matching private key, and installs a
 * delegate that records connects, unexpected disconnects and command results into events, keeping
 * the last command error. A connection needs both halves: client.connect starts the client side,
 * vehicle.connect completes it from the device side, and idle delivers the callbacks.
 */
package com.selralin.keyless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.selralin.keyless.CarshareMessaging.KeylessToken;
import com.selralin.keyless.statusdataerror.OperationErrorType;
import com.selralin.keyless.statusdataerror.StatusDataErrorItem;
import com.selralin.vehicle.ShadowVehicleGattServer;
import com.selralin.vehicle.VehicleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/** KeylessClient as MainActivity drives it, against the stand-in vehicle device. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowVehicleGattServer.class)
public class KeylessClientTest {
    private static final String SERVICE = "7D2EA28A-F7BD-485A-BD9D-92AD6ECFE93E";

    private final List<String> events = new ArrayList<>();
    private Error lastError;
    private KeylessClient client;
    private VehicleDevice vehicle;
    private String token;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        vehicle = new VehicleDevice(SERVICE);
        vehicle.provision("reservation-1", keys.getPublic());
        token = Base64.getEncoder().encodeToString(KeylessToken.newBuilder()
                .setBleServiceUuid(SERVICE)
                .setReservationId("reservation-1")
                .setReservationPrivateKey(ByteString.copyFrom(keys.getPrivate().getEncoded()))
                .build().toByteArray());
        client = new KeylessClient(RuntimeEnvironment.getApplication(), new AndroidLogger());
        client.setDelegate(new KeylessClientDelegate() {
            @Override public void onClientConnect(KeylessClient c) { events.add("connected"); }
            // Only unexpected disconnections are recorded; operation-level callbacks are ignored.
            @Override public void onClientDisconnectedUnexpectedly(KeylessClient c, Error e) { events.add("disconnected"); }
            @Override public void onCommandSucceed(Command command) { events.add("succeed " + command); }
            @Override public void onCommandFailed(Command command, Error e) { events.add("failed " + command); lastError = e; }
            @Override public void onClientOperationsSucceed() {}
            @Override public void onClientOperationsFailed(Set<? extends Operation> set, Error e) {}
        });
    }

    private void connect() throws Exception {
        client.connect(token);
        vehicle.connect();
        idle();
    }

    private void execute(Command command) throws Exception {
        client.execute(command, token);
        idle();
    }

    /**
     * Delivers everything already queued on the main looper without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int advertisements() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return shadowOf(manager.getAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    @Test
    public void refusedCommandReportsItsStatusData() throws Exception {
        // Connects without checking in, so the check-out that follows is refused.
        connect();
        execute(Command.CHECK_OUT);
        assertEquals(Arrays.asList("connected", "failed CHECK_OUT"), events);
        // The refused command's error is a StatusDataErrorItem carrying the operation type, id,
        // value and message checked below.
        StatusDataErrorItem error = (StatusDataErrorItem) lastError;
        assertEquals(OperationErrorType.CHECK_OUT, error.getType());
        assertEquals(3347, error.getId());
        assertEquals(2, error.getValue());
        assertEquals("Check-Out failed", error.getMessage());
    }

    @Test
    public void misuseThrowsExceptionsMainActivityCatches() throws Exception {
        // A string that is not a serialized token throws InvalidProtocolBufferException before
        // anything is advertised.
        Exception malformed = assertThrows(Exception.class, () -> client.connect("not a token"));
        assertTrue(malformed instanceof InvalidProtocolBufferException);
        assertEquals(0, advertisements());

        connect();
        // A second connect while connected throws the AlreadyConnected singleton and adds no
        // event.
        Exception twice = assertThrows(Exception.class, () -> client.connect(token));
        assertSame(KeylessClient.DefaultKeylessClientError.AlreadyConnected.INSTANCE, twice);
        assertEquals(Arrays.asList("connected"), events);
    }

    @Test
    public void deviceDisconnectingReportsUnexpectedDisconnection() throws Exception {
        connect();
        // A disconnect started by the device is reported as unexpected and leaves the client
        // disconnected.
        vehicle.disconnect();
        assertEquals(Arrays.asList("connected", "disconnected"), events);
        assertFalse(client.isConnected());
    }
}
