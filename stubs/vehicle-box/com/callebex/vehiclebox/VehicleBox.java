// Stand-in for the vehicle box (the car's Bluetooth LE unit, which cannot be had): under Robolectric it answers
// com.callebex.sdk.action.BleManager's GATT client from its own vehicle state.
package com.callebex.vehiclebox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the vehicle box (the CSM) under Robolectric. It plays the GATT server that
 * com.callebex.sdk.action.BleManager talks to, in the format written down there, through
 * Robolectric's BluetoothDevice and BluetoothGatt shadows: it takes every GATT client opened to
 * its address, reads the commands written to it, and answers with notifications. It keeps the
 * vehicle's state (doors, engine, mileage, energy, position, clock) and accepts an action only
 * with a virtual key token it was given.
 */
public class VehicleBox {

    private static final UUID SERVICE = UUID.fromString("6a4e0000-c5b1-4e4b-9b5e-6f2d3a1b0c00");
    private static final UUID COMMAND = UUID.fromString("6a4e0001-c5b1-4e4b-9b5e-6f2d3a1b0c00");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHANNEL_COUNT = 5;

    // event operations and states (their ordinals in com.callebex.sdk.csm.EventByte)
    private static final int LOCK = 1, UNLOCK = 2, ENABLE_ENGINE = 3, DISABLE_ENGINE = 4, UNNAMED_ACTION_ONE = 7;
    private static final int OK = 0, COMPLETED = 3, NO_TIME_SET = 5, KEY_INVALID = 6;

    private final String address;
    private final String vin;
    private final Set<String> tokens = new HashSet<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final SecureRandom secureRandom = new SecureRandom();

    private boolean answering = true;
    /**
     * The vehicle state starts from fixed values. Mileage, energy, battery level, battery voltage
     * and position never change in this stub, unlike a real vehicle, whose mileage and position
     * change as it is driven; only the doors, the engine and the time flag change, through the
     * commands and setters below.
     */
    private boolean doorsLocked = true;
    private boolean engineEnabled = false;
    private int mileage = 12480;
    private int energy = 76;
    private int batteryLevel = 88;
    private int batteryDecivolts = 126;
    private double latitude = 48.856613;
    private double longitude = 2.352222;
    /**
     * The signal strength is fixed and set on every link when it is accepted, so RSSI reads keep
     * giving this one value, unlike a real radio link, whose strength varies with distance.
     */
    private int rssi = -58;
    private boolean timeSet = true;
    private byte[] random;

    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattService service;
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

    /**
     * Places the box at this address: every GATT client opened to it links up with the box.
     */
    public VehicleBox(String address, String vin) {
        this.address = address;
        this.vin = vin;
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt bluetoothGatt) {
                accept(bluetoothGatt);
            }
        });
    }

    /**
     * A virtual key token the key server issued for this vehicle.
     */
    public void addToken(String token) {
        tokens.add(token);
    }

    /**
     * A box that does not answer keeps the link but ignores every command.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public void setTimeSet(boolean timeSet) {
        this.timeSet = timeSet;
    }

    public boolean isDoorsLocked() {
        return doorsLocked;
    }

    public boolean isEngineEnabled() {
        return engineEnabled;
    }

    public int getMileage() {
        return mileage;
    }

    public int getEnergy() {
        return energy;
    }

    private void accept(BluetoothGatt bluetoothGatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(bluetoothGatt);
        gatt = bluetoothGatt;
        client = shadowGatt.getGattCallback();
        notifying.clear();
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(channelUuid(channel),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setRssi(rssi);
        shadowGatt.setGattCallback(new Link(client));
        // the link comes up a moment after the client asks for it
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(address);
            }
        });
    }

    /**
     * Sits between the GATT shadow and the client's callback to see what the client writes.
     */
    private final class Link extends BluetoothGattCallback {

        private final BluetoothGattCallback client;

        Link(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            client.onConnectionStateChange(bluetoothGatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            client.onServicesDiscovered(bluetoothGatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            client.onReadRemoteRssi(bluetoothGatt, rssi, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic());
            } else {
                notifying.remove(descriptor.getCharacteristic());
            }
            client.onDescriptorWrite(bluetoothGatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            client.onCharacteristicWrite(bluetoothGatt, characteristic, status);
            if (answering && gatt == bluetoothGatt && characteristic.getUuid().equals(COMMAND)) {
                command(characteristic.getValue());
            }
        }
    }

    private void command(byte[] command) {
        switch (command[0]) {
            case 0x01:
                notify(4, new byte[]{0x01, 120, 42});
                break;
            case 0x02:
                action(command[1], (command[2] & 0xFF) << 8 | (command[3] & 0xFF),
                        new String(command, 4, command.length - 4, StandardCharsets.US_ASCII));
                break;
            case 0x03:
                sendSynthesis();
                break;
            case 0x04:
                random = new byte[8];
                secureRandom.nextBytes(random);
                notify(4, ByteBuffer.allocate(10).put((byte) 0x04).put((byte) (timeSet ? 0 : 1)).put(random).array());
                break;
            case 0x05:
                // the signed time carries the box's last random back
                boolean accepted = random != null && command.length == 17 && Arrays.equals(Arrays.copyOfRange(command, 9, 17), random);
                if (accepted) {
                    timeSet = true;
                    random = null;
                }
                notify(4, new byte[]{0x05, (byte) (accepted ? 0 : 1)});
                break;
            case 0x06:
                notify(4, new byte[]{0x06, (byte) batteryLevel});
                break;
            default:
                break;
        }
    }

    /**
     * Action codes as in com.callebex.sdk.csm.VehicleAction.
     */
    private void action(int code, int actionId, String token) {
        int operation;
        switch (code) {
            case 0x01:
            case 0x02:
                operation = UNLOCK;
                break;
            case 0x03:
                operation = LOCK;
                break;
            case 0x04:
                operation = ENABLE_ENGINE;
                break;
            case 0x05:
                operation = DISABLE_ENGINE;
                break;
            default:
                operation = UNNAMED_ACTION_ONE + code - 0x06;
        }
        if (!tokens.contains(token)) {
            event(operation, KEY_INVALID, actionId);
            return;
        }
        if (!timeSet) {
            event(operation, NO_TIME_SET, actionId);
            return;
        }
        if (operation == LOCK || operation == UNLOCK) {
            doorsLocked = operation == LOCK;
            event(operation, OK, actionId);
            event(operation, COMPLETED, actionId);
        } else {
            if (operation == ENABLE_ENGINE || operation == DISABLE_ENGINE) {
                engineEnabled = operation == ENABLE_ENGINE;
            }
            event(operation, OK, actionId);
        }
        sendSynthesis();
    }

    private void event(int operation, int state, int actionId) {
        notify(3, new byte[]{(byte) operation, (byte) state, (byte) (actionId >> 8), (byte) actionId});
    }

    /**
     * Part 1 with the flag of part 2, the GPS position, then part 2 (the VIN): see
     * com.callebex.sdk.csm.Synthesis and GpsPosition.
     */
    private void sendSynthesis() {
        notify(0, ByteBuffer.allocate(10).put((byte) 0x01).putInt(mileage).put((byte) energy)
                .put((byte) ((doorsLocked ? 0x01 : 0) | (engineEnabled ? 0x02 : 0))).putShort((short) batteryDecivolts)
                .put((byte) 0x01).array());
        notify(1, ByteBuffer.allocate(8).putInt((int) Math.round(latitude * 1e6)).putInt((int) Math.round(longitude * 1e6)).array());
        notify(2, ByteBuffer.allocate(18).put(vin.getBytes(StandardCharsets.US_ASCII)).put((byte) 0x00).array());
    }

    private void notify(int channel, final byte[] frame) {
        final BluetoothGatt link = gatt;
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(channelUuid(channel));
        if (!notifying.contains(characteristic)) {
            return;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (link == gatt && ((ShadowBluetoothGatt) Shadow.extract(link)).isConnected()) {
                    characteristic.setValue(frame);
                    client.onCharacteristicChanged(link, characteristic);
                }
            }
        });
    }

    private static UUID channelUuid(int channel) {
        return UUID.fromString(String.format("6a4e00%02x-c5b1-4e4b-9b5e-6f2d3a1b0c00", 0x10 + channel));
    }
}
