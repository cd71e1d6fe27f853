package com.callebex.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.database.store.ActiveKeyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * SDK service handling the session, the vehicle data and the device capabilities.
 */
public class KeysService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SdkEventListener, SdkCallback {

    /**
     * Branch counters shared by the control flow of the service members.
     */
    static int branchCounter;
    static int branchState;

    /**
     * Api object
     */
    Api mApi;

    /**
     * Security object
     */
    private SecurityManager mOtaSecurityManager;

    /**
     * Database executor.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();

    public abstract static class Task {

        public abstract void execute();
    }

    /**
     * Opens an authenticated session.
     * <p>If the SDK is already authenticated, the callback is notified right away.</p>
     *
     * @param otaSessionRequest session request
     * @param authReceiver      authentication receiver
     */
    protected void openSession(OtaSessionRequest otaSessionRequest, final AuthenticateCallback authReceiver) {
        // A null request and a request with missing mandatory fields both throw
        // IllegalArgumentException, each with its own message.
        if (otaSessionRequest == null || !otaSessionRequest.isValid()) {
            final String message = otaSessionRequest == null ? "OtaSessionRequest object cannot be null" : "OtaSessionRequest has missing mandatory fields";
            throw new IllegalArgumentException(message);
        }
        // When already authenticated, no network call is made and the receiver is notified at
        // once. With a null receiver nothing happens.
        if (!getSecurityManager().isAuthenticated()) {
            openInternalSession(otaSessionRequest, authReceiver);
        } else if (authReceiver != null) {
            authReceiver.onAuthenticated();
        }
    }

    /**
     * Do open session.
     * @param otaSessionRequest session request
     * @param authReceiver authentication receiver
     */
    private void openInternalSession(final OtaSessionRequest otaSessionRequest, final AuthenticateCallback authReceiver) {
        SdkSessionRequest request = new SdkSessionRequest(otaSessionRequest);
        // Only the ISO language code of the default locale is sent, so "fr_FR" becomes "fr".
        request.setLocale(Locale.getDefault().getLanguage());
        // The device token is stored before the request is sent, so it stays stored even when the
        // session request then fails.
        getSecurityManager().storeDeviceToken(otaSessionRequest.getDeviceToken());
        mApi.openSession(request, new ResultCallback() {
            @Override
            public void failure(HttpStatus statusCode, ApiCode errorCode) {
                notifyApiError(authReceiver, statusCode, errorCode);
            }

            @Override
            public void success(Object data) {
                // The receiver is optional. A successful session with a null receiver is silent.
                if (authReceiver != null) {
                    authReceiver.onAuthenticated();
                }
            }
        });
    }

    /**
     * Closes current session.
     * <p>This operation is synchronous.</p>
     */
    protected void closeSession() {
        // The returned token is discarded. Closing means resetting the SDK values.
        getAccessDeviceToken(true);
    }

    /**
     * Returns the access token for the active security session.
     *
     * <p>This is a synchronous operation.</p>
     *
     * @return token String or null
     */
    protected String getAccessDeviceToken() {
        return getAccessDeviceToken(false);
    }

    /**
     * Returns the access token for the active security session.
     * <p>If specified, resets the SDK values first.</p>
     *
     * <p>This is a synchronous operation.</p>
     *
     * @param closeSession if true, close current session
     * @return token String or null
     */
    protected String getAccessDeviceToken(final boolean closeSession) {
        if (closeSession) {
            // The reset runs before the token is read, so the returned token reflects the state
            // after the reset.
            resetSdkValues();
        }
        return getSecurityManager().getAccessDeviceToken();
    }

    /**
     * Get vehicle syntheses received for a specific {@link OtaKey} object.
     * <p>If there is no vehicle data available, an empty list is converted.</p>
     * <p>This is a synchronous call.</p>
     *
     * <p>Throws a {@link CoreException} if SDK is not authenticated.</p>
     *
     * @param otaKey Key object providing the otaId
     * @return {@link List} of {@link OtaVehicleData}
     */
    protected List<OtaVehicleData> getVehicleDataHistory(final OtaKey otaKey) {
        // The authentication check comes first, so an unauthenticated call with a null key throws
        // CoreException, not IllegalArgumentException.
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");

        List<VehicleSynthesis> synthesisList = null;

        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");

        } else {

            // Check otaId value
            if (otaKey.getOtaId() == null) {
                // A null otaId gives an empty list here, while getLastVehicleData throws for the
                // same input.
                OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "otaId is null in given object, abort command");
                synthesisList = new ArrayList<>();
            } else {

                // Find Key entity in DB
                Key key = ActiveKeyStore.findByOtaId(otaKey.getOtaId());
                if (key == null) {
                    // OtaKey object otaId don't have associated key in database
                    OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "No key found with given parameter, abort command");
                    synthesisList = new ArrayList<>();

                } else if (key.getVehicle() == null) {
                    OtaLogger.log(Log.ERROR, "VehicleSynthesisService", "Vehicle is null in Key object");
                    synthesisList = new ArrayList<>();

                } else {

                    // Find VehicleSynthesis entity in DB
                    final long vehicleId = key.getVehicle().getId();
                    // Rows are ordered by descending _id, so the highest row id comes first.
                    synthesisList = (new Select()).from(VehicleSynthesis.class)
                            .where("Vehicle = ?", vehicleId)
                            .orderBy("_id DESC")
                            .execute();

                    // A null or empty query result becomes an empty list, so the converter never
                    // receives null from this path.
                    if (synthesisList == null || synthesisList.size() == 0) {
                        // No vehicle syntheses available
                        OtaLogger.log(Log.WARN, "VehicleSynthesisService", "No vehicle data history found");
                        synthesisList = new ArrayList<>();
                    }
                }
            }
        }
        // Convert VehicleSynthesis entity object list to OtaVehicleData object list
        return VehicleDataConverter.toVehicleDataList(synthesisList);
    }

    /**
     * Get last vehicle data received for a specific {@link OtaKey} object.
     * <p>If there is no data available, null is converted.</p>
     * <p>This is a synchronous call.</p>
     *
     * <p>Throws a {@link CoreException} if SDK is not authenticated.</p>
     *
     * @param otaKey Key object providing the otaId
     * @return last vehicle synthesis
     */
    protected OtaLastVehicleData getLastVehicleData(final OtaKey otaKey) {
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");

        LastVehicleSynthesis lastVehicleSynthesis = null;

        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");

        } else {

            // Check otaId value
            if (otaKey.getOtaId() == null) {
                // Unlike the history lookup, a null otaId is rejected with an exception instead of
                // an empty result.
                throw new IllegalArgumentException("otaId is null in given object, abort command");
            } else {

                // Find Key entity in DB
                Key key = ActiveKeyStore.findByOtaId(otaKey.getOtaId());
                // A missing key or vehicle leaves lastVehicleSynthesis null, and that null is what
                // gets converted.
                if (key == null) {
                    // OtaKey object otaId don't have associated key in database
                    OtaLogger.log(Log.ERROR, "LastVehicleSynthesisService", "No key found with given parameter, abort command");

                } else if (key.getVehicle() == null) {
                    OtaLogger.log(Log.WARN, "LastVehicleSynthesisService", "Last vehicle data not available");

                } else {

                    // Get LastVehicleSynthesis object if available
                    if (key.getVehicle().getLastVehicleSynthesis() != null) {
                        lastVehicleSynthesis = key.getVehicle().getLastVehicleSynthesis();
                    } else {
                        OtaLogger.log(Log.WARN, "LastVehicleSynthesisService", "Last vehicle data not available");
                    }
                }
            }
        }

        // Convert LastVehicleSynthesis entity object to OtaLastVehicleData object
        return VehicleDataConverter.toLastVehicleData(lastVehicleSynthesis);
    }

    /**
     * Get vehicle syntheses received for a specific {@link OtaKey} object.
     * <p>This is an asynchronous call run on the database executor.</p>
     *
     * <p>Throws a {@link CoreException} if SDK is not authenticated.</p>
     *
     * @param otaKey   Key object providing the otaId
     * @param callback loader notified with the result
     */
    protected void getVehicleDataHistory(final OtaKey otaKey, final DataLoader<List<OtaVehicleData>> callback) {
        // This check runs on the caller's thread, so the caller receives the exception. The
        // synchronous call repeats it on the executor thread.
        if (!getSecurityManager().isAuthenticated())
            throw new CoreException("The SDK is not authenticated.");

        // The single-thread executor runs database reads one at a time, in submission order.
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown here happens on the executor thread, for example a null
                // otaKey or a session closed after queuing. The callback is then never posted.
                final List<OtaVehicleData> resultSynthesis = getVehicleDataHistory(otaKey);

                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback still costs the database read. Its result is dropped.
                        if (callback != null)
                            callback.onDataLoaded(resultSynthesis);
                    }
                });
            }
        });
    }

    /**
     * Create or retrieve the {@link SecurityManager} associated to this service.
     *
     * @return security manager
     */
    private SecurityManager getSecurityManager() {
        // The security manager is created on first use rather than when the service is created.
        if (mOtaSecurityManager == null) {
            mOtaSecurityManager = new SecurityManager();
        }
        return mOtaSecurityManager;
    }


    /**
     * Checks if the hosting device is supporting BLE protocol.
     *
     * @return true if supported
     */
    public boolean isDeviceSupportBle() {
        // Below API 18 the method returns false without checking for the FEATURE_BLUETOOTH_LE
        // system feature.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the hosting device is supporting NFC protocol.
     *
     * @return true if supported
     */
    public boolean isDeviceSupportNfc() {
        // A null default adapter means the device has no NFC adapter. A disabled adapter still
        // counts as supported.
        if (((NfcManager) this.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter() != null)
            return true;
        return false;
    }
}
