package com.callebex.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcKeyReceiver;
import com.callebex.sdk.core.receiver.SdkCallback;
import com.callebex.sdk.core.receiver.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.nfc.NfcReader;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.response.OtaKey;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Service used to interact with the core
 */
public class CalleBexService2 extends Service implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        SdkEventListener,
        SdkCallback {

    protected static Context mContext;

    // Rolling state counters shared across the class
    static int flowCounter;
    static int flowToggle;

    private final static String TAG = "CalleBexService";
    private GoogleApiClient googleApiClient;
    private boolean isTimeSet = false;
    com.callebex.sdk.api.Api mApi;

    private BleStateReceiver bleStateReceiver;
    private NfcKeyReceiver nfcReceiver;

    Key mUsedKey;

    /**
     * Listener callbacks are posted here, so callers always receive results on the main thread.
     */
    Handler mainThread = new Handler(Looper.getMainLooper());
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Date and database libraries are set up first because everything after this point may use
        // them.
        JodaTimeAndroid.init(this);
        ActiveAndroid.initialize(this, false);
        resetLogState();
        // getContext() returns null until the service has been created.
        mContext = getApplicationContext();

        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        // The preference holds the Url constant written by configureEnvironment with toString();
        // PRODUCTION is used when nothing has been stored yet.
        String urlString = pref.getString("PRODUCTION", Url.PRODUCTION.toString());
        Url url = Url.valueOf(urlString);

        initializeApi();
        OtaLogger.log(Log.VERBOSE, "Access SDK", "********************************************************************");
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* SDK KeyCore Android v3.12.2");
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* SDK Environment " + url.toString() + " : " + url.getUrl());
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* SDK APP ID key " + getSecurityManager().getAppKey());
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device support NFC ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device support BLE ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device Manufacturer " + Build.MANUFACTURER);
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device Model " + Build.MODEL);
        OtaLogger.log(Log.VERBOSE, "Access SDK", "* Device API version " + Build.VERSION.SDK_INT);
        OtaLogger.log(Log.VERBOSE, "Access SDK", "********************************************************************");

        initBroadcastReceivers();
        initGoogleApiClient();
    }

    private void initGoogleApiClient() {
        if (googleApiClient == null) {
            // The client is built only once; connect() is called on every invocation. Connection
            // results come back to this service.
            googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(CalleBexService2.this)
                    .addConnectionCallbacks(CalleBexService2.this)
                    .addOnConnectionFailedListener(CalleBexService2.this)
                    .addApi(LocationServices.API)
                    .build();
        }
        googleApiClient.connect();
    }

    private void initBroadcastReceivers() {

        // The null checks keep each receiver from being registered twice. The BLE receiver listens
        // to system Bluetooth broadcasts, while the NFC receiver only gets broadcasts sent inside
        // the app through LocalBroadcastManager.
        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver(this);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bleStateReceiver, filter);
        }

        if (nfcReceiver == null) {
            nfcReceiver = new NfcKeyReceiver(new NfcReader(this), this);
            LocalBroadcastManager.getInstance(this).registerReceiver(nfcReceiver, new IntentFilter("com.callebex.sdk.NFC_EVENT"));
        }
    }

    /**
     * Each receiver must be unregistered through the same mechanism it was registered with.
     * Unregistering one that is not registered throws, so the exception is ignored.
     */
    private void destroyBroadcastReceivers() {
        if (bleStateReceiver != null) {
            try {
                unregisterReceiver(bleStateReceiver);
            } catch (Exception e) {
                // Ignored
            }
        }

        if (nfcReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcReceiver);
            } catch (Exception e) {
                // Ignored
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyBroadcastReceivers();
        // googleApiClient is always built in onCreate, so it is not null here.
        googleApiClient.disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only as a started service.
        return null;
    }

    private void resetSdkValues() {
        OtaLogger.log(Log.WARN, TAG, "resetSdkValues() erase all data");
        try {
            // If any delete throws, the remaining deletes are skipped, but the reset of
            // authentication, time and Bluetooth below still happens.
            new Delete().from(VehicleSynthesis.class).execute();
            new Delete().from(LastVehicleSynthesis.class).execute();
            new Delete().from(VirtualKey.class).execute();
            new Delete().from(Vehicle.class).execute();
            new Delete().from(Key.class).execute();
        } catch (Exception e) {
            OtaLogger.log(Log.WARN, TAG, "resetSdkValues() Exception: " + e.getLocalizedMessage());
        }

        // Init SDK values
        getSecurityManager().setAuthenticated(false);
        isTimeSet = false;
        killBluetooth();
        OtaLogger.log(Log.DEBUG, TAG, "New AccessDeviceToken generated: " + getSecurityManager().getAccessDeviceToken());

        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        String urlString = pref.getString("PRODUCTION", Url.PRODUCTION.toString());
        Url url = Url.valueOf(urlString);

        mApi = new com.callebex.sdk.api.Api(this, url);
    }

    private void initializeApi() {
        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        String urlString = pref.getString("PRODUCTION", Url.PRODUCTION.toString());
        Url url = Url.valueOf(urlString);

        mApi = new com.callebex.sdk.api.Api(this, url);
    }

    protected void configureEnvironment(Url pUrl) {
        if (pUrl == null) {
            OtaLogger.log(Log.ERROR, TAG, "configureEnvironment() field missing");
            return;
        }

        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        // Switching environment erases every stored vehicle and key and drops authentication
        // before the new value is saved; choosing the same environment only logs a warning.
        if (Url.valueOf(pref.getString("PRODUCTION", Url.PRODUCTION.toString())) != pUrl) {
            resetSdkValues();
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("PRODUCTION", pUrl.toString());
            edit.apply();

            // resetSdkValues built an Api from the old stored environment, so it is replaced here
            // with one for the new environment.
            mApi = new com.callebex.sdk.api.Api(this, pUrl);
        } else
            OtaLogger.log(Log.WARN, TAG, "configureEnvironment() Environment already configured with this value");

    }

    /**
     * Requires an authenticated SDK (otherwise CoreException) and a key with a non-null, non-zero
     * OTA id (otherwise NullPointerException). If the key is already the one in use, no database
     * work runs and the listener gets the current key on the main thread.
     */
    protected void switchToKey(OtaKey pKey, SwitchToKeyCallback pListener) {
        if (getSecurityManager().isAuthenticated()) {
            if (pKey != null && pKey.getOtaId() != null && pKey.getOtaId() != 0) {
                if (mUsedKey == null || !mUsedKey.getOtaId().equals(pKey.getOtaId())) {
                    // Database lookups and saves run on the single-thread executor, so successive
                    // switches are processed one at a time in submission order.
                    databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<Key> keys = Key.findByOtaId(pKey.getOtaId());

                            // Keys already exists in DB
                            if (keys.size() > 0) {
                                OtaLogger.log(Log.WARN, TAG, "Keys already exists in DB");
                                // An existing row is reused and only its remote key is refreshed,
                                // so a key id is never stored twice by this path.
                                mUsedKey = keys.get(0);
                                mUsedKey.setRemoteOtaKey(pKey);
                                mUsedKey.save();
                            }

                            // Keys does not exists in DB
                            else {
                                Key key = pKey.save();
                                OtaLogger.log(Log.WARN, TAG, "Keys does not exists in DB. DB size : " + Key.fetchAll().size() + ". id: " + key.getId());
                                key.setOtaKey(pKey);

                                if (mUsedKey != null) {
                                    // Queued on the same single-thread executor, this runs only
                                    // after the current task has finished; the previous key's
                                    // remote key is cleared before the new key takes its place.
                                    databaseExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUsedKey.setRemoteOtaKey(null);
                                            mUsedKey.save();
                                            mUsedKey = key;
                                        }
                                    });

                                } else {
                                    mUsedKey = key;
                                }
                            }

                            if (pListener != null)
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pListener.onKeySwitched(VehicleDataConverter.toOtaKey(mUsedKey));
                                    }
                                });
                        }
                    });
                } else {
                    OtaLogger.log(Log.WARN, TAG, "Key is already used");
                    if (pListener != null)
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                pListener.onKeySwitched(VehicleDataConverter.toOtaKey(mUsedKey));
                            }
                        });
                }
            } else {
                throw new NullPointerException("key cannot be null");
            }
        } else {
            throw new CoreException("The SDK is not authenticated.");
        }
    }

    protected String getAppId() {
        return getSecurityManager().getAppKey();
    }
    public abstract static class Task {
        public abstract void execute2();

    }
}
