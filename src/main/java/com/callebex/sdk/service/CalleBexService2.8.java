package com.callebex.sdk.service;

import android.app.Service;
import android.os.Bundle;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.ble.callback.BleSynthesisCallback;
import com.callebex.sdk.core.converter.EventConverter;
import com.callebex.sdk.core.converter.VehicleDataConverter;
import com.callebex.sdk.core.listener.SdkCallback;
import com.callebex.sdk.core.listener.SdkEventListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.KeyLookup;
import com.callebex.sdk.database.helper.RecordDeleter;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CalleBexService2 extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SdkEventListener,
        SdkCallback {

    private static final String                         CLASS_NAME                       = "CalleBexService";
    /**
     * Milliseconds between checks of whether the BLE manager is still busy.
     */
    private static final long                           TIMEOUT_NFC_ERROR_POLL_INTERVAL  = 200;
    private static final long                           MIN_CONNECT_TIMEOUT              = 8;
    private static final long                           MAX_CONNECT_TIMEOUT              = 60;
    private static final long                           MIN_READ_TIMEOUT                 = 8;
    private static final long                           MAX_READ_TIMEOUT                 = 60;
    private static final long                           COMMAND_DELAY_MAX                = 20;
    private static final long                           BETWEEN_CMD_DELAY_MAX            = 10;

    Api                                                 mApi;
    // control-flow counters shared by all methods
    static int flowCounter;
    static int flowIndex;

    enum                                                EventSource                      {
        CSM, EXTERNAL, INTERNAL
    };
    // A map of nfc event callbacks
    private HashMap<Integer, NfcEventCallback>          mNfcEventCallback                = new HashMap<Integer, NfcEventCallback>();

    // events from CSM
    @Override
    public void onNfcAction(EventValue nfcEvent, VehicleSynthesis synthesis) {
        // Converts the CSM event and synthesis once and hands the same objects to every registered
        // NFC callback, then saves the synthesis after all of them have run.
        int i = flowIndex + 43;
        flowCounter = i % 128;
        OtaEvent event = EventConverter.toOtaEvent(nfcEvent.getEventByte());
        OtaVehicleData vehicleData = VehicleDataConverter.toVehicleData(synthesis);
        Iterator<NfcEventCallback> ncfCallbackList = mNfcEventCallback.values()
                .iterator();
        flowIndex = (flowCounter + 59) % 128;
        while (ncfCallbackList.hasNext())
        {
            int k = flowCounter + 5;
            flowIndex = k % 128;
            NfcEventCallback callback = ncfCallbackList.next();
            if (k % 2 != 0)
            {
                ((CalleBexService2) null).superHashCode();
            }
            // Null entries in the callback map are skipped.
            if (callback != null)
            {
                int m = flowIndex + 109;
                flowCounter = m % 128;
                callback.onNfcEvent(event, vehicleData);
                if (m % 2 == 0)
                {
                    int i1 = 15 / 0;
                }
            }
            flowIndex = (flowCounter + 57) % 128;
        }

        saveSynthesis(synthesis);
        flowCounter = (flowIndex + 15) % 128;
    }

    /**
     * Configures the network timeouts of the API and stores the values.
     *
     * @param connectTimeout - Timeout between 8 and 60
     * @param readTimeout - Timeout between 8 and 60
     * @return true if timeouts are configured. False if they are unchanged or a parameter is out of the min max value.
     */
    public boolean configureNetworkTimeouts(int connectTimeout, int readTimeout) {
        int i = flowIndex + 65;
        flowCounter = i % 128;
        String s = CLASS_NAME;

        // The early return below needs both values to match what is stored; if only one differs,
        // the pair is validated and written again.
        long storedReadTimeout = getSecurityManager().getReadTimeout(COMMAND_DELAY_MAX);
        if (i % 2 == 0)
        {
            ((CalleBexService2) null).superHashCode();
        }
        if (storedReadTimeout == readTimeout)
        {
            flowCounter = (flowIndex + 89) % 128;
            if (getSecurityManager().getConnectTimeout(BETWEEN_CMD_DELAY_MAX) == connectTimeout)
            {
                flowIndex = (flowCounter + 47) % 128;
                OtaLogger.log(5, s, "Same value referenced for timeouts, no need to initialize again!");
                flowIndex = (flowCounter + 23) % 128;
                return false;
            }
        }
        long connectTimeoutLong = connectTimeout;
        // Bounds are inclusive and connect is checked first, so (7, 30) and (61, 5) both fail with
        // the connect message, while (30, 8) is accepted.
        if (connectTimeoutLong <= MAX_CONNECT_TIMEOUT)
        {
            flowCounter = (flowIndex + 9) % 128;
            if (connectTimeoutLong >= MIN_CONNECT_TIMEOUT)
            {
                long readTimeoutLong = readTimeout;
                if (readTimeoutLong <= MAX_READ_TIMEOUT)
                {
                    flowIndex = (flowCounter + 97) % 128;
                    if (readTimeoutLong >= MIN_READ_TIMEOUT)
                    {
                        // Both stored values are written before the API is reconfigured, and only
                        // once both have passed their range checks.
                        getSecurityManager().setReadTimeout(readTimeoutLong);
                        getSecurityManager().setConnectTimeout(connectTimeoutLong);
                        mApi.configureNetworkTimeouts(connectTimeout, readTimeout);
                        flowCounter = (flowIndex + 83) % 128;
                        return true;
                    }
                }
                OtaLogger.log(5, s, "Read timeout not in min max value (8<<Value<<60");
                int i3 = flowCounter + 49;
                flowIndex = i3 % 128;
                if (i3 % 2 != 0)
                {
                    ((CalleBexService2) null).superHashCode();
                }
                return false;
            }
        }
        OtaLogger.log(5, s, "Connect timeout not in min max value (8<<Value<<60");
        flowIndex = (flowCounter + 25) % 128;
        return false;
    }

    /**
     * Enables or disables the use of the phone GPS position.
     *
     * @param gpsType - if true, the phone GPS will be used
     */
    protected void enablePhoneGpsPosition(boolean gpsType) {
        flowIndex = (flowCounter + 65) % 128;
        getSecurityManager().setPhoneGpsEnabled(gpsType);
        flowCounter = (flowIndex + 125) % 128;
    }

    protected int getRemainingTokenAmount(OtaKey otaKey) {
        int i = flowIndex + 111;
        flowCounter = i % 128;

        if (otaKey != null)
        {
            // Returns -1 when no key is given or no stored key matches its ota and external ids,
            // so -1 means an unknown key, not an empty one.
            Model key = KeyLookup.findKey(otaKey.getOtaId(), otaKey.getExtId());
            if (key == null)
            {
                flowIndex = (flowCounter + 43) % 128;
                flowIndex = (flowCounter + 31) % 128;
                return -1;
            }
            long extractId = key.getId().longValue();
            // Tokens are matched on the database id of the stored key, not on the ids carried by
            // OtaKey.
            List<VirtualKey> listToken = new Select().from(VirtualKey.class).where("Key = ?", Long.valueOf(extractId)).execute();

            // A null query result counts as zero tokens.
            if (listToken == null)
            {
                flowCounter = (flowIndex + 9) % 128;
                return 0;
            }

            int size = listToken.size();
            int j3 = flowCounter + 103;
            flowIndex = j3 % 128;
            if (j3 % 2 != 0)
            {
                int k3 = 21 / 0;
            }
            return size;
        }
        else
        {
            int l1 = flowCounter + 27;
            flowIndex = l1 % 128;
            if (l1 % 2 != 0)
            {
                ((CalleBexService2) null).superHashCode();
            }
            return -1;
        }
    }

    protected boolean cleanTokens(OtaKey key) {
        int j = flowCounter + 19;
        flowIndex = j % 128;

        if (key != null)
        {
            // Tokens can be deleted only for a key that is already stored; its database id selects
            // the rows to remove.
            Model keyObject = KeyLookup.findKey(key.getOtaId(), key.getExtId());
            if (keyObject != null)
            {
                long extractId = keyObject.getId().longValue();
                RecordDeleter.deleteTokens(extractId);
                flowCounter = (flowIndex + 5) % 128;
                return true;
            }

            int k2 = flowCounter + 61;
            flowIndex = k2 % 128;
            return k2 % 2 != 0;
        }
        else
        {
            flowCounter = (flowIndex + 19) % 128;
            flowIndex = (flowCounter + 15) % 128;
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        flowIndex = (flowCounter + 107) % 128;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        int j = flowIndex + 53;
        flowCounter = j % 128;
        if (j % 2 == 0)
        {
            int k = 76 / 0;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        flowCounter = (flowIndex + 91) % 128;
    }

    /**
     * Reads the vehicle synthesis after a CSM event and keeps that event so the operation, state,
     * doors and action id can be decoded from it.
     */
    final class SynthesisReadCallback
            implements BleSynthesisCallback, Runnable {

        /**
         * Set once in the constructor and reused for every retry of the same read.
         */
        final EventValue event;

        @Override
        public void onSynthesisRead(VehicleSynthesis synthesis)
        {
            OtaLogger.log(3, CLASS_NAME, "Vehicle synthesis read, saving...");
            OtaOperation performedOperation = EventConverter.toOperation(event.getEventByte());
            OtaState state = EventConverter.toState(event.getEventByte());
            // The synthesis is saved only when it carries raw data, but the log and the listener
            // notification below happen either way.
            if (synthesis != null && synthesis.getRawData() != null)
            {
                // parsing doors
                DoorsState doorsState = EventConverter.toDoorsState(synthesis.getVehicleState(), event.getEventByte());
                synthesis.setOperation(performedOperation);
                synthesis.setState(state);
                synthesis.setDoorsState(doorsState);
                synthesis.setActionId(event.getActionId());

                // Only a successful engine start marks the engine as running; any other operation,
                // or a failed start, records it as stopped.
                if (performedOperation == OtaOperation.ENGINE_START && state == OtaState.OK)
                {
                    synthesis.getVehicleState().setEngineRunning(true);
                }
                else
                {
                    synthesis.getVehicleState().setEngineRunning(false);
                }

                // saving synthesis
                saveSynthesis(synthesis);
            }
            String synthesisStringLog;
            if (synthesis == null || synthesis.getRawData() == null) {
                // Stands in for the raw data in the log line when no usable synthesis was read.
                synthesisStringLog = "Error";
            }
            else
            {
                synthesisStringLog = synthesis.getRawData();
            }
            log("listenBleEvent", "Registered listeners:" + mNfcEventCallback.size(),
                    EventSource.CSM, "onActionPerformed", "Op:" + performedOperation + ",St:" + state + ",Synth:" + synthesisStringLog,
                    false);
            onNfcAction(performedOperation, state);
        }

        @Override
        public void onSynthesisReadError(final BleError error) {
            // A busy BLE link is not treated as a failure: a worker thread waits for it to free
            // up, then the read is retried.
            if (error == BleError.OPERATION_IN_PROGRESS) {
                Thread synthesisReadThread = new Thread(SynthesisReadCallback.this);
                synthesisReadThread.start();
            } else {
                // Any other error ends the attempt; listeners are still told the operation and
                // state decoded from the event byte.
                OtaLogger.log(3, CLASS_NAME, "Cannot read synthesis because: " + error.toString());
                OtaOperation performedOperation = EventConverter.toOperation(event.getEventByte());
                OtaState state = EventConverter.toState(event.getEventByte());

                log("listenBleEvent", "Registered listeners:" + mNfcEventCallback.size(),
                        EventSource.CSM, "onActionPerformed", "Op:" + performedOperation + ",St:" + state + ",Error:" + error, false);
                onNfcAction(performedOperation, state);
            }
            return;
        }

        @Override
        public void run() {
            // waits until the running BLE operation is over before retrying
            while (getBleManager().isBusy())
            {
                try
                {
                    Thread.sleep(TIMEOUT_NFC_ERROR_POLL_INTERVAL);
                }
                catch(InterruptedException exception) { }
            }
            // The retry is posted to mHandler rather than started from this worker thread.
            mHandler.post(new SynthesisRetryTask(this));
            return;
        }

        private SynthesisReadCallback(EventValue e)
        {
            event = e;
        }

    }

    public static abstract class Task {
        public abstract void execute2();
    }

    // called on a null reference to raise a NullPointerException
    private int superHashCode() {
        return super.hashCode();
    }

}
