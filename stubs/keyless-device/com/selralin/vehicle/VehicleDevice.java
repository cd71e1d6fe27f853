// Stand-in for the keyless vehicle device, under Robolectric (register ShadowVehicleGattServer with
// @Config(shadows = ...)). It plays the BLE central against the phone's GATT server: it finds the
// server offering its service, connects, subscribes to the notified characteristic, and answers each
// command exchange by writes to the writable characteristic, posted to the main looper. It holds the
// public key of each reservation it is provisioned with, checks the command frame and its signature
// over the command and its fresh challenge, acks, and applies the command bits to its own state, or
// refuses with a StatusData code. Frame layouts are in src/main/proto/CarshareMessaging.proto.
package com.selralin.vehicle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.selralin.keyless.CarshareMessaging.DeviceCommandMessage;
import com.selralin.keyless.CarshareMessaging.DeviceCommandPayload;
import com.selralin.keyless.CarshareMessaging.DeviceToAppMessage;
import com.selralin.keyless.CarshareMessaging.StatusData;

import org.robolectric.shadow.api.Shadow;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VehicleDevice {
    private static final UUID NOTIFIED = UUID.fromString("430F2EA3-C765-4051-9134-A341254CFD00");
    private static final UUID WRITABLE = UUID.fromString("906EE7E0-D8DB-44F3-AF54-6B0DFCECDF1C");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte REQUEST_TO_SEND = 0x01;
    private static final byte COMMAND = (byte) 0x80;

    public boolean locked = true;
    public boolean immobilized = true;
    public boolean checkedIn = false;

    private final UUID serviceUuid;
    private final Map<String, PublicKey> publicKeys = new HashMap<>();
    private final BluetoothDevice bluetoothDevice =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:1B:2C:3D:4E:5F");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private BluetoothGattServer server;
    private byte[] challenge;
    private int requestId;

    public VehicleDevice(String serviceUuid) {
        this.serviceUuid = UUID.fromString(serviceUuid);
    }

    public void provision(String reservationId, PublicKey publicKey) {
        publicKeys.put(reservationId, publicKey);
    }

    /** The phone's GATT server this device connected to, or null. */
    public BluetoothGattServer server() {
        return server;
    }

    /** Finds the phone's server offering this device's service, connects and subscribes. */
    public void connect() {
        BluetoothGattServer found = ShadowVehicleGattServer.lastServer;
        BluetoothGattService service = found == null ? null : found.getService(serviceUuid);
        if (service == null) {
            throw new IllegalStateException("no phone offers " + serviceUuid);
        }
        server = found;
        shadow().central = this;
        shadow().notifyConnection(bluetoothDevice);
        BluetoothGattDescriptor configuration =
                service.getCharacteristic(NOTIFIED).getDescriptor(CLIENT_CONFIGURATION);
        shadow().getGattServerCallback().onDescriptorWriteRequest(bluetoothDevice, ++requestId, configuration,
                false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void disconnect() {
        shadow().central = null;
        shadow().notifyDisconnection(bluetoothDevice);
    }

    void onNotification(byte[] frame) {
        if (frame.length == 1 && frame[0] == REQUEST_TO_SEND) {
            challenge = new byte[16];
            random.nextBytes(challenge);
            write(challenge);
            return;
        }
        byte[] sentChallenge = challenge;
        challenge = null;
        DeviceCommandPayload payload = sentChallenge != null && frame[0] == COMMAND ? parse(frame) : null;
        if (payload == null) {
            write(new byte[] {1});
            return;
        }
        write(new byte[] {0});
        write(execute(payload, sentChallenge).toByteArray());
    }

    private static DeviceCommandPayload parse(byte[] frame) {
        try {
            return DeviceCommandPayload.parseFrom(Arrays.copyOfRange(frame, 1, frame.length));
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    private DeviceToAppMessage execute(DeviceCommandPayload payload, byte[] sentChallenge) {
        byte[] command = payload.getDeviceCommandMessage().toByteArray();
        // An unknown reservation or a bad signature: the command cannot be authenticated.
        PublicKey key = publicKeys.get(payload.getReservationId());
        if (key == null) {
            return refuse(3346, 1);
        }
        int bits;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(command);
            verifier.update(sentChallenge);
            if (!verifier.verify(payload.getSignature().toByteArray())) {
                return refuse(3346, 1);
            }
            bits = DeviceCommandMessage.parseFrom(command).getCommand();
        } catch (GeneralSecurityException | InvalidProtocolBufferException e) {
            return refuse(3346, 1);
        }
        if (has(bits, DeviceCommandMessage.Command.CHECKIN) && checkedIn) {
            return refuse(3346, 7);
        }
        if (has(bits, DeviceCommandMessage.Command.CHECKOUT) && !checkedIn) {
            return refuse(3347, 2);
        }
        if (has(bits, DeviceCommandMessage.Command.CHECKIN)) checkedIn = true;
        if (has(bits, DeviceCommandMessage.Command.CHECKOUT)) checkedIn = false;
        if (has(bits, DeviceCommandMessage.Command.MOBILIZE)) immobilized = false;
        if (has(bits, DeviceCommandMessage.Command.IMMOBILIZE)) immobilized = true;
        if (has(bits, DeviceCommandMessage.Command.LOCK)) locked = true;
        if (has(bits, DeviceCommandMessage.Command.UNLOCK_ALL)) locked = false;
        return DeviceToAppMessage.newBuilder().setSuccess(true).build();
    }

    private static boolean has(int bits, DeviceCommandMessage.Command command) {
        return (bits & command.getNumber()) != 0;
    }

    private static DeviceToAppMessage refuse(int id, int value) {
        return DeviceToAppMessage.newBuilder()
                .setSuccess(false)
                .setStatusData(StatusData.newBuilder().setId(id).setValue(value))
                .build();
    }

    private void write(byte[] frame) {
        BluetoothGattServer target = server;
        handler.post(() -> ((ShadowVehicleGattServer) Shadow.extract(target)).notifyOnCharacteristicWriteRequest(
                bluetoothDevice, ++requestId, target.getService(serviceUuid).getCharacteristic(WRITABLE),
                false, true, 0, frame));
    }

    private ShadowVehicleGattServer shadow() {
        return Shadow.extract(server);
    }
}
