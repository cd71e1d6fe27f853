package com.callebex.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.os.Build;
import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.R;
import com.callebex.sdk.action.BleManager;
import com.callebex.sdk.action.callback.RssiCallback;
import com.callebex.sdk.action.callback.RtcCallback;
import com.callebex.sdk.core.convert.VehicleDataConverter;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyLookup;
import com.callebex.sdk.database.dao.LogActionRepository;
import com.callebex.sdk.database.store.ActiveKeyStore;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaKey;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The CalleBex SDK service.
 */
public class CalleBexService2 extends Service implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
SdkEventListener,
SdkCallback
{
    /**
     * Shared static counters. Most methods below update one from the other and reduce the result
     * with % 128.
     */
    static int flowIndex = 0;

    static int flowCounter = 0;
    /**
     * Deferred work handed to configureCsmTime. It runs only after the CSM clock has been
     * configured successfully.
     */
    public static abstract class Task {
        public abstract  void execute2();
    }

    /**
     * Tags each log entry with where the event came from.
     */
    enum EventSource{
        CSM,
        EXTERNAL,
        INTERNAL
    };

    private final Object locker = new Object();
    /**
     * Bluetooth Low Energy manager.
     */
    BleManager mBleManager;

    /**
     * Set lazily by getBleManager from the active key when it is still null. The BleManager is
     * created for the virtual key found for this key.
     */
    Key mUsedKey;
    /**
     * Google play service client. Required by BLE manager.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set while the key is being ended: no further operation is allowed, and in particular
     * the service will not try to create a BleManager for the current key.
     */
    boolean endingBooking = false;

    /**
     * A single thread keeps log writes and the log-state reset in the order they were submitted,
     * and keeps database work off the caller's thread.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set only from onRtcConfigured. Once true, later time errors go straight to the caller
     * without another RTC configuration.
     */
    private boolean isTimeSet = false;

    /**
     * Decides whether a BLE error should trigger configuring the CSM clock. If the time is already
     * set, the error is passed to the callback unchanged. If not, NO_TIME_SET, KEY_INVALID,
     * KEY_TOO_EARLY and KEY_TOO_LATE start an RTC configuration. Any other error is logged and
     * passed to the callback. A null callback is allowed; the error is then only logged.
     */
    final void configureCsmTime( final String tag,  final BleErrorCallback callback,  final BleError e,  final Task task) {
        int i1 = flowIndex + 91 - 1;
        int i2 = 0;
        int i3 = i1 - 0 - 1;
        flowCounter = i3 % 128;
        timeNotSet: {
            if ((i3 % 2 == 0 ? 1 : 0) != 1) {
                if ((this.isTimeSet ? 1 : 0) != 0) {
                    break timeNotSet;
                }
            } else {
                boolean isTimeSet = this.isTimeSet;
                int i4;
                try {
                    int i5 = 75 / 0;
                    i4 = isTimeSet ? 0 : 1;
                } catch (Throwable e1) {
                    throw e1;
                }
                if (i4 == 0) {
                    break timeNotSet;
                }
            }
            // Only these errors require the CSM time to be configured
            timeRequired: {
                if ((e != BleError.NO_TIME_SET ? 0 : 1) == 0) {
                    int i4 = flowIndex;
                    int i5 = (i4 & 0x53) + (i4 | 0x53);
                    flowCounter = i5 % 128;
                    int i6 = i5 % 2;
                    if ((e != BleError.KEY_INVALID ? 4 : 84) == 4) {
                        int i7 = flowIndex;
                        int i8 = i7 & 0x4d;
                        int i9 = -(-(i7 ^ 0x4d | i8));
                        int i10 = ((i8 | i9) << 1) - (i9 ^ i8);
                        flowCounter = i10 % 128;
                        if ((i10 % 2 == 0 ? 1 : 0) != 0) {
                            BleError e1 = BleError.KEY_TOO_EARLY;
                            int i11;
                            try {
                                int length = ((Object[]) null).length;
                                i11 = e != e1 ? 68 : 20;
                            } catch (Throwable e2) {
                                throw e2;
                            }
                            if (i11 != 68) {
                                break timeRequired;
                            }
                        } else if ((e != BleError.KEY_TOO_EARLY ? 1 : 0) != 1) {
                            break timeRequired;
                        }
                        int i11 = flowCounter;
                        int i12 = ((i11 | 1) << 1) - (i11 ^ 1);
                        flowIndex = i12 % 128;
                        if ((i12 % 2 != 0 ? 1 : 0) != 1) {
                            if ((e != BleError.KEY_TOO_LATE ? 98 : 7) != 98) {
                                break timeRequired;
                            }
                        } else {
                            BleError e1 = BleError.KEY_TOO_LATE;
                            int i13;
                            try {
                                int i14 = 35 / 0;
                                i13 = e != e1 ? 0 : 1;
                            } catch (Throwable e2) {
                                throw e2;
                            }
                            if (i13 == 1) {
                                break timeRequired;
                            }
                        }
                        int i13 = flowIndex;
                        int i14 = i13 & 0x51;
                        int i15 = (i13 | 0x51) & ~i14;
                        int i16 = i14 << 1;
                        int i17 = ((i15 | i16) << 1) - (i15 ^ i16);
                        flowCounter = i17 % 128;
                        int i18 = i17 % 2;
                        // This error does not depend on the clock, so configuring the RTC would
                        // not help.
                        log(tag, "configureCsmTime", EventSource.EXTERNAL, "onSdkBleError::" + e, "No need to set time for this error", true);
                        if ((callback == null ? 1 : i2) == 0) {
                            int i19 = flowCounter + 67;
                            flowIndex = i19 % 128;
                            int i20 = i19 % 2;
                            callback.onBleError(e);
                            int i21 = flowCounter;
                            int i22 = i21 & 0xf;
                            int i23 = -(-(i21 ^ 0xf | i22));
                            int i24 = (i22 & i23) + (i23 | i22);
                            flowIndex = i24 % 128;
                            int i25 = i24 % 2;
                        }
                        int i19 = flowIndex;
                        int i20 = (i19 & 0x47) + (i19 | 0x47);
                        flowCounter = i20 % 128;
                        int i21 = i20 % 2;
                        return;
                    }
                }
            }
            // On success the original error is not reported. The pending task runs instead, so the
            // caller's operation is retried after the clock is set. If configuration fails, the
            // callback gets the new error, not the one that triggered it.
            getBleManager().configureRtc(new RtcCallback(){

                @Override
                public final void onTimeRevoked( RtcTime rtcTime) {
                    OtaLogger.log(3, "CalleBexService", "Rtc time revoked, Flag: " + rtcTime.getAction().toString() + ", random: " + rtcTime.getRandom() + ", time ok ? " + rtcTime.isTimeSet());
                    // Hands on this same RtcCallback, so whatever happens after the revocation
                    // reports through these three handlers.
                    CalleBexService2.this.onTimeRevoked(rtcTime, this);
                }

                @Override
                public final void onRtcConfigured() {
                    OtaLogger.log(4, "CalleBexService", "rtc time configured");
                    CalleBexService2.this.log(tag + "::configureCsmTime", null, EventSource.INTERNAL, "onRtcConfigured", "RTC has been configured next will be blocked", true);
                    // Set before the task runs, so a time error raised by the task itself is
                    // forwarded instead of starting another configuration.
                    CalleBexService2.this.isTimeSet = true;
                    if (task != null) {
                        task.execute2();
                    }
                }

                @Override
                public final void onError( BleError bleError) {
                    CalleBexService2.this.log(tag + "::configureCsmTime", null, EventSource.INTERNAL, "onSdkBleError::" + bleError, null, false);
                    OtaLogger.log(4, "CalleBexService", "Error during ask time validity ! " + bleError);
                    if (callback != null) {
                        callback.onBleError(bleError);
                    }
                }
            });
            int i4 = flowIndex;
            int i5 = i4 & 0x31;
            int i6 = (i4 | 0x31) & ~i5;
            int i7 = i5 << 1;
            int i8 = (i6 & i7) + (i6 | i7);
            flowCounter = i8 % 128;
            int i9 = i8 % 2;
            return;
        }
        // The clock was already configured. The error is not caused by a missing time, so it is
        // forwarded as is.
        log(tag, "configureCsmTime", EventSource.EXTERNAL, "onSdkBleError::" + e, "Time already set", true);
        if ((callback != null ? 33 : 65) == 33) {
            int i4 = flowIndex;
            int i5 = (i4 & 0x4a) + (i4 | 0x4a);
            int i6 = (i5 & ~0) + (i5 | 0xffffffff);
            flowCounter = i6 % 128;
            int i7 = i6 % 2 != 0 ? 1 : i2;
            callback.onBleError(e);
            if (i7 != 1) {
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e1) {
                    throw e1;
                }
            }
        }
        int i4 = flowIndex;
        int i5 = (i4 ^ 0x4b) - ~((i4 & 0x4b) << 1) - 1;
        flowCounter = i5 % 128;
        int i6 = i5 % 2;
    }

    protected void setNfcEnabled( boolean enabled) {
        int i = flowCounter;
        int i1 = i & 0x43;
        int i2 = i ^ 0x43 | i1;
        int i3 = ((i1 | i2) << 1) - (i2 ^ i1);
        flowIndex = i3 % 128;
        int i4 = i3 % 2;
        getSecurityManager().setNfc(enabled);
        int i5 = flowCounter + 30 - 1;
        flowIndex = i5 % 128;
        int i6 = i5 % 2;
    }

    /**
     * Authentication is checked before getBleManager, so an unauthenticated call never creates a
     * BleManager or looks up the active key. A null callback is accepted; the RSSI and battery
     * level are then dropped.
     */
    protected void readRssi( final BleReadRssiCallback bleReadRssiCallback) {
        int i = flowIndex;
        int i1 = (i ^ 0x5f | i & 0x5f) << 1;
        int i2 = -(~i & 0x5f | i & ~0x5f);
        int i3 = (i1 ^ i2) + ((i2 & i1) << 1);
        flowCounter = i3 % 128;
        int i4 = i3 % 2;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        getBleManager().readRssi(new RssiCallback() {
            @Override public final void onRssiRead(int rssi, int batteryLevel) {
                if (bleReadRssiCallback != null) {
                    bleReadRssiCallback.onRssiRead(rssi, batteryLevel);
                }
            }

            @Override public final void onError(BleError bleError) {
                if (bleReadRssiCallback != null) {
                    bleReadRssiCallback.onBleError(bleError);
                }
            }
        });
        int i5 = flowCounter;
        int i6 = i5 | 0x37;
        int i7 = i6 << 1;
        int i8 = -(~(i5 & 0x37) & i6);
        int i9 = (i7 ^ i8) + ((i8 & i7) << 1);
        flowIndex = i9 % 128;
        if ((i9 % 2 != 0 ? 5 : 35) != 35) {
            try {
                ((CalleBexService2) null).superHashCode();
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    protected void stopReadRssi() {
        int i = flowCounter;
        int i1 = i & ~0x1d | ~i & 0x1d;
        int i2 = 1;
        int i3 = -(-((i & 0x1d) << 1));
        int i4 = ((i1 | i3) << 1) - (i3 ^ i1);
        flowIndex = i4 % 128;
        int i5 = i4 % 2;
        // Same authentication gate as readRssi, checked before any BLE manager is created.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        getBleManager().stopRssi();
        int i6 = flowCounter;
        int i7 = (i6 & 0x1f) + (i6 | 0x1f);
        flowIndex = i7 % 128;
        if ((i7 % 2 == 0 ? 0 : i2) != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }
    /**
     * Lazily builds the BleManager under locker, so concurrent callers share one instance. The
     * checks run in this order: BLE support, then a key being ended, then an active key. Each
     * failure throws before any state changes.
     */
    private BleManager getBleManager() {
        BleManager bleManager;
        synchronized (this.locker) {
            if (isDeviceSupportBle()) {
                if (this.endingBooking) {
                    OtaLogger.log(6, "CalleBexService", "Key is being ended, please wait for response to this command before any further operations");
                    throw new IllegalStateException("Key is being ended, please wait for response to this command before any further operations");
                }

                if (this.mBleManager == null) {

                    if (this.mUsedKey == null) {
                        Key findActive = ActiveKeyStore.findActive();
                        if (findActive == null) {
                            OtaLogger.log(6, "CalleBexService", "No enabled and used key found, create and enable a key first, or switch to an enabled key");
                            throw new IllegalStateException("No enabled and used key found, create and enable a key first, or switch to an enabled key");
                        }
                        // Falls back to the active key only when no key has been chosen. A key
                        // already set is kept even if it is no longer active.
                        setUsedKey(findActive);
                    }
                    // If no virtual key matches, mBleManager stays null and null is returned. The
                    // next call repeats the lookup.
                    VirtualKey find = KeyLookup.find(this.mUsedKey, false);
                    if (find != null) {
                        this.mBleManager = new BleManager(this, find.getAddress(), this.googleApiClient);
                        // Event listening starts only when a new manager is created, so listeners
                        // are registered once per instance.
                        listenBleEvent();
                    } else {
                        OtaLogger.log(6, "CalleBexService", "The key used right now does not seems to be enabled");
                    }
                }
                bleManager = this.mBleManager;
            } else {
                throw new RuntimeException("Trying to use a Bluetooth Low Energy feature on Android SDK API < 18");
            }
        }
        return bleManager;
    }

    /**
     * Puts the service in the foreground so that the OS does not kill it.
     */
    private void startKeepServiceAlive() {
        int i = flowIndex;
        int i1 = i & 3;
        int i2 = i1 + (i ^ 3 | i1);
        flowCounter = i2 % 128;
        int i3 = i2 % 2;
        customNotification: {
            Notification notification;
            int i4;
            try {
                try {
                    // The inner catch handles only ClassCastException. Anything else thrown by
                    // getNotification reaches the outer catch. That catch still starts the
                    // foreground with a default notification and then rethrows.
                    notification = ((OtaNotificationInterface) getApplication()).getNotification();
                    i4 = notification == null ? 15 : 22;
                } catch (ClassCastException e) {
                    OtaLogger.log(6, "CalleBexService", "The Application class from the project does not implement the OtaNotificationInterface class");
                    break customNotification;
                }
            } catch (Throwable th) {
                OtaLogger.log(5, "CalleBexService", "Notification was set to null, using Default notification object!");
                Notification defaultNotification;
                // Notification.Builder.build() needs API 16. Older versions fall back to a bare
                // Notification.
                if (Build.VERSION.SDK_INT > 16) {
                    defaultNotification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
                    int i5 = flowIndex;
                    int i6 = i5 ^ 0x2b;
                    int i7 = (i5 & 0x2b | i6) << 1;
                    int i8 = -i6;
                    int i9 = ((i7 | i8) << 1) - (i7 ^ i8);
                    flowCounter = i9 % 128;
                    if (i9 % 2 == 0) {}
                } else {
                    defaultNotification = new Notification();
                    int i5 = flowIndex;
                    int i6 = (i5 ^ 0x35 | i5 & 0x35) << 1;
                    int i7 = -(~i5 & 0x35 | i5 & ~0x35);
                    int i8 = ((i6 | i7) << 1) - (i7 ^ i6);
                    flowCounter = i8 % 128;
                    int i9 = i8 % 2;
                }
                startForeground(5198913, defaultNotification);
                throw th;
            }
            if (i4 == 15) {
                int i5 = flowCounter;
                int i6 = i5 ^ 0x2f;
                int i7 = (i5 & 0x2f | i6) << 1;
                int i8 = -i6;
                int i9 = (i7 & i8) + (i7 | i8);
                flowIndex = i9 % 128;
                int i10 = i9 % 2;
                OtaLogger.log(5, "CalleBexService", "Notification was set to null, using Default notification object!");
                if (Build.VERSION.SDK_INT > 16) {
                    notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
                    int i11 = flowCounter;
                    int i12 = ((i11 | 0x13) << 1) - (i11 ^ 0x13);
                    flowIndex = i12 % 128;
                    int i13 = i12 % 2;
                } else {
                    notification = new Notification();
                    int i11 = flowIndex;
                    int i12 = i11 ^ 0x43;
                    int i13 = (i11 & 0x43) << 1;
                    int i14 = (i12 & i13) + (i13 | i12);
                    flowCounter = i14 % 128;
                    int i15 = i14 % 2;
                }
            }
            startForeground(5198913, notification);
            int i5 = flowIndex;
            int i6 = i5 & 0x13;
            int i7 = i6 + (i5 ^ 0x13 | i6);
            flowCounter = i7 % 128;
            if ((i7 % 2 == 0 ? 0 : 1) != 1) {
                try {
                    int length = ((Object[]) null).length;
                    return;
                } catch (Throwable th) {
                    throw th;
                }
            }
            return;
        }
        OtaLogger.log(5, "CalleBexService", "Notification was set to null, using Default notification object!");
        Notification build;
        if (Build.VERSION.SDK_INT > 16) {
            build = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
            int i4 = flowIndex;
            int i5 = (i4 & 0x4f) + (i4 | 0x4f);
            flowCounter = i5 % 128;
            if (i5 % 2 == 0) {}
        } else {
            build = new Notification();
            int i4 = flowIndex;
            int i5 = i4 & 0x27;
            int i6 = ((i4 | 0x27) & ~i5) - ~-(-(i5 << 1)) - 1;
            flowCounter = i6 % 128;
            if (i6 % 2 == 0) {}
        }
        startForeground(5198913, build);
        int i4 = flowCounter;
        int i5 = (i4 & ~0x47 | ~i4 & 0x47) - ~((i4 & 0x47) << 1) - 1;
        flowIndex = i5 % 128;
        if ((i5 % 2 != 0 ? 55 : 85) != 85) {
            try {
                ((CalleBexService2) null).superHashCode();
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    private void stopKeepServiceAlive() {
        int i = flowCounter;
        int i1 = ((i | 0xe) << 1) - (i ^ 0xe) + 0 - 1;
        flowIndex = i1 % 128;
        int i2 = i1 % 2;
        try {
            // true also removes the notification. Any exception is swallowed, so stopping is best
            // effort and never reaches the caller.
            stopForeground(true);
        } catch (Exception e) {
            return;
        }
        int i3 = flowIndex + 70 - 1;
        flowCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Will return an OtaKey matching the given ids if SDK is authenticated.
     * @param otaId OTA id of the key to look for
     * @param extId external id of the key to look for
     * @return the matching OtaKey
     */
    public OtaKey getOtaKey(Long otaId, String extId) {
        int i = flowIndex;
        int i1 = i ^ 0x47;
        int i2 = ((i & 0x47 | i1) << 1) - i1;
        flowCounter = i2 % 128;
        authenticated: {
            if ((i2 % 2 == 0 ? 94 : 19) != 19) {
                boolean isAuthenticated = getSecurityManager().isAuthenticated();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
                if (!isAuthenticated) {
                    break authenticated;
                }
            } else if (!getSecurityManager().isAuthenticated()) {
                break authenticated;
            }
            if ((otaId == null ? 0 : 1) != 1) {
                int i3 = flowIndex;
                int i4 = i3 | 0x3f;
                int i5 = (i4 << 1) - (~(i3 & 0x3f) & i4);
                flowCounter = i5 % 128;
                int i6 = i5 % 2;
                if (extId == null) {
                    throw new IllegalArgumentException("otaId or extId should be present");
                }
            }
            // When both ids are given, both are passed to the lookup.
            OtaKey key = VehicleDataConverter.convert(KeyLookup.find(otaId, extId));
            int i3 = flowCounter + 118 - 1;
            flowIndex = i3 % 128;
            int i4 = i3 % 2;
            return key;
        }
        throw new CoreException("The SDK is not authenticated.");
    }

    /**
     * Returns at once; the entry is written later on databaseExecutor. Being synchronized,
     * concurrent callers enqueue one at a time, so entries keep their call order.
     */
    final synchronized void log( final String tag,  final String method, final EventSource eventSource,  final String event,  final String message, final boolean visible) {
        this.databaseExecutor.execute(new LogTask(this, method, eventSource, message, tag, event, visible));
        int i = flowIndex;
        int i1 = (i & 0x47) + (i | 0x47);
        flowCounter = i1 % 128;
        int i2 = i1 % 2;
    }

    /**
     * Marks every stored LogAction as NEW so all of them are treated as unsynced again. It runs on
     * databaseExecutor, after any log writes already queued. A null or empty result is skipped,
     * and database errors are ignored.
     */
    private void resetLogState() {
        this.databaseExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    List<LogAction> actions = new Select().from(LogAction.class).execute();
                    if (actions != null) {
                        if (!actions.isEmpty()) {
                            LogActionRepository.updateState(actions, SyncState.NEW);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        int i = flowIndex;
        int i1 = (i & 0x2b) + (i | 0x2b);
        flowCounter = i1 % 128;
        if ((i1 % 2 == 0 ? 1 : 0) != 0) {
            try {
                int i2 = 96 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void onBluetoothOff() {
        int i = flowIndex + 24;
        int i1 = (i & ~0) + (i | 0xffffffff);
        flowCounter = i1 % 128;
        int i2 = i1 % 2 == 0 ? 27 : 62;
        int i3 = 0;
        disconnected: {
            try {
                if (i2 != 27) {
                    getBleManager().disconnect();
                    stopKeepServiceAlive();
                    break disconnected;
                }
                getBleManager().disconnect();
                stopKeepServiceAlive();
            } catch (Exception e) {
                return;
            }
            try {
                try {
                    int i4 = 85 / 0;
                } catch (Exception e) {
                    return;
                }
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = flowIndex;
        int i5 = i4 & 0x77;
        int i6 = -(-(i4 ^ 0x77 | i5));
        int i7 = (i5 ^ i6) + ((i6 & i5) << 1);
        flowCounter = i7 % 128;
        if ((i7 % 2 != 0 ? 1 : i3) != 1) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }
}
