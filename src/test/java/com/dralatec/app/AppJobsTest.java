package com.dralatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;

import com.selralin.vehicle.ShadowVehicleGattServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs JS reaches through the three bridges, on the app started as AppStart starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowVehicleGattServer.class)
public class AppJobsTest {
    private AppStart app;

    @Before
    public void setUp() throws Exception {
        app = new AppStart();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /** What JS hears from one call: callback invocations and events, in order. */
    private List<String> call(String module, String method, String arguments) throws Exception {
        int from = app.output.size();
        app.call(module, method, arguments);
        return new ArrayList<>(app.output.subList(from, app.output.size()));
    }

    private void openSession() throws Exception {
        assertEquals(Arrays.asList("CalleBexBridge.openSessionWithToken#2 []"),
                call("CalleBexBridge", "openSessionWithToken", "[\"${accessToken}\"]"));
    }

    @Test
    public void session() throws Exception {
        assertEquals(Arrays.asList(), call("CalleBexBridge", "configureEnvironment", "[\"sandbox\"]"));
        assertEquals(Arrays.asList("CalleBexBridge.authenticated#1 [false]"), call("CalleBexBridge", "authenticated", "[]"));
        assertEquals(Arrays.asList("CalleBexBridge.openSessionWithToken#3 [1]"),
                call("CalleBexBridge", "openSessionWithToken", "[\"someone-else\"]"));
        openSession();
        assertEquals(Arrays.asList("CalleBexBridge.authenticated#1 [true]"), call("CalleBexBridge", "authenticated", "[]"));
        assertTrue(call("CalleBexBridge", "accessDeviceToken", "[]").get(0).startsWith("CalleBexBridge.accessDeviceToken#1 [null,\""));
    }

    @Test
    public void keys() throws Exception {
        openSession();
        assertEquals(Arrays.asList("CalleBexBridge.keyWithId#2 [{\"otaId\":7,\"enabled\":true}]"),
                call("CalleBexBridge", "keyWithId", "[7]"));
        assertEquals(Arrays.asList("CalleBexBridge.currentKey#1 [{\"otaId\":7,\"enabled\":true}]"),
                call("CalleBexBridge", "currentKey", "[]"));
        assertEquals(Arrays.asList("CalleBexBridge.enableKey#2 [{\"otaId\":8,\"enabled\":true}]"),
                call("CalleBexBridge", "enableKey", "[8]"));
        assertEquals(Arrays.asList("CalleBexBridge.endKey#2 []"), call("CalleBexBridge", "endKey", "[8]"));
        assertEquals(Arrays.asList("CalleBexBridge.keyWithId#3 [3]"), call("CalleBexBridge", "keyWithId", "[99]"));
    }

    @Test
    public void vehicle() throws Exception {
        openSession();
        call("CalleBexBridge", "keyWithId", "[7]");
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"PairingStateChange\",{\"isPaired\":false}]",
                "RCTDeviceEventEmitter.emit [\"PairingStateChange\",{\"isPaired\":true}]",
                "CalleBexBridge.connectToVehicleWithCompletion#1 [0]"),
                call("CalleBexBridge", "connectToVehicleWithCompletion", "[]"));
        assertEquals(Arrays.asList("CalleBexBridge.connected#1 [true]"), call("CalleBexBridge", "connected", "[]"));
        assertTrue(call("CalleBexBridge", "unlockDoors", "[]").contains("CalleBexBridge.unlockDoors#1 []"));
        assertFalse(app.box.isDoorsLocked());
        assertTrue(call("CalleBexBridge", "lockDoors", "[]").contains("CalleBexBridge.lockDoors#1 []"));
        assertTrue(app.box.isDoorsLocked());
        List<String> enabled = call("CalleBexBridge", "enableEngine", "[]");
        assertTrue(enabled.contains("CalleBexBridge.enableEngine#1 []"));
        assertTrue(enabled.get(1).startsWith("RCTDeviceEventEmitter.emit [\"VehicleDataUpdated\","));
        assertTrue(app.box.isEngineEnabled());
        // A key carries three virtual keys, one per action: taking the key again renews them.
        call("CalleBexBridge", "keyWithId", "[7]");
        call("CalleBexBridge", "connectToVehicleWithCompletion", "[]");
        assertTrue(call("CalleBexBridge", "disableEngine", "[]").contains("CalleBexBridge.disableEngine#1 []"));
        assertFalse(app.box.isEngineEnabled());
        assertTrue(call("CalleBexBridge", "getVehicleData", "[]").contains("CalleBexBridge.getVehicleData#1 [{\"engineOn\":false}]"));
        assertTrue(call("CalleBexBridge", "disconnect", "[]").contains("CalleBexBridge.disconnect#1 []"));
        assertEquals(Arrays.asList("CalleBexBridge.connected#1 [false]"), call("CalleBexBridge", "connected", "[]"));
    }

    @Test
    public void enableBluetooth() throws Exception {
        assertEquals(Arrays.asList("CalleBexBridge.enableBluetooth#1 [true]"), call("CalleBexBridge", "enableBluetooth", "[]"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(Arrays.asList("CalleBexBridge.enableBluetooth#1 [false]",
                "nobody answers [\"" + BluetoothAdapter.ACTION_REQUEST_ENABLE + "\",0]"),
                call("CalleBexBridge", "enableBluetooth", "[]"));
    }

    @Test
    public void isBackgroundAccessRestricted() throws Exception {
        assertEquals(Arrays.asList("CalleBexBridge.isBackgroundAccessRestricted#1 [false]"),
                call("CalleBexBridge", "isBackgroundAccessRestricted", "[]"));
        shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertEquals(Arrays.asList("CalleBexBridge.isBackgroundAccessRestricted#1 [true]"),
                call("CalleBexBridge", "isBackgroundAccessRestricted", "[]"));
    }

    @Test
    public void keyless() throws Exception {
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessConnected\",true]"),
                call("SelralinBridge", "connect", "[\"${keylessToken}\"]"));
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessCommandSuccess\",true]"),
                call("SelralinBridge", "execute", "[\"checkIn\",\"${keylessToken}\"]"));
        assertTrue(app.vehicle.checkedIn);
        assertEquals(Arrays.asList(), call("SelralinBridge", "disconnect", "[]"));
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"keylessCommandSuccess\",false]"),
                call("SelralinBridge", "execute", "[\"lock\",\"${keylessToken}\"]"));
    }

    @Test
    public void initEid() throws Exception {
        assertEquals(Arrays.asList("RCTDeviceEventEmitter.emit [\"videoIdFinished\",\"ERROR Token.Invalid\"]"),
                call("EidBridge", "initEid", "[1,\"someone-else\",\"en\"]"));
    }
}
