package com.callebex.sdk.service;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.BleManager;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcReceiver;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkEventListener;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.service.ApiKeyService;
import com.callebex.sdk.database.service.KeyLookup;
import com.callebex.sdk.database.service.LastVehicleSynthesisService;
import com.callebex.sdk.database.service.LogActionRepository;
import com.callebex.sdk.database.service.VehicleSynthesisService;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CalleBexService2 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {

    public static abstract class Task {
        public abstract void execute();
    }

    enum EventSource {
        CSM, EXTERNAL, INTERNAL
    }
    protected static Context mContext;
    // Control-flow counters shared across the class.
    static int flowSeed = 0;
    private static final int LOADER_OTA_KEYS_ID;
    static int flowState;
    private BleStateReceiver bleStateReceiver;
    private Float bleVersion;
    Float csmVersion;
    private GoogleApiClient googleApiClient;
    Api mApi;
    BleManager mBleManager;
    private OtaSecurityManager mOtaSecurityManager;
    Key mUsedKey;
    private NfcReceiver nfcReceiver;
    private final Object locker = new Object();
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
    boolean endingBooking = false;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so database tasks run one at a time in submission order.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();
    private boolean isTimeSet = false;
    final LogActionRepository logActionService = new LogActionRepository();
    final ApiKeyService apiKeyService = new ApiKeyService();
    final KeyLookup keyService = new KeyLookup();
    final VehicleSynthesisService vehicleSynthesisService = new VehicleSynthesisService();
    private final LastVehicleSynthesisService lastVehicleSynthesisService = new LastVehicleSynthesisService();

    static {
        flowState = 1;
        // Derived from the class object's identity hash, so the ID is set once per process and is
        // not a fixed constant across runs.
        LOADER_OTA_KEYS_ID = CalleBexService2.class.hashCode();
        int i = flowSeed;
        // The bit steps amount to flowSeed + 0x67: XOR plus twice the AND equals the sum. With
        // flowSeed 0, i4 is 103, so flowState becomes 103.
        int i1 = i & 0x67;
        int i2 = (i | 0x67) & ~i1;
        int i3 = -(-(i1 << 1));
        int i4 = (i2 & i3) + (i2 | i3);
        flowState = i4 % 128;
        int i5 = i4 % 2;
    }
}
