/*
 * Drives the native modules that JS calls (CalleBexBridge, SelralinBridge and EidBridge) on an app
 * that AppStart has fully started, and checks what JS would hear back: callback invocations and
 * emitted events, in order. Each test builds a fresh AppStart and stops its servers afterwards.
 * The call helper slices the shared output list from its size before the call, so each assertion
 * sees only the lines that call caused. Between calls, state carries over inside the app and the
 * servers: session, current key, box and vehicle flags.
 */
package com.dralatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;
import com.selralin.vehicle.ShadowVehicleGattServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs JS reaches through the three bridges, on the app started as AppStart starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowVehicleGattServer.class)
public class AppJobsTest {
    /**
     * The event line each CalleBexBridge vehicle action is expected to emit twice; it reads
     * engineOn false even right after enableEngine.
     */
    private static final String DATA = "RCTDeviceEventEmitter.emit [\"VehicleDataUpdated\",{\"engineOn\":false}]";
    private AppStart app;

    @Before
    public void setUp() throws Exception {
        // The constructor already pumps the startup output into app.output, which is why call
        // measures from the current size and not from zero.
        app = new AppStart();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the two system properties and stops both servers, so the next test's AppStart
        // publishes its own addresses.
        app.stop();
    }

    /** What JS hears from one call: callback invocations and events, in order. */
    private List<String> call(String module, String method, String arguments) throws Exception {
        // AppStart.call only returns after pump has seen a quiet second, so every line this call
        // produced is already in output here. The subList view is copied because output keeps
        // growing afterwards.
        int from = app.output.size();
        app.call(module, method, arguments);
        return new ArrayList<>(app.output.subList(from, app.output.size()));
    }

    /**
     * ${accessToken} is replaced by AppStart with ACCESS_TOKEN, the only token the key server
     * accepts; a valid token answers on the second parameter's callback with no arguments.
     */
    private void openSession() throws Exception {
        assertEquals(Arrays.asList("CalleBexBridge.openSessionWithToken#2 []"),
                call("CalleBexBridge", "openSessionWithToken", "[\"${accessToken}\"]"));
    }

    @Test
    public void session() throws Exception {
        // A token the key server does not know answers on the third parameter's callback with 1.
        assertEquals(Arrays.asList("CalleBexBridge.openSessionWithToken#3 [1]"),
                call("CalleBexBridge", "openSessionWithToken", "[\"someone-else\"]"));
        assertEquals(Arrays.asList("CalleBexBridge.authenticated#1 [false]"), call("CalleBexBridge", "authenticated", "[]"));
        openSession();
        assertEquals(Arrays.asList("CalleBexBridge.authenticated#1 [true]"), call("CalleBexBridge", "authenticated", "[]"));
        List<String> token = call("CalleBexBridge", "accessDeviceToken", "[]");
        // The device token is generated, so only the shape is checked: null first, then a string.
        assertTrue(token.get(0).startsWith("CalleBexBridge.accessDeviceToken#1 [null,\""));
        // Fetching key 7 stores a Key row, which switching to another environment must delete
        // later in this test.
        call("CalleBexBridge", "keyWithId", "[7]");
        // The environment in use (production by default) keeps the session, its token and its keys.
        assertEquals(Arrays.asList(), call("CalleBexBridge", "configureEnvironment", "[\"production\"]"));
        assertEquals(Arrays.asList("CalleBexBridge.authenticated#1 [true]"), call("CalleBexBridge", "authenticated", "[]"));
        assertEquals(token, call("CalleBexBridge", "accessDeviceToken", "[]"));
        // Another one is stored and resets them.
        assertEquals(Arrays.asList(), call("CalleBexBridge", "configureEnvironment", "[\"sandbox\"]"));
        // The chosen environment is read back under the key "PRODUCTION" of the CalleBexService
        // preferences, where it is stored as "SANDBOX".
        assertEquals("SANDBOX", app.activity.getSharedPreferences("CalleBexService", Context.MODE_PRIVATE).getString("PRODUCTION", null));
        assertEquals(Arrays.asList("CalleBexBridge.authenticated#1 [false]"), call("CalleBexBridge", "authenticated", "[]"));
        // After the reset, a new device token is issued.
        assertNotEquals(token, call("CalleBexBridge", "accessDeviceToken", "[]"));
        assertEquals(Arrays.asList("CalleBexBridge.currentKey#1 [null]"), call("CalleBexBridge", "currentKey", "[]"));
        assertTrue(new Select().from(Key.class).execute().isEmpty());
    }

    @Test
    public void keys() throws Exception {
        openSession();
        // Key 7 was added as enabled in AppStart, so it is answered and becomes the current key.
        assertEquals(Arrays.asList("CalleBexBridge.keyWithId#2 [{\"otaId\":7,\"enabled\":true}]"),
                call("CalleBexBridge", "keyWithId", "[7]"));
        assertEquals(Arrays.asList("CalleBexBridge.currentKey#1 [{\"otaId\":7,\"enabled\":true}]"),
                call("CalleBexBridge", "currentKey", "[]"));
        // A key that is not enabled is answered but not switched to.
        assertEquals(Arrays.asList("CalleBexBridge.keyWithId#2 [{\"otaId\":8,\"enabled\":false}]"),
                call("CalleBexBridge", "keyWithId", "[8]"));
        assertEquals(Arrays.asList("CalleBexBridge.currentKey#1 [{\"otaId\":7,\"enabled\":true}]"),
                call("CalleBexBridge", "currentKey", "[]"));
        // enableKey answers with the key now enabled and switches to it.
        assertEquals(Arrays.asList("CalleBexBridge.enableKey#2 [{\"otaId\":8,\"enabled\":true}]"),
                call("CalleBexBridge", "enableKey", "[8]"));
        assertEquals(Arrays.asList("CalleBexBridge.currentKey#1 [{\"otaId\":8,\"enabled\":true}]"),
                call("CalleBexBridge", "currentKey", "[]"));
        // After switching from 7 to 8, only one stored Key is flagged as used.
        assertEquals(1, new Select().from(Key.class).where("Used = ?", true).execute().size());
        assertEquals(Arrays.asList("CalleBexBridge.endKey#2 []"), call("CalleBexBridge", "endKey", "[8]"));
        // Ending the key leaves the server with no tokens for it.
        assertTrue(app.keyServer.getTokens(8).isEmpty());
        assertEquals(Arrays.asList("CalleBexBridge.currentKey#1 [null]"), call("CalleBexBridge", "currentKey", "[]"));
        // An id the server does not have answers on the third parameter's callback with 3.
        assertEquals(Arrays.asList("CalleBexBridge.keyWithId#3 [3]"), call("CalleBexBridge", "keyWithId", "[99]"));
        // The switchToKey action can reach the server's log after the call has gone quiet. This
        // runs up to ten more pumps, each bounded at ten seconds, until it appears.
        for (int i = 0; i < 10 && app.keyServer.getLogActions().stream().noneMatch(a -> a.toString().contains("switchToKey")); i++) {
            app.pump();
        }
        assertTrue(app.keyServer.getLogActions().stream().anyMatch(a -> a.toString().contains("switchToKey")));
        // A server that does not answer: UNKNOWN_ERROR.
        app.keyServer.stop();
        assertEquals(Arrays.asList("CalleBexBridge.keyWithId#3 [0]"), call("CalleBexBridge", "keyWithId", "[7]"));
    }

    @Test
    public void vehicle() throws Exception {
        openSession();
        // Key 7 brings the tokens that AppStart gave the box, so the box accepts the actions that
        // follow.
        call("CalleBexBridge", "keyWithId", "[7]");
        // Connecting first reports the vehicle as unpaired, then as paired, and then completes on
        // the first parameter's callback with 0.
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"PairingStateChange\",{\"isPaired\":false}]",
                "RCTDeviceEventEmitter.emit [\"PairingStateChange\",{\"isPaired\":true}]",
                "CalleBexBridge.connectToVehicleWithCompletion#1 [0]"),
                call("CalleBexBridge", "connectToVehicleWithCompletion", "[]"));
        assertEquals(Arrays.asList("CalleBexBridge.connected#1 [true]"), call("CalleBexBridge", "connected", "[]"));
        // Each action reports the stored vehicle data, then the box's fresh synthesis.
        assertEquals(Arrays.asList("CalleBexBridge.unlockDoors#1 []", DATA, DATA), call("CalleBexBridge", "unlockDoors", "[]"));
        // The result is checked on the box itself, not only on what JS hears.
        assertFalse(app.box.isDoorsLocked());
        assertEquals(Arrays.asList("CalleBexBridge.lockDoors#1 []", DATA, DATA), call("CalleBexBridge", "lockDoors", "[]"));
        assertTrue(app.box.isDoorsLocked());
        assertEquals(Arrays.asList("CalleBexBridge.enableEngine#1 []", DATA, DATA), call("CalleBexBridge", "enableEngine", "[]"));
        assertTrue(app.box.isEngineEnabled());
        // A key carries three virtual keys, one per action: taking the key again renews them.
        call("CalleBexBridge", "keyWithId", "[7]");
        call("CalleBexBridge", "connectToVehicleWithCompletion", "[]");
        // This only works because key 7 and the connection were taken again just above.
        assertEquals(Arrays.asList("CalleBexBridge.disableEngine#1 []", DATA, DATA), call("CalleBexBridge", "disableEngine", "[]"));
        assertFalse(app.box.isEngineEnabled());
        // getVehicleData invokes its single callback twice, both times with the same data.
        assertEquals(Arrays.asList("CalleBexBridge.getVehicleData#1 [{\"engineOn\":false}]",
                "CalleBexBridge.getVehicleData#1 [{\"engineOn\":false}]"), call("CalleBexBridge", "getVehicleData", "[]"));
        // Disconnecting may emit more lines, so only the presence of the callback line is checked.
        assertTrue(call("CalleBexBridge", "disconnect", "[]").contains("CalleBexBridge.disconnect#1 []"));
        assertEquals(Arrays.asList("CalleBexBridge.connected#1 [false]"), call("CalleBexBridge", "connected", "[]"));
    }

    @Test
    public void enableBluetooth() throws Exception {
        // AppStart switched the adapter on, so the answer is true and nothing else is started.
        assertEquals(Arrays.asList("CalleBexBridge.enableBluetooth#1 [true]"), call("CalleBexBridge", "enableBluetooth", "[]"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the app asks for ACTION_REQUEST_ENABLE with request code 0. That
        // intent names no component, so AppStart prints it as unanswered.
        assertEquals(Arrays.asList("CalleBexBridge.enableBluetooth#1 [false]",
                "nobody answers [\"" + BluetoothAdapter.ACTION_REQUEST_ENABLE + "\",0]"),
                call("CalleBexBridge", "enableBluetooth", "[]"));
        // The user's answer reaches React once.
        shadowOf(app.activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        // Exactly one ReactNative log line for request 0 shows the result was passed on once.
        assertEquals(1, ShadowLog.getLogsForTag("ReactNative").stream().filter(log -> log.msg.contains("for request 0:")).count());
    }

    @Test
    public void isBackgroundAccessRestricted() throws Exception {
        // Robolectric starts with background data unrestricted.
        assertEquals(Arrays.asList("CalleBexBridge.isBackgroundAccessRestricted#1 [false]"),
                call("CalleBexBridge", "isBackgroundAccessRestricted", "[]"));
        shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertEquals(Arrays.asList("CalleBexBridge.isBackgroundAccessRestricted#1 [true]"),
                call("CalleBexBridge", "isBackgroundAccessRestricted", "[]"));
    }

    @Test
    public void keyless() throws Exception {
        // The event every accepted keyless command is expected to emit.
        List<String> succeeded = Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessCommandSuccess\",true]");
        // After SelralinBridge.connect, AppStart's pump has the vehicle device connect once the
        // app advertises.
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessConnected\",true]"),
                call("SelralinBridge", "connect", "[\"${keylessToken}\"]"));
        // One advertisement request is live while connected.
        assertEquals(1, advertisements());
        assertEquals(succeeded, call("SelralinBridge", "execute", "[\"checkIn\",\"${keylessToken}\"]"));
        // Check-in leaves the vehicle mobilized; the later lock also immobilizes it.
        assertTrue(app.vehicle.checkedIn);
        assertFalse(app.vehicle.immobilized);
        assertEquals(succeeded, call("SelralinBridge", "execute", "[\"unlockAll\",\"${keylessToken}\"]"));
        assertFalse(app.vehicle.locked);
        assertEquals(succeeded, call("SelralinBridge", "execute", "[\"lock\",\"${keylessToken}\"]"));
        assertTrue(app.vehicle.locked);
        assertTrue(app.vehicle.immobilized);
        assertEquals(succeeded, call("SelralinBridge", "execute", "[\"checkOut\",\"${keylessToken}\"]"));
        assertFalse(app.vehicle.checkedIn);
        // Disconnecting emits nothing but closes the device's GATT server and drops the
        // advertisement count back to 0.
        assertEquals(Arrays.asList(), call("SelralinBridge", "disconnect", "[]"));
        assertTrue(((ShadowVehicleGattServer) Shadow.extract(app.vehicle.server())).isClosed());
        assertEquals(0, advertisements());
        // A command after disconnecting is answered with false.
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessCommandSuccess\",false]"),
                call("SelralinBridge", "execute", "[\"lock\",\"${keylessToken}\"]"));
        // Without the activity, JS hears at once that nothing was done.
        app.reactContext.onHostDestroy();
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessConnected\",false]"),
                call("SelralinBridge", "connect", "[\"${keylessToken}\"]"));
    }

    /**
     * Reads the shadow advertiser's request count through the activity's BluetoothManager. The
     * keyless test expects it to fall back to 0 after disconnect.
     */
    private int advertisements() {
        BluetoothManager manager = (BluetoothManager) app.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return shadowOf(manager.getAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    @Test
    public void initEid() throws Exception {
        // The identification server only accepts EID_TOKEN, so another token ends the video id
        // with this error event; 1 and "en" are passed through unchanged.
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"videoIdFinished\",\"ERROR Token.Invalid\"]"),
                call("EidBridge", "initEid", "[1,\"someone-else\",\"en\"]"));
        // The server's message reaches the app's log.
        assertTrue(ShadowLog.getLogsForTag("ElectronicVideoId").stream()
                .anyMatch(log -> log.msg.equals("Error message: The access token is not valid")));
    }
}
