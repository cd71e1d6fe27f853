package com.callebex.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callebex.keyserver.KeyServer;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The key server jobs as CalleBexBridge runs them on CalleBexService, against the stand-in key server. */
@RunWith(RobolectricTestRunner.class)
public class KeyServerJobsTest {
    private static final String TOKEN = "device-token-1";

    private KeyServer server;
    private CalleBexService service;

    @Before
    public void setUp() throws Exception {
        server = new KeyServer(Collections.singletonList(TOKEN));
        long vehicle = server.addVehicle("VF1TEST0000000001", "AA:BB:CC:DD:EE:01");
        server.addKey(7, vehicle, true);
        server.addKey(8, vehicle, false);
        System.setProperty("callebex.api.url", server.start(0));
        service = Robolectric.buildService(CalleBexService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("callebex.api.url");
        server.stop();
    }

    @Test
    public void openSessionAuthenticatesAKnownTokenOnly() {
        assertEquals(ApiCode.ACCESS_DENIED, openSession("unknown-token").get());
        assertFalse(service.isAuthenticated());
        AtomicReference<ApiCode> result = openSession(TOKEN);
        assertNull(result.get());
        assertTrue(service.isAuthenticated());
    }

    @Test
    public void keyWithIdMakesTheKeyCurrent() {
        OtaKey key = useKey(7);
        assertEquals(Long.valueOf(7), key.getOtaId());
        assertTrue(key.isEnabled());
        assertEquals(3, service.getRemainingTokenAmount(key));
    }

    @Test
    public void enableKeyEnablesAndUsesIt() {
        openSession(TOKEN);
        final AtomicReference<OtaKey> enabled = new AtomicReference<>();
        service.enableKey(new OtaKeyRequest.EnableKeyBuilder(8).create(), new EnableKeyCallback() {
            @Override
            public void onEnableKey(OtaKey otaKey) {
                service.switchToKey(otaKey, key -> enabled.set(service.getUsedKey()));
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
            }
        });
        await(() -> enabled.get() != null);
        assertEquals(Long.valueOf(8), enabled.get().getOtaId());
        assertTrue(enabled.get().isEnabled());
    }

    @Test
    public void endKeyEndsItAndDropsItsTokens() {
        OtaKey key = useKey(7);
        final AtomicReference<OtaKey> ended = new AtomicReference<>();
        service.endKey(new OtaKeyRequest.EndKeyBuilder(7).create(), new EndKeyCallback() {
            @Override
            public void onEndKey(OtaKey otaKey) {
                ended.set(otaKey);
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
            }
        });
        await(() -> ended.get() != null);
        assertFalse(ended.get().isEnabled());
        assertEquals(0, service.getRemainingTokenAmount(key));
        assertTrue(server.getTokens(7).isEmpty());
        assertNull(service.getUsedKey());
    }

    @Test
    public void keyErrorsReachOnApiError() throws Exception {
        openSession(TOKEN);
        assertEquals(HttpStatus.NOT_FOUND + " " + ApiCode.KEY_NOT_FOUND, getKeyError(99));
        server.stop();
        assertEquals(HttpStatus.NO_RESPONSE + " " + ApiCode.UNKNOWN_ERROR, getKeyError(7));
    }

    @Test
    public void logActionsReachTheServer() {
        useKey(7);
        await(() -> server.getLogActions().stream().anyMatch(action -> action.toString().contains("switchToKey")));
    }

    /** openSession as the bridge calls it; returns the reported error code, null once authenticated. */
    private AtomicReference<ApiCode> openSession(String token) {
        final AtomicReference<ApiCode> error = new AtomicReference<>();
        final boolean[] done = {false};
        service.openSession(new OtaSessionRequest.AccessDeviceBuilder(token).create(), new AuthenticateCallback() {
            @Override
            public void onAuthenticated() {
                done[0] = true;
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
                error.set(apiCode);
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return error;
    }

    /** keyWithId as the bridge runs it: getKey, then switchToKey; returns the current key. */
    private OtaKey useKey(long otaId) {
        openSession(TOKEN);
        final AtomicReference<OtaKey> current = new AtomicReference<>();
        service.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(otaId).create(), new GetKeyCallback() {
            @Override
            public void onGetKey(OtaKey otaKey) {
                service.switchToKey(otaKey, key -> current.set(service.getUsedKey()));
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
            }
        });
        await(() -> current.get() != null);
        return current.get();
    }

    private String getKeyError(long otaId) {
        final AtomicReference<String> error = new AtomicReference<>();
        service.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId(otaId).create(), new GetKeyCallback() {
            @Override
            public void onGetKey(OtaKey otaKey) {
            }

            @Override
            public void onApiError(HttpStatus status, ApiCode apiCode) {
                error.set(status + " " + apiCode);
            }
        });
        await(() -> error.get() != null);
        return error.get();
    }

    private static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
