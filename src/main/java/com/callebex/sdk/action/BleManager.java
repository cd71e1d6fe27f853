/*
 * Keeps one GATT connection to the box at one address and runs all of its logic on the main
 * thread. addConnectionListener starts connect. GattHandler then discovers the service, and
 * BleManagerTask enables the channels one by one. The first RSSI read after that goes to the
 * connection listeners and is followed by the versions request. Commands pass through one queue,
 * so only one GATT write or RSSI read is pending at a time, and notifications are routed by
 * channel to the synthesis reader, the running action, the event listeners or the channel-4
 * answers. An action and a synthesis read exclude each other through busy and reader, and a lost
 * link ends both with NOT_CONNECTED.
 */
package com.callebex.sdk.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.callback.BleEventListener;
import com.callebex.sdk.action.callback.BleOperationCallback;
import com.callebex.sdk.action.callback.BleSynthesisCallback;
import com.callebex.sdk.action.callback.RssiCallback;
import com.callebex.sdk.action.callback.RtcCallback;
import com.callebex.sdk.action.listener.BleActionListener;
import com.callebex.sdk.action.listener.BleConnectionListener;
import com.callebex.sdk.action.listener.BleScanListener;
import com.callebex.sdk.action.listener.ConnectionEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth LE link to the vehicle box of the used key, on Android's GATT client. Every
 * listener and callback is called on the main thread.
 * <p>
 * The box is a GATT server with one service: a write characteristic for commands and five notify
 * characteristics, the channels 0 to 4. A command is an opcode byte and its arguments; numbers
 * are big-endian.
 * <pre>
 * 0x01 versions                  channel 4: 0x01, CSM version x10, BLE version x10
 * 0x02 action, action code (VehicleAction), action id (2 bytes), the virtual key's token (ASCII)
 *                                channel 3: the action's events (EventValue); after a performed
 *                                action the synthesis follows as for 0x03
 * 0x03 synthesis                 channel 0: part 1 (Synthesis) and a flag byte, 0x01 when part 2
 *                                follows; channel 1: the GPS position (GpsPosition); channel 2:
 *                                part 2 and the flag byte 0x00
 * 0x04 clock                     channel 4: 0x04, flag and random (RtcTime)
 * 0x05 set clock, signed time: time in ms (8 bytes) and the box's random (8 bytes)
 *                                channel 4: 0x05, 0x00 accepted or 0x01 refused
 * 0x06 battery                   channel 4: 0x06, battery level in percent
 * </pre>
 * The box also sends events of its own on channel 3.
 */
public class BleManager {

    private static final String TAG = "SdkBleManager";

    /**
     * After discovery this service and its COMMAND characteristic must exist, otherwise the link
     * is dropped.
     */
    static final UUID SERVICE = UUID.fromString("6a4e0000-c5b1-4e4b-9b5e-6f2d3a1b0c00");
    static final UUID COMMAND = UUID.fromString("6a4e0001-c5b1-4e4b-9b5e-6f2d3a1b0c00");
    /**
     * UUID of channel 0; channelUuid derives the others by adding the channel number to the first
     * 32-bit group of this UUID.
     */
    static final UUID CHANNEL = UUID.fromString("6a4e0010-c5b1-4e4b-9b5e-6f2d3a1b0c00");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the notifications of a channel.
     */
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * BleManagerTask enables channels 0 to CHANNEL_COUNT - 1 and then reports that none are left.
     */
    static final int CHANNEL_COUNT = 5;

    /**
     * Each opcode is the first byte of a command; on channel 4 the same byte opens the answer,
     * which is how onAnswer tells answers apart.
     */
    private static final byte VERSIONS = 0x01;
    private static final byte ACTION = 0x02;
    private static final byte SYNTHESIS = 0x03;
    private static final byte CLOCK = 0x04;
    private static final byte SET_CLOCK = 0x05;
    private static final byte BATTERY = 0x06;
    /**
     * This marks an RSSI read in the command queue and is recognized by identity in nextCommand,
     * so it is never written to the box.
     */
    private static final byte[] READ_RSSI = new byte[0];

    /**
     * Time allowed for the versions answer after the first RSSI read of a connection.
     */
    private static final int VERSIONS_TIME_OUT = 3000;
    /**
     * Delay between a battery answer and the next RSSI read of the polling loop.
     */
    private static final int RSSI_PERIOD = 1000;

    /**
     * Package-visible so that BleManagerTask posts its channel steps to the same main-thread queue
     * as the GATT callbacks.
     */
    final Handler mainThread = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String address;
    private final GoogleApiClient googleApiClient;
    private final GattHandler gattHandler = new GattHandler();

    /**
     * Changed only through setState, which tells the event listeners.
     */
    private BluetoothState state = BluetoothState.DISCONNECTED;
    /**
     * Current GATT client; every GattHandler callback compares its BluetoothGatt with this field,
     * so late callbacks of a closed client do nothing.
     */
    private BluetoothGatt gatt;
    /**
     * Set on service discovery; in disconnect a null value while CONNECTING means the attempt can
     * be dropped without waiting for the stack.
     */
    private BluetoothGattService service;
    private BleManagerTask channelTask;

    private final List<BleEventListener> eventListeners = new ArrayList<>();
    /**
     * Waiting for the result of a connection; each listener is called once, because takeAll
     * empties the list.
     */
    private final List<BleConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Waiting for the versions; they hear either onVersionsRead or UNKNOWN once, and closeGatt
     * drops those still waiting without calling them.
     */
    private final List<ConnectionEventListener> connectionEventListeners = new ArrayList<>();
    /**
     * Called once the link is reported down after disconnect(callback); a second disconnect
     * replaces it.
     */
    private BleOperationCallback disconnectCallback;
    private ScanCallback scanCallback;

    /**
     * Commands wait in FIFO order; gattOperation is true while one of them waits for its GATT
     * callback.
     */
    private final LinkedList<byte[]> commands = new LinkedList<>();
    private boolean gattOperation = false;

    /**
     * The running action; ActionCallback and the action's reader compare themselves to it, so a
     * callback of a finished action is ignored.
     */
    private ActionCallback action;
    /**
     * The running synthesis read, or null; its callbacks set it back to null before they report.
     */
    private SynthesisReader reader;
    private boolean busy = false;
    /**
     * 16-bit id counter: the first action gets 1, and after 0xFFFF the next id is 0.
     */
    private int actionId = 0;

    /**
     * Non-null while the RSSI and battery polling runs; rssi holds the signal read until the
     * battery answer arrives to be reported with it.
     */
    private RssiCallback rssiCallback;
    private int rssi;
    /**
     * The one pending clock request; a later configureRtc or setRtcTime replaces it, and the next
     * clock answer goes to whichever is set.
     */
    private RtcCallback rtcCallback;

    private final Runnable versionsTimeout = new Runnable() {
        @Override
        public void run() {
            OtaLogger.log(Log.ERROR, TAG, "Time out when reading versions");
            // takeAll empties the list, so a versions answer that arrives late finds no listener
            // to call a second time.
            for (ConnectionEventListener listener : takeAll(connectionEventListeners)) {
                listener.onError(BleError.UNKNOWN);
            }
        }
    };

    private final Runnable rssiPoll = new Runnable() {
        @Override
        public void run() {
            // Both conditions are checked when the task runs, so stopRssi or a lost link ends the
            // loop even when a read is already posted.
            if (rssiCallback != null && state == BluetoothState.CONNECTED) {
                send(READ_RSSI);
            }
        }
    };

    public BleManager(Context context, String address, GoogleApiClient googleApiClient) {
        this.context = context;
        this.address = address;
        this.googleApiClient = googleApiClient;
    }

    static GattHandler getGattHandler(BleManager manager) {
        return manager.gattHandler;
    }

    static BluetoothGatt getGatt(BleManager manager) {
        return manager.gatt;
    }

    public BluetoothState getState() {
        return state;
    }

    /**
     * An action keeps busy set until it finishes, and a read keeps reader set until it ends; the
     * synthesis that follows an action also sets reader.
     */
    public boolean isBusy() {
        return busy || reader != null;
    }

    /**
     * Replaces every event listener; null leaves none.
     */
    public void setListener(BleEventListener listener) {
        eventListeners.clear();
        if (listener != null) {
            eventListeners.add(listener);
        }
    }

    public void addListener(BleEventListener listener) {
        // A listener added twice is called twice.
        eventListeners.add(listener);
    }

    public void addListener(ConnectionEventListener listener) {
        // Heard after the next successful connection, when the versions arrive or their timeout
        // fires.
        connectionEventListeners.add(listener);
    }

    /**
     * Connects to the box unless it is connected already, which the listener hears as
     * ALREADY_CONNECTED. A connection in progress is joined.
     */
    public void addConnectionListener(BleConnectionListener listener) {
        // Answered at once and not stored.
        if (state == BluetoothState.CONNECTED) {
            listener.onConnectionError(BluetoothGatt.GATT_SUCCESS, BleError.ALREADY_CONNECTED);
            return;
        }
        connectionListeners.add(listener);
        // While CONNECTING the listener joins the running attempt; while DISCONNECTING it gets
        // CONNECTION_ERROR when the link goes down.
        if (state == BluetoothState.DISCONNECTED) {
            connect();
        }
    }

    /**
     * Scans until the box advertises.
     */
    public void addListener(final BleScanListener listener) {
        final BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            listener.onError(BleError.BLE_NOT_AVAILABLE);
            return;
        }
        // Any earlier scan is stopped, so only the latest listener is served.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The filter only passes the box's address, so the first result means the box is
                // in range; stopping here makes the listener hear one success.
                stopScan();
                listener.onSuccess();
            }

            @Override
            public void onScanFailed(int errorCode) {
                OtaLogger.log(Log.ERROR, TAG, "scan failed: " + errorCode);
                // A failed scan is not running, so only the reference is dropped.
                scanCallback = null;
                listener.onError(BleError.UNKNOWN);
            }
        };
        adapter.getBluetoothLeScanner().startScan(
                Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(address).build()),
                new ScanSettings.Builder().build(), scanCallback);
    }

    public void disconnect() {
        disconnect(null);
    }

    public void disconnect(BleOperationCallback callback) {
        stopScan();
        stopRssi();
        // Without a client there is nothing to close, and the callback hears NOT_CONNECTED.
        if (gatt == null) {
            if (callback != null) {
                callback.onError(BleError.NOT_CONNECTED);
            }
            return;
        }
        if (state == BluetoothState.CONNECTING && service == null) {
            // no link yet: the attempt is abandoned
            closeGatt();
            setState(BluetoothState.DISCONNECTED);
            failConnection(BluetoothGatt.GATT_SUCCESS, BleError.OPERATION_ABORTED);
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // The link is closed later in onConnectionStateChange, which calls this callback after
        // cleaning up.
        disconnectCallback = callback;
        setState(BluetoothState.DISCONNECTING);
        gatt.disconnect();
    }

    /**
     * Sends the action with the virtual key's token. The box answers with events, then the
     * synthesis that followed; BleActionCallback turns them into the listener's calls.
     */
    public void performAction(boolean confirmable, String sessionToken, VehicleAction vehicleAction, Key key, VirtualKey virtualKey, BleActionListener listener) {
        if (state != BluetoothState.CONNECTED) {
            listener.onError(BleError.NOT_CONNECTED);
            return;
        }
        if (isBusy()) {
            listener.onError(BleError.OPERATION_IN_PROGRESS);
            return;
        }
        // Example: after 0xFFFF, (0xFFFF + 1) & 0xFFFF gives 0; the id is sent as its high byte,
        // then its low byte.
        actionId = (actionId + 1) & 0xFFFF;
        busy = true;
        action = new ActionCallback(confirmable, vehicleAction, key, listener);
        byte[] token = virtualKey.getToken().getBytes(StandardCharsets.US_ASCII);
        // Layout: opcode, action code, two id bytes, then the token. For example, token "AB" and
        // id 1 give 02, code, 00, 01, 41, 42, which is 6 bytes.
        byte[] command = new byte[4 + token.length];
        command[0] = ACTION;
        command[1] = (byte) vehicleAction.getCode();
        command[2] = (byte) (actionId >> 8);
        command[3] = (byte) actionId;
        System.arraycopy(token, 0, command, 4, token.length);
        OtaLogger.log(Log.DEBUG, TAG, "perform " + vehicleAction + " #" + actionId);
        send(command);
    }

    public void readVehicleData(Key key, boolean useFusedLocation, String securityKey, final BleSynthesisCallback callback) {
        if (state != BluetoothState.CONNECTED) {
            callback.onSynthesisReadError(BleError.NOT_CONNECTED);
            return;
        }
        if (isBusy()) {
            callback.onSynthesisReadError(BleError.OPERATION_IN_PROGRESS);
            return;
        }
        // The reader is cleared before the callback runs, so the callback may start another read
        // at once.
        reader = new SynthesisReader(key, useFusedLocation, googleApiClient) {
            @Override
            public void onError(BleError error) {
                reader = null;
                callback.onSynthesisReadError(error);
            }

            @Override
            public void onSynthesis(VehicleSynthesis finalSynthesis) {
                reader = null;
                callback.onSynthesisRead(finalSynthesis);
            }
        };
        // The reader starts before the request is queued, so it is waiting when channels 0 to 2
        // deliver.
        reader.start();
        send(new byte[]{SYNTHESIS});
    }

    /**
     * Asks the box for its clock: onRtcConfigured when its time is valid, otherwise
     * onTimeRevoked with the random that a signed time must carry (see setRtcTime).
     */
    public void configureRtc(RtcCallback callback) {
        if (state != BluetoothState.CONNECTED) {
            callback.onError(BleError.NOT_CONNECTED);
            return;
        }
        rtcCallback = callback;
        send(new byte[]{CLOCK});
    }

    /**
     * Hands the box a signed time (hex, as the key server gives it).
     */
    public void setRtcTime(String signedTime, RtcCallback callback) {
        if (state != BluetoothState.CONNECTED) {
            callback.onError(BleError.NOT_CONNECTED);
            return;
        }
        rtcCallback = callback;
        // Two hex digits per byte after the opcode. For example, "0a1b" gives 05, 0a, 1b; a
        // 32-digit signed time gives a 17-byte command.
        byte[] command = new byte[1 + signedTime.length() / 2];
        command[0] = SET_CLOCK;
        for (int i = 1; i < command.length; i++) {
            // Byte i takes characters 2i-2 and 2i-1 of the string, so i = 1 reads the first pair.
            command[i] = (byte) Integer.parseInt(signedTime.substring(i * 2 - 2, i * 2), 16);
        }
        send(command);
    }

    /**
     * Reads the signal strength and the box's battery every second until stopRssi.
     */
    public void readRssi(RssiCallback callback) {
        if (state != BluetoothState.CONNECTED) {
            callback.onError(BleError.NOT_CONNECTED);
            return;
        }
        // Starts the loop: the RSSI read reaches onRssi, which asks for the battery, and the
        // battery answer posts the next read after RSSI_PERIOD.
        rssiCallback = callback;
        send(READ_RSSI);
    }

    public void stopRssi() {
        rssiCallback = null;
        // Removes a posted read; a battery answer still on its way finds rssiCallback null and
        // posts nothing.
        mainThread.removeCallbacks(rssiPoll);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    private void connect() {
        BluetoothAdapter adapter = getAdapter();
        // The state stays DISCONNECTED, so the waiting listeners fail and a later listener tries
        // again.
        if (adapter == null || !adapter.isEnabled()) {
            failConnection(BluetoothGatt.GATT_SUCCESS, BleError.BLE_NOT_AVAILABLE);
            return;
        }
        OtaLogger.log(Log.DEBUG, TAG, "connect to " + address);
        setState(BluetoothState.CONNECTING);
        // autoConnect is false, so the stack attempts a direct connection; the callbacks go to
        // gattHandler, which matches them against this client.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattHandler);
    }

    private void stopScan() {
        BluetoothAdapter adapter = getAdapter();
        // The scanner is fetched again, since the adapter may have been turned off since the scan
        // started.
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /**
     * Resets the queue and gattOperation, so the next connection does not wait for an operation of
     * the old client.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
        service = null;
        commands.clear();
        gattOperation = false;
        mainThread.removeCallbacks(versionsTimeout);
        connectionEventListeners.clear();
    }

    private void failConnection(int gattStatus, BleError error) {
        for (BleConnectionListener listener : takeAll(connectionListeners)) {
            listener.onConnectionError(gattStatus, error);
        }
    }

    private void setState(BluetoothState newState) {
        // A repeated state is not reported.
        if (newState == state) {
            return;
        }
        BluetoothState previous = state;
        state = newState;
        OtaLogger.log(Log.DEBUG, TAG, "state " + previous + " -> " + newState);
        // Iterates a copy, so a listener may add or remove listeners while being called.
        for (BleEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onBluetoothStateChanged(newState, previous);
        }
    }

    /**
     * Copies and clears before the caller notifies, so a listener that registers again lands in
     * the next round and is not called in this one.
     */
    private static <T> List<T> takeAll(List<T> listeners) {
        List<T> taken = new ArrayList<>(listeners);
        listeners.clear();
        return taken;
    }

    /**
     * GATT runs one operation at a time: commands and RSSI reads wait for the one before.
     */
    private void send(byte[] command) {
        commands.add(command);
        nextCommand();
    }

    private void nextCommand() {
        // With no client, queued commands stay until closeGatt empties the queue; a pending
        // operation holds the rest until its callback clears gattOperation.
        if (gattOperation || gatt == null || commands.isEmpty()) {
            return;
        }
        byte[] command = commands.poll();
        // Compared by reference: only the READ_RSSI array itself means a read.
        if (command == READ_RSSI) {
            gattOperation = gatt.readRemoteRssi();
        } else {
            // Commands are queued only once the link is CONNECTED, when service holds COMMAND.
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(COMMAND);
            characteristic.setValue(command);
            gattOperation = gatt.writeCharacteristic(characteristic);
        }
        // A refused command is dropped and the next one is tried; the recursion ends when one is
        // accepted or the queue is empty.
        if (!gattOperation) {
            OtaLogger.log(Log.ERROR, TAG, "GATT refused command " + (command.length > 0 ? command[0] : "RSSI"));
            nextCommand();
        }
    }

    private void onChannel(int channel, byte[] value) {
        switch (channel) {
            case 0:
            case 2:
                // Synthesis data that arrives with no running reader is dropped.
                if (reader != null) {
                    reader.decodeSynthesis(value);
                }
                break;
            case 1:
                if (reader != null) {
                    reader.decodeGpsPosition(value);
                }
                break;
            case 3:
                onEvent(new EventValue(value));
                break;
            case 4:
                onAnswer(value);
                break;
            default:
                OtaLogger.log(Log.WARN, TAG, "data on unknown channel " + channel);
        }
    }

    /**
     * Events with no running action go straight to the event listeners; during an action,
     * ActionCallback decides what they mean.
     */
    private void onEvent(EventValue event) {
        OtaLogger.log(Log.DEBUG, TAG, "event " + event.getEventByte() + " #" + event.getActionId());
        ActionCallback current = action;
        if (current == null) {
            dispatchEvent(event);
            return;
        }
        current.handleEvent(event);
        // the box sends the synthesis after the events of a performed action
        if (action == current && !current.synthesisRequested) {
            // The check action == current makes sure handleEvent has not ended the action;
            // synthesisRequested makes only the first event start the reader.
            current.synthesisRequested = true;
            readActionSynthesis(current);
        }
    }

    /**
     * Sends no request: the reader waits for the synthesis that the box sends after the action,
     * and its result is ignored once another action runs or none does.
     */
    private void readActionSynthesis(final ActionCallback callback) {
        reader = new SynthesisReader(callback.key, true, googleApiClient) {
            @Override
            public void onError(BleError error) {
                reader = null;
                if (action == callback) {
                    callback.handleError(error);
                }
            }

            @Override
            public void onSynthesis(VehicleSynthesis finalSynthesis) {
                reader = null;
                if (action == callback) {
                    callback.setSynthesis(finalSynthesis);
                }
            }
        };
        reader.start();
    }

    private void dispatchEvent(EventValue event) {
        for (BleEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onActionPerformed(event);
        }
    }

    private void onAnswer(byte[] value) {
        // value[0] repeats the opcode of the command answered.
        switch (value[0]) {
            case VERSIONS:
                mainThread.removeCallbacks(versionsTimeout);
                // Bytes are read unsigned and hold tenths. For example, 0x0C gives 1.2 and 0xC8
                // gives 20.0.
                Float csmVersion = (value[1] & 0xFF) / 10f;
                Float bleVersion = (value[2] & 0xFF) / 10f;
                OtaLogger.log(Log.INFO, TAG, "versions CSM " + csmVersion + ", BLE " + bleVersion);
                for (ConnectionEventListener listener : takeAll(connectionEventListeners)) {
                    listener.onVersionsRead(csmVersion, bleVersion);
                }
                break;
            case CLOCK:
                // RtcTime gets the answer without its opcode byte.
                RtcTime rtcTime = new RtcTime(Arrays.copyOfRange(value, 1, value.length));
                if (rtcCallback != null) {
                    // Cleared before the call, so the callback can make another clock request.
                    RtcCallback callback = rtcCallback;
                    rtcCallback = null;
                    if (rtcTime.isTimeSet()) {
                        callback.onRtcConfigured();
                    } else {
                        callback.onTimeRevoked(rtcTime);
                    }
                }
                break;
            case SET_CLOCK:
                if (rtcCallback != null) {
                    RtcCallback callback = rtcCallback;
                    rtcCallback = null;
                    // 0x00 means the box accepted the signed time.
                    if (value[1] == 0) {
                        callback.onRtcConfigured();
                    } else {
                        callback.onError(BleError.NO_TIME_SET);
                    }
                }
                break;
            case BATTERY:
                if (rssiCallback != null) {
                    // Reports the signal from the last RSSI read together with the level; the next
                    // read is only posted after this answer.
                    rssiCallback.onRssiRead(rssi, value[1] & 0xFF);
                    mainThread.postDelayed(rssiPoll, RSSI_PERIOD);
                }
                break;
            default:
                OtaLogger.log(Log.WARN, TAG, "unknown answer " + value[0]);
        }
    }

    private void onRssi(int rssi) {
        // While connection listeners wait, this read belongs to the new connection: they get the
        // signal, then the versions request and its timeout follow.
        if (!connectionListeners.isEmpty()) {
            for (BleConnectionListener listener : takeAll(connectionListeners)) {
                listener.onRssiRead(rssi);
            }
            mainThread.postDelayed(versionsTimeout, VERSIONS_TIME_OUT);
            send(new byte[]{VERSIONS});
        } else if (rssiCallback != null) {
            // Otherwise the polling loop keeps the signal and asks for the battery, and onAnswer
            // reports both values.
            this.rssi = rssi;
            send(new byte[]{BATTERY});
        }
    }

    /**
     * The link is gone: the running action and read end with NOT_CONNECTED.
     */
    private void abortOperations() {
        if (action != null) {
            action.handleError(BleError.NOT_CONNECTED);
        }
        if (reader != null) {
            SynthesisReader aborted = reader;
            // Its timers are stopped before onError, so none fires after the read has ended;
            // onError also sets reader to null.
            aborted.stopAllTimeouts();
            aborted.onError(BleError.NOT_CONNECTED);
        }
    }

    private void finishAction(ActionCallback callback) {
        // Clears the action's timers and both busy markers, so performAction and readVehicleData
        // accept new work.
        callback.cancelTimeout();
        action = null;
        busy = false;
    }

    /**
     * Reports an action to its listener: performed once, then the synthesis; a failure ends it.
     */
    private final class ActionCallback extends BleActionCallback {

        private final Key key;
        private final BleActionListener listener;
        private boolean performed = false;
        /**
         * Set by onEvent when the reader for the action's synthesis starts.
         */
        boolean synthesisRequested = false;

        ActionCallback(boolean confirmable, VehicleAction vehicleAction, Key key, BleActionListener listener) {
            super(confirmable, vehicleAction);
            this.key = key;
            this.listener = listener;
        }

        @Override
        public void setBusy(boolean isBusy) {
            // BleActionCallback moves the busy flag, which performAction and readVehicleData check
            // through isBusy.
            busy = isBusy;
        }

        @Override
        public void sendRequest(VehicleSynthesis synthesis, boolean isCompleted) {
            if (action != this) {
                return;
            }
            // If the action is not completed, the synthesis ends it: it is reported as confirmed
            // if it was not yet, and the action is finished before the listener gets the
            // synthesis.
            if (!isCompleted) {
                perform(true);
                finishAction(this);
            }
            listener.onSynthesisRead(synthesis);
        }

        @Override
        public void onEvent(EventValue eventValue) {
            dispatchEvent(eventValue);
        }

        @Override
        public void onFailure(BleError bleError, boolean isCompleted) {
            if (action != this) {
                return;
            }
            finishAction(this);
            listener.onError(bleError);
        }

        @Override
        public void onFinish(boolean isResponseReceived, boolean isCompleted) {
            if (action != this) {
                return;
            }
            // If completed, only the timers stop and the action stays current, so the synthesis
            // still reaches sendRequest; otherwise the action ends here.
            if (isCompleted) {
                // confirmed: only the synthesis is still to come
                cancelTimeout();
            } else {
                finishAction(this);
            }
            perform(isResponseReceived);
        }

        /**
         * The performed flag makes the listener hear onActionPerformed at most once, whether it
         * comes from onFinish or from sendRequest.
         */
        private void perform(boolean confirmed) {
            if (!performed) {
                performed = true;
                listener.onActionPerformed(confirmed);
            }
        }
    }

    /**
     * The GATT client's callbacks, which Android calls on a binder thread: each is handed to the
     * main thread.
     */
    final class GattHandler extends BluetoothGattCallback {

        /**
         * Turns on the notifications locally and writes the descriptor; onDescriptorWrite then
         * moves on to the next channel, and a channel that cannot be set up drops the link.
         */
        void notifyChannel(int channel, BluetoothGatt bluetoothGatt) {
            if (bluetoothGatt == null || service == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(channelUuid(channel));
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIGURATION);
            if (descriptor == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                OtaLogger.log(Log.ERROR, TAG, "cannot enable channel " + channel);
                bluetoothGatt.disconnect();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
            // Every callback is posted and then checked against gatt, so the state is only touched
            // on the main thread and only for the current client.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt != gatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        // If discovery cannot start, the link is dropped; the disconnect callback
                        // then cleans up.
                        if (!gatt.discoverServices()) {
                            gatt.disconnect();
                        }
                        return;
                    }
                    // Other transitions are ignored; only a disconnection resets the manager.
                    if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                        return;
                    }
                    // The state becomes DISCONNECTED before any listener is told, so a listener
                    // that reconnects from its callback starts a fresh connect.
                    closeGatt();
                    setState(BluetoothState.DISCONNECTED);
                    abortOperations();
                    failConnection(status, BleError.CONNECTION_ERROR);
                    if (disconnectCallback != null) {
                        BleOperationCallback callback = disconnectCallback;
                        disconnectCallback = null;
                        callback.onSuccess();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, int status) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt != gatt) {
                        return;
                    }
                    service = gatt.getService(SERVICE);
                    if (service == null || service.getCharacteristic(COMMAND) == null) {
                        OtaLogger.log(Log.ERROR, TAG, "no vehicle box service at " + address);
                        gatt.disconnect();
                        return;
                    }
                    // A new task per connection, starting at channel 0.
                    channelTask = new BleManagerTask(BleManager.this);
                    channelTask.next();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, final int status) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt != gatt) {
                        return;
                    }
                    // A failed write drops the link; when no channel is left, the link counts as
                    // CONNECTED and its first RSSI read goes to the waiting connection listeners.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        gatt.disconnect();
                    } else if (!channelTask.next()) {
                        setState(BluetoothState.CONNECTED);
                        send(READ_RSSI);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt != gatt) {
                        return;
                    }
                    // The status is not looked at: any completed write frees the queue.
                    gattOperation = false;
                    nextCommand();
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt bluetoothGatt, final int rssi, int status) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt != gatt) {
                        return;
                    }
                    // gattOperation is cleared before onRssi, so the command it sends can go out
                    // at once.
                    gattOperation = false;
                    onRssi(rssi);
                    nextCommand();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // The inverse of channelUuid: the difference between the first 32-bit groups. Any
            // other characteristic gives a number outside 0 to 4, which onChannel only logs.
            final int channel = (int) (characteristic.getUuid().getMostSignificantBits() >>> 32) - (int) (CHANNEL.getMostSignificantBits() >>> 32);
            // Read before posting, so the task uses the bytes of this notification rather than
            // what the characteristic object holds later.
            final byte[] value = characteristic.getValue();
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt == gatt) {
                        onChannel(channel, value);
                    }
                }
            });
        }
    }

    static UUID channelUuid(int channel) {
        // Example: channel 3 is CHANNEL with 3 added to its first 32-bit group; the low 64 bits
        // stay the same.
        return new UUID(CHANNEL.getMostSignificantBits() + ((long) channel << 32), CHANNEL.getLeastSignificantBits());
    }
}
