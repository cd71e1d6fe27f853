package com.callebex.sdk.service;

import android.app.Service;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.action.BleManager;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyLookup;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.core.exception.CoreException;

/**
 * Android service that also receives GoogleApiClient connection callbacks and SDK events. Each
 * vehicle action method follows one contract: it throws CoreException when the SDK is not
 * authenticated, reports a missing BLE manager or a missing virtual key as TOKENS_EMPTY through
 * the callback, and otherwise hands the action to the BLE manager.
 */
public class VehicleKeyService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {

    // Control-flow counters: stepped on every call, their parity selects the branch taken.
    static int flowSeed;
    /**
     * Both counters are static, so every instance and every call steps the same pair. They start
     * at 0, and each update adds non-negative amounts before taking % 128, so they stay within
     * 0..127.
     */
    static int flowState;
    /**
     * This is the key every action runs with. It is resolved again on each call, so a change here
     * applies to the next action.
     */
    Key mUsedKey;

    public abstract static class Task {
        public abstract void run();
    }

    /**
     * The authentication check comes before any callback is touched, so an unauthenticated caller
     * gets an exception even when BLE is unavailable. A null callback is accepted; failures are
     * then silent.
     */
    protected void unnamedActionFour(boolean usePairingKey, BleUnnamedActionFourCallback callback) {
        flowState = (flowSeed + 31) % 128;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        BleManager bm = getBleManager();
        if (bm == null) {
            flowSeed = (flowState + 105) % 128;
            if (callback != null) {
                // (x & 63) + (x | 63) equals x + 63, because AND plus OR of two values equals
                // their sum. For example, x = 5 gives 5 + 63 = 68.
                flowSeed = ((flowState & 63) + (flowState | 63)) % 128;
                // A missing BLE manager uses the same error code as a missing key, so callers
                // cannot tell the two apart by the code.
                callback.onBleError(BleError.TOKENS_EMPTY);
                // ((x | 57) << 1) - (x ^ 57) equals x + 57. For example, x = 8 gives 8 | 57 = 57,
                // doubled to 114, and 8 ^ 57 = 49, so the result is 114 - 49 = 65.
                flowState = (((flowSeed | 57) << 1) - (flowSeed ^ 57)) % 128;
            }
            flowState = (((flowSeed | 33) << 1) - (flowSeed ^ 33)) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                ((VehicleKeyService) null).superHashCode();
                return;
            } catch (Throwable th) {
                throw th;
            }
        }

        // The virtual key is looked up only after the manager check, so no lookup happens while
        // BLE is unavailable.
        VirtualKey k = KeyLookup.find(this.mUsedKey, true);
        if (k != null) {
            // The manager is fetched again here rather than reusing bm. The current token and both
            // keys go with the action. The result reaches the caller through the listener, which
            // carries callback and usePairingKey; this method returns nothing about it.
            getBleManager()
                    .performAction(
                            usePairingKey,
                            getSecurityManager().currentToken(),
                            VehicleAction.UNNAMED_ACTION_FOUR,
                            this.mUsedKey,
                            k,
                            new ActionFourListener(this, callback, usePairingKey));
            flowSeed = (((flowState | 87) << 1) - (flowState ^ 87)) % 128;
            if (flowSeed % 2 == 0) {
                return;
            }
            try {
                int quotient = 61 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
        // No virtual key exists for mUsedKey, so nothing is sent to the vehicle.
        flowState = ((flowSeed + 88) - 1) % 128;
        if (callback != null) {
            flowState = (((flowSeed | 75) << 1) - (flowSeed ^ 75)) % 128;
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowState = (((flowSeed & 90) + (flowSeed | 90)) - 1) % 128;
        }
        flowSeed = ((flowState & 115) + (flowState | 115)) % 128;
        if (flowSeed % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th2) {
                throw th2;
            }
        }
    }

    /**
     * Same contract as unnamedActionFour, with UNNAMED_ACTION_FIVE and an ActionFiveListener.
     */
    protected void unnamedActionFive(boolean usePairingKey, BleUnnamedActionFiveCallback callback) {
        flowState = ((flowSeed & 111) + (flowSeed | 111)) % 128;
        if (flowState % 2 == 0) {
            // Either parity branch ends in the same authentication rule: an unauthenticated SDK
            // throws CoreException.
            boolean authenticated = getSecurityManager().isAuthenticated();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
            if (!authenticated) {
                throw new CoreException("The SDK is not authenticated.");
            }
        } else if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        if (getBleManager() == null) {
            flowState = ((((flowSeed | 2) << 1) - (flowSeed ^ 2)) - 1) % 128;
            if (callback != null) {
                flowSeed = (flowState + 27) % 128;
                if (flowSeed % 2 == 0) {
                    // Both parity branches report TOKENS_EMPTY to the callback.
                    callback.onBleError(BleError.TOKENS_EMPTY);
                } else {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                flowSeed = (flowState + 11) % 128;
            }
            flowSeed = ((flowState & 29) + (flowState | 29)) % 128;
            if (flowSeed % 2 == 0) {
                return;
            }
            try {
                int quotient = 85 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }

        VirtualKey k = KeyLookup.find(this.mUsedKey, true);
        if (k != null) {
            // Once the action is dispatched, the method returns without reporting anything itself.
            getBleManager()
                    .performAction(
                            usePairingKey,
                            getSecurityManager().currentToken(),
                            VehicleAction.UNNAMED_ACTION_FIVE,
                            this.mUsedKey,
                            k,
                            new ActionFiveListener(this, callback, usePairingKey));
            flowSeed = (((flowState | 77) << 1) - (flowState ^ 77)) % 128;
            return;
        }
        flowState = ((flowSeed & 69) + (flowSeed | 69)) % 128;
        boolean callbackMissing;
        if (flowState % 2 != 0) {
            callbackMissing = callback == null;
        } else {
            try {
                int length = ((Object[]) null).length;
                callbackMissing = callback == null;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        // With no virtual key, the error reaches the caller only when a callback was supplied.
        if (!callbackMissing) {
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowSeed = ((flowState & 7) + (flowState | 7)) % 128;
        }
        flowSeed = ((flowState & 93) + (flowState | 93)) % 128;
        if (flowSeed % 2 != 0) {
            try {
                ((VehicleKeyService) null).superHashCode();
                return;
            } catch (Throwable th3) {
                throw th3;
            }
        }
    }

    /**
     * Same contract as the other actions, with UNNAMED_ACTION_SIX. Here a missing key is tested
     * first (k == null) and dispatch comes last.
     */
    protected void unnamedActionSix(boolean usePairingKey, BleUnnamedActionSixCallback callback) {
        flowSeed = (((flowState & 124) + (flowState | 124)) - 1) % 128;
        if (flowSeed % 2 == 0) {
            if (!getSecurityManager().isAuthenticated()) {
                throw new CoreException("The SDK is not authenticated.");
            }
        } else {
            boolean authenticated = getSecurityManager().isAuthenticated();
            try {
                int quotient = 79 / 0;
            } catch (Throwable th) {
                throw th;
            }
            if (!authenticated) {
                throw new CoreException("The SDK is not authenticated.");
            }
        }

        if (getBleManager() == null) {
            flowState = (flowSeed + 75) % 128;
            boolean callbackMissing;
            if (flowState % 2 == 0) {
                try {
                    int quotient = 15 / 0;
                    callbackMissing = callback == null;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                callbackMissing = callback == null;
            }
            // A null callback skips the error report; the method still returns without sending
            // anything.
            if (!callbackMissing) {
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowSeed = (((flowState & 6) + (flowState | 6)) - 1) % 128;
            }
            flowSeed = (((flowState | 93) << 1) - (flowState ^ 93)) % 128;
            if (flowSeed % 2 != 0) {
                try {
                    int length = ((Object[]) null).length;
                    return;
                } catch (Throwable th) {
                    throw th;
                }
            }
            return;
        }

        VirtualKey k = KeyLookup.find(this.mUsedKey, true);
        if (k == null) {
            flowState = (((flowSeed | 67) << 1) - (flowSeed ^ 67)) % 128;
            if (callback != null) {
                // (x & 119) + (x | 119) equals x + 119. For example, x = 9 gives 128, which the %
                // 128 turns into 0.
                flowState = ((flowSeed & 119) + (flowSeed | 119)) % 128;
                if (flowState % 2 == 0) {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                    try {
                        int quotient = 89 / 0;
                    } catch (Throwable th2) {
                        throw th2;
                    }
                } else {
                    callback.onBleError(BleError.TOKENS_EMPTY);
                }
            }
            flowState = ((((flowSeed | 108) << 1) - (flowSeed ^ 108)) - 1) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                int quotient = 75 / 0;
                return;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        // This is reached only with an authenticated SDK, a BLE manager and a found virtual key.
        getBleManager()
                .performAction(
                        usePairingKey,
                        getSecurityManager().currentToken(),
                        VehicleAction.UNNAMED_ACTION_SIX,
                        this.mUsedKey,
                        k,
                        new ActionSixListener(this, callback, usePairingKey));
        flowSeed = ((flowState & 9) + (flowState | 9)) % 128;
        if (flowSeed % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th3) {
                throw th3;
            }
        }
    }

    /**
     * Same contract, sending ENABLE_ENGINE with an EnableEngineListener.
     */
    protected void enableEngine(boolean usePairingKey, BleEnableEngineCallback callback) {
        flowSeed = (((flowState | 111) << 1) - (flowState ^ 111)) % 128;
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }

        if (getBleManager() == null) {
            // Here x + 40 - 1 gives x + 39. For example, x = 10 gives 49, which is odd.
            flowSeed = ((flowState + 40) - 1) % 128;
            boolean callbackMissing;
            if (flowSeed % 2 != 0) {
                try {
                    int quotient = 32 / 0;
                    callbackMissing = callback == null;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                callbackMissing = callback == null;
            }
            if (!callbackMissing) {
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowSeed = (((flowState | 95) << 1) - (flowState ^ 95)) % 128;
            }
            flowState = (((flowSeed & 104) + (flowSeed | 104)) - 1) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }

        VirtualKey k = KeyLookup.find(this.mUsedKey, true);
        if (k != null) {
            // Engine enabling is dispatched only when both the manager and the virtual key are
            // present.
            getBleManager()
                    .performAction(
                            usePairingKey,
                            getSecurityManager().currentToken(),
                            VehicleAction.ENABLE_ENGINE,
                            this.mUsedKey,
                            k,
                            new EnableEngineListener(this, callback, usePairingKey));
            flowState = ((flowSeed & 59) + (flowSeed | 59)) % 128;
            if (flowState % 2 != 0) {
                return;
            }
            try {
                int quotient = 72 / 0;
                return;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        // No virtual key for mUsedKey, so TOKENS_EMPTY is reported if a callback was given.
        flowSeed = (flowState + 119) % 128;
        boolean callbackMissing;
        if (flowSeed % 2 == 0) {
            callbackMissing = callback == null;
        } else {
            try {
                int length = ((Object[]) null).length;
                callbackMissing = callback == null;
            } catch (Throwable th3) {
                throw th3;
            }
        }
        if (!callbackMissing) {
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowSeed = ((flowState & 57) + (flowState | 57)) % 128;
        }
        flowSeed = ((flowState & 33) + (flowState | 33)) % 128;
        if (flowSeed % 2 == 0) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable th4) {
            throw th4;
        }
    }

    /**
     * Same contract, sending DISABLE_ENGINE with a DisableEngineListener. The checks are nested
     * the other way round (manager present first), but the outcomes match the other actions.
     */
    protected void disableEngine(boolean usePairingKey, BleDisableEngineCallback callback) {
        // ((x | 120) << 1) - (x ^ 120) - 1 equals x + 119. The parity of the result chooses
        // between two authentication checks that apply the same rule.
        flowState = ((((flowSeed | 120) << 1) - (flowSeed ^ 120)) - 1) % 128;
        if (flowState % 2 != 0) {
            if (!getSecurityManager().isAuthenticated()) {
                throw new CoreException("The SDK is not authenticated.");
            }
        } else {
            boolean authenticated = getSecurityManager().isAuthenticated();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
            if (!authenticated) {
                throw new CoreException("The SDK is not authenticated.");
            }
        }

        if (getBleManager() != null) {
            // The key lookup runs only inside the manager-present branch.
            VirtualKey k = KeyLookup.find(this.mUsedKey, true);
            if (k != null) {
                getBleManager()
                        .performAction(
                                usePairingKey,
                                getSecurityManager().currentToken(),
                                VehicleAction.DISABLE_ENGINE,
                                this.mUsedKey,
                                k,
                                new DisableEngineListener(this, callback, usePairingKey));
                flowSeed = (((flowState | 101) << 1) - (flowState ^ 101)) % 128;
                return;
            }
            // Here x + 65 - 2 gives x + 63, which stays non-negative before % 128.
            flowState = ((flowSeed + 65) - 2) % 128;
            boolean callbackMissing;
            if (flowState % 2 != 0) {
                callbackMissing = callback == null;
            } else {
                try {
                    int length = ((Object[]) null).length;
                    callbackMissing = callback == null;
                } catch (Throwable th2) {
                    throw th2;
                }
            }
            if (!callbackMissing) {
                callback.onBleError(BleError.TOKENS_EMPTY);
                flowSeed = (((flowState | 7) << 1) - (flowState ^ 7)) % 128;
            }
            flowState = ((flowSeed & 95) + (flowSeed | 95)) % 128;
            return;
        }
        // The BLE manager is absent, so the same TOKENS_EMPTY error as for a missing key goes to
        // the callback, if one was given.
        flowState = ((flowSeed & 21) + (flowSeed | 21)) % 128;
        if (callback != null) {
            flowSeed = ((((flowState | 46) << 1) - (flowState ^ 46)) - 1) % 128;
            callback.onBleError(BleError.TOKENS_EMPTY);
            flowSeed = (((flowState | 45) << 1) - (flowState ^ 45)) % 128;
        }
        flowState = ((flowSeed & 101) + (flowSeed | 101)) % 128;
        if (flowState % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th3) {
                throw th3;
            }
        }
    }
}
