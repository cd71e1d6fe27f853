package com.callebex.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.callebex.sdk.CalleBexApplication;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.store.ActiveKeyStore;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CalleBexApplication.class)
public class CalleBexServiceTest {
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
        app = (CalleBexApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private CalleBexService start() {
        return Robolectric.buildService(CalleBexService.class).create().get();
    }

    private static Key storeKey(long otaId, boolean enabled) {
        Key key = new Key();
        key.setOtaId(otaId);
        key.setEnabled(enabled);
        key.save();
        return key;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void applicationStartsTheServiceAndHandsItToTheListener() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CalleBexService.class.getName(), started.getComponent().getClassName());
        CalleBexService[] ready = new CalleBexService[2];
        app.setOnListenService(service -> ready[0] = service);
        assertNull(ready[0]);

        CalleBexService service = Robolectric.buildService(CalleBexService.class, started).create().get();
        assertSame(service, ready[0]);
        // A listener set once the service runs hears it at once.
        app.setOnListenService(s -> ready[1] = s);
        assertSame(service, ready[1]);
    }

    @Test
    public void registersBleListenersOnBleDevicesAndSwitchesNfc() {
        CalleBexService service = start();
        assertTrue(service.registerBleEvents(125456, listener));
        service.setNfcEnabled(true);
        assertTrue(new OtaSecurityManager().isNfcEnabled());

        assertFalse(service.registerBleEvents(1, null));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(service.registerBleEvents(2, listener));
    }

    @Test
    public void configureEnvironmentStoresItAndResetsTheDataOnlyWhenItChanges() {
        CalleBexService service = start();
        new OtaSecurityManager().setAuthenticated(true);
        storeKey(7, true);

        service.configureEnvironment(Url.PRODUCTION);
        assertEquals(1, new Select().from(Key.class).execute().size());
        assertTrue(service.isAuthenticated());

        service.configureEnvironment(Url.SANDBOX);
        assertEquals("SANDBOX", app.getSharedPreferences("CalleBexService", Context.MODE_PRIVATE).getString("PRODUCTION", null));
        assertTrue(new Select().from(Key.class).execute().isEmpty());
        assertFalse(service.isAuthenticated());
    }

    @Test
    public void switchToKeyMakesTheStoredKeyTheOnlyUsedOne() throws InterruptedException {
        CalleBexService service = start();
        new OtaSecurityManager().setAuthenticated(true);
        storeKey(7, true);
        Key previous = storeKey(8, true);
        previous.setUsed(true);
        previous.save();
        storeKey(9, false);

        OtaKey[] switched = new OtaKey[2];
        boolean[] answered = new boolean[2];
        service.switchToKey(new OtaKey(7L, null, true), key -> switched[0] = key);
        await(() -> switched[0] != null);
        assertEquals(Long.valueOf(7), switched[0].getOtaId());
        assertEquals(Long.valueOf(7), service.getUsedKey().getOtaId());
        assertEquals(Long.valueOf(7), ActiveKeyStore.findUsedKey().getOtaId());
        assertEquals(1, new Select().from(Key.class).where("Used = ?", true).execute().size());

        // A key that is not enabled is not switched to: the callback gets null.
        service.switchToKey(new OtaKey(9L, null, false), key -> answered[1] = key == null);
        await(() -> answered[1]);
        assertEquals(Long.valueOf(7), service.getUsedKey().getOtaId());
        assertThrows(NullPointerException.class, () -> service.switchToKey(new OtaKey(0L, null, true), null));
    }

    @Test
    public void answersTheSameAccessDeviceTokenUntilTheSessionIsReset() {
        CalleBexService service = start();
        String token = service.getAccessDeviceToken();
        assertNotNull(token);
        assertEquals(token, service.getAccessDeviceToken());

        service.configureEnvironment(Url.QA);
        assertFalse(token.equals(service.getAccessDeviceToken()));
    }

    @Test
    public void callsThatNeedASessionThrowWithoutOne() {
        CalleBexService service = start();
        OtaKeyRequest request = new OtaKeyRequest.GetKeyBuilder().setOtaId(7L).create();
        assertThrows(CoreException.class, () -> service.getKey(request, null));
        assertThrows(CoreException.class, () -> service.switchToKey(new OtaKey(7L, null, true), null));
        assertThrows(CoreException.class, () -> service.isConnectedToVehicle());
    }

    @Test
    public void countsTheStoredTokensOfAKey() {
        CalleBexService service = start();
        // As the bridge does once the service is ready.
        service.setNfcEnabled(true);
        Key key = storeKey(7, true);
        for (int i = 0; i < 3; i++) {
            VirtualKey token = new VirtualKey();
            token.setKey(key);
            token.setToken("token" + i);
            token.save();
        }
        assertEquals(3, service.getRemainingTokenAmount(new OtaKey(7L, null, true)));
        assertEquals(-1, service.getRemainingTokenAmount(new OtaKey(8L, null, true)));
        assertEquals(-1, service.getRemainingTokenAmount(null));
    }
}
