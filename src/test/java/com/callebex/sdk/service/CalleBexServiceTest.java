/*
 * Checks CalleBexService's local behaviour under Robolectric with CalleBexApplication and no key
 * server. It covers the application handing the running service to a listener, BLE listener
 * registration, the NFC flag, the guards on calls that need authentication or a key, and token
 * counting from the database. setUp sets the API property and BLE support first, and each test
 * then builds its own service through start.
 */
package com.callebex.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.callebex.sdk.CalleBexApplication;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CalleBexApplication.class)
public class CalleBexServiceTest {
    /**
     * Does nothing; the tests look only at whether registration is accepted.
     */
    private final BleListener listener = new BleListener() {
        @Override
        public void onActionPerformed(OtaOperation operation, OtaState state) {
        }

        @Override
        public void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState) {
        }
    };
    private CalleBexApplication app;

    @Before
    public void setUp() {
        // No server in these tests: the log uploads go to a closed port on this machine.
        System.setProperty("callebex.api.url", "http://127.0.0.1:9/");
        // The cast holds because Config names CalleBexApplication as the test application.
        app = (CalleBexApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private CalleBexService start() {
        return Robolectric.buildService(CalleBexService.class).create().get();
    }

    @Test
    public void aListenerSetOnceTheServiceRunsHearsItAtOnce() {
        CalleBexService service = start();
        CalleBexService[] ready = new CalleBexService[1];
        // The listener is set after the service exists and is called during this call, so ready is
        // filled before the assertion.
        app.setOnListenService(s -> ready[0] = s);
        assertSame(service, ready[0]);
    }

    @Test
    public void registersBleListenersOnBleDevicesAndSwitchesNfc() {
        CalleBexService service = start();
        assertTrue(service.registerBleEvents(125456, listener));
        service.setNfcEnabled(true);
        // A new OtaSecurityManager sees the flag that setNfcEnabled set, so the flag lives outside
        // any one manager instance.
        assertTrue(new OtaSecurityManager().isNfcEnabled());

        // A null listener is refused while BLE is on; below, the same call with a listener is
        // refused once BLE support is turned off.
        assertFalse(service.registerBleEvents(1, null));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(service.registerBleEvents(2, listener));
    }

    @Test
    public void callsThatNeedASessionOrAKeyThrowWithoutOne() throws InterruptedException {
        CalleBexService service = start();
        OtaKeyRequest request = new OtaKeyRequest.GetKeyBuilder().setOtaId(7L).create();
        // Before authentication, getKey, switchToKey and isConnectedToVehicle each throw
        // CoreException.
        assertThrows(CoreException.class, () -> service.getKey(request, null));
        assertThrows(CoreException.class, () -> service.switchToKey(new OtaKey(7L, null, true), null));
        assertThrows(CoreException.class, () -> service.isConnectedToVehicle());

        new OtaSecurityManager().setAuthenticated(true);
        // After authentication, the same switchToKey call gives a NullPointerException rather than
        // CoreException, so the authentication guard no longer stops it.
        assertThrows(NullPointerException.class, () -> service.switchToKey(new OtaKey(0L, null, true), null));
        // The history read on the database thread answers null for no key.
        List<List<OtaVehicleData>> history = new ArrayList<>();
        service.getVehicleDataHistory(null, history::add);
        // Polls for up to 100 rounds of 20 ms, idling the main looper each time so the answer
        // posted from the database thread is delivered.
        for (int i = 0; i < 100 && history.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The callback ran exactly once, with null rather than an empty list.
        assertEquals(Collections.singletonList(null), history);
    }

    @Test
    public void countsTheStoredTokensOfAKey() {
        CalleBexService service = start();
        Key key = new Key();
        key.setOtaId(7L);
        key.setEnabled(true);
        key.save();
        for (int i = 0; i < 3; i++) {
            VirtualKey token = new VirtualKey();
            token.setKey(key);
            token.setToken("token" + i);
            token.save();
        }
        // Three stored tokens for key 7 count as 3; an unknown id and a null key both give -1,
        // which is kept apart from a count of zero.
        assertEquals(3, service.getRemainingTokenAmount(new OtaKey(7L, null, true)));
        assertEquals(-1, service.getRemainingTokenAmount(new OtaKey(8L, null, true)));
        assertEquals(-1, service.getRemainingTokenAmount(null));
    }
}
