/*
 * Drives CalleBexService under Robolectric against a local KeyServer and a VehicleBox that sits at
 * the Bluetooth address of key 7's vehicle. setUp registers the vehicle and key, points the
 * service at the server through a system property, turns on BLE in the shadows, gives the box key
 * 7's tokens, and loads key 7 through session, getKey and switchToKey. Tests move the main looper
 * in three ways: run for answers posted at once, idleFor for time-outs, and await when the server
 * answers on other threads. Recorder keeps callback names in order, so each test compares the
 * whole sequence.
 */
package com.callebex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.activeandroid.query.Delete;
import com.callebex.keyserver.KeyServer;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.callebex.vehiclebox.VehicleBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The vehicle's refusals and error paths on CalleBexService as CalleBexBridge calls it (AppJobsTest runs the
 * jobs themselves), with a key from the stand-in key server and the stand-in vehicle box at that key's address.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
    /**
     * The only device token the server accepts; useKey opens its session with it.
     */
    private static final String TOKEN = "device-token-1";
    private static final String VIN = "VF1TEST0000000001";
    /**
     * The server's vehicle and the box share this address, so connecting with key 7 reaches this
     * box.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private KeyServer server;
    private VehicleBox box;
    private CalleBexService service;

    @Before
    public void setUp() throws Exception {
        server = new KeyServer(Collections.singletonList(TOKEN));
        server.addKey(7, server.addVehicle(VIN, ADDRESS), true);
        // The URL goes into the property before the service is built below, so the service uses
        // this server from its creation.
        System.setProperty("callebex.api.url", server.start(0));
        // BLE support and an enabled adapter are set in the shadows before the service exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        box = new VehicleBox(ADDRESS, VIN);
        // The box accepts only the tokens handed to it here; boxRefusesTokensItWasNotGiven
        // replaces it with a box that has none.
        server.getTokens(7).forEach(box::addToken);
        service = Robolectric.buildService(CalleBexService.class).create().get();
        // Blocks until switchToKey reports, or fails once the ten-second wait in await runs out.
        useKey(7);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps this server's URL from leaking into later test classes in
        // the same JVM.
        System.clearProperty("callebex.api.url");
        server.stop();
    }

    @Test
    public void silentBoxReportsTheActionTimeOut() {
        connect();
        box.setAnswering(false);
        Recorder unlock = new Recorder();
        service.unlockDoors(true, true, unlock);
        // Seven seconds of looper time lets the unlock's time-out fire; the box never answered, so
        // the doors stay locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(Collections.singletonList("TIME_OUT_ACTION"), unlock.calls);
        assertTrue(box.isDoorsLocked());
    }

    @Test
    public void keepsTheConnectedServiceInTheForegroundOnItsChannel() {
        connect();
        // The check passes only if the foreground notification's channel is registered with the
        // NotificationManager.
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel(channel));
    }

    @Test
    public void refusesVehicleDataWithoutTokens() {
        // Deleting every VirtualKey row removes all of key 7's tokens, so the refusal arrives from
        // within the call itself.
        new Delete().from(VirtualKey.class).execute();
        assertEquals(Collections.singletonList("TOKENS_EMPTY"), run(r -> service.getVehicleData(r)).calls);
    }

    /** An action the box answers, well or not, has no time-out left to fire. */
    @Test
    public void answeredActionsLeaveNoTimeOut() {
        List<String> calls = new ArrayList<>();
        // The expected list has no entry for this enable answered OK, so that answer calls neither
        // onFailure nor onFinish.
        action(VehicleAction.ENABLE_ENGINE, calls).handleEvent(event(EventByte.OperationExtended.ENABLE_ENGINE, EventByte.StatusExtended.OK));
        action(VehicleAction.DISABLE_ENGINE, calls).handleEvent(event(EventByte.OperationExtended.DISABLE_ENGINE, EventByte.StatusExtended.KEY_INVALID));
        BleActionCallback lock = action(VehicleAction.LOCK_DOORS, calls);
        lock.handleEvent(event(EventByte.OperationExtended.LOCK, EventByte.StatusExtended.OK));
        // OK followed by COMPLETED on the lock gives onFinish with a received response.
        lock.handleEvent(event(EventByte.OperationExtended.LOCK, EventByte.StatusExtended.COMPLETED));
        // Thirteen seconds of looper time adds no TIME_OUT_ACTION, so every answered action,
        // whether it succeeded or not, left no time-out pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(Arrays.asList("KEY_INVALID", "finished true"), calls);
    }

    private static EventValue event(EventByte.OperationExtended operation, EventByte.StatusExtended status) {
        return new EventValue(new EventByte(operation, status), 1);
    }

    private static BleActionCallback action(VehicleAction vehicleAction, List<String> calls) {
        // Only failures and the finish are recorded; the other callback methods are left empty.
        return new BleActionCallback(true, vehicleAction) {
            public void setBusy(boolean isBusy) {
            }

            public void sendRequest(VehicleSynthesis synthesis, boolean isCompleted) {
            }

            public void onEvent(EventValue eventValue) {
            }

            public void onFailure(BleError bleError, boolean isCompleted) {
                calls.add(bleError.name());
            }

            public void onFinish(boolean isResponseReceived, boolean isCompleted) {
                calls.add("finished " + isResponseReceived);
            }
        };
    }

    @Test
    public void refusesWhatItCannotServeNow() {
        // Order matters here: a lock before any connection is refused, the first connect succeeds,
        // and the second is refused as already connected.
        assertEquals(Collections.singletonList("NOT_CONNECTED"), run(r -> service.lockDoors(true, r)).calls);
        assertEquals(Collections.singletonList("connected"), connect().calls);
        assertEquals(Collections.singletonList("ALREADY_CONNECTED"), connect().calls);
        Recorder unlock = new Recorder();
        // The unlock is started without idling the looper, so it is still running when the lock
        // below is refused.
        service.unlockDoors(true, true, unlock);
        assertEquals(Collections.singletonList("OPERATION_IN_PROGRESS"), run(r -> service.lockDoors(true, r)).calls);
        // The idle inside that run also let the unlock finish, so its result is checked only
        // afterwards.
        assertEquals(Collections.singletonList("unlocked true"), unlock.calls);
        new Delete().from(VirtualKey.class).execute();
        // Tokens are removed while the connection is still up, so the refusal is TOKENS_EMPTY
        // rather than NOT_CONNECTED.
        assertEquals(Collections.singletonList("TOKENS_EMPTY"), run(r -> service.lockDoors(true, r)).calls);
    }

    @Test
    public void boxWithoutTimeTakesTheKeyServerTimeThenActs() throws InterruptedException {
        // With no time on the box, the unlock must first fetch the time from the key server, whose
        // answer comes on another thread; that is why await is used here rather than run.
        box.setTimeSet(false);
        connect();
        Recorder unlock = new Recorder();
        service.unlockDoors(true, true, unlock);
        await(() -> !unlock.calls.isEmpty());
        assertEquals(Collections.singletonList("unlocked true"), unlock.calls);
        assertFalse(box.isDoorsLocked());
    }

    @Test
    public void boxRefusesTokensItWasNotGiven() {
        // The fresh box has no tokens; the connect result is not checked, only that the unlock is
        // refused and the doors stay locked.
        box = new VehicleBox(ADDRESS, VIN);
        connect();
        assertEquals(Collections.singletonList("KEY_INVALID"), run(r -> service.unlockDoors(true, true, r)).calls);
        assertTrue(box.isDoorsLocked());
    }

    /** connectToVehicleWithCompletion as the bridge runs it. */
    private Recorder connect() {
        // The token count is asked for before connecting, and its result is ignored.
        service.getRemainingTokenAmount(service.getUsedKey());
        return run(r -> service.connect(r));
    }

    private static Recorder run(Consumer<Recorder> call) {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        // A single idle runs only the tasks due now, so delayed posts such as time-outs stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /** openSession, then keyWithId (getKey and switchToKey), waiting on the key server's answers. */
    private void useKey(long otaId) throws InterruptedException {
        // A one-element array lets the nested callback set the flag from inside the lambda.
        final boolean[] done = {false};
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder(TOKEN).create(), new AuthenticateCallback() {
            @Override
            public void onAuthenticated() {
                // getKey is called only after authentication; the API errors are ignored, so a
                // failure shows up only as await's time-out assertion.
                service.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(otaId).create(), new GetKeyCallback() {
                    @Override
                    public void onGetKey(OtaKey otaKey) {
                        service.switchToKey(otaKey, key -> done[0] = true);
                    }

                    @Override
                    public void onApiError(HttpStatus status, ApiCode apiCode) {
                    }
                });
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
            }
        });
        await(() -> done[0]);
    }

    /** Runs the main looper until the condition holds, the key server answering meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The ten-second deadline is measured by the wall clock. The 10 ms sleeps let the server's
        // threads reply, and each idle delivers the callbacks they posted to the main looper.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("no answer from the key server", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records what each callback the bridge implements hears. */
    private static class Recorder implements BleConnectionCallback, BleUnlockDoorsCallback, BleLockDoorsCallback,
            BleVehicleDataCallback {
        /**
         * Records names in arrival order; onVehicleDataUpdated adds nothing, so data answers never
         * show up here.
         */
        final List<String> calls = new ArrayList<>();

        public void onConnected() {
            calls.add("connected");
        }

        public void onUnlockPerformed(boolean performed) {
            calls.add("unlocked " + performed);
        }

        public void onLockPerformed(boolean performed) {
            calls.add("locked " + performed);
        }

        public void onVehicleDataUpdated(OtaVehicleData vehicleData) {
        }

        public void onBleError(BleError error) {
            calls.add(error.name());
        }
    }
}
