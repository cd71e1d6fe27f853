/*
 * Uploads vehicle syntheses in one batch. run reads every stored row, keeps only the NEW ones,
 * marks them SYNC_IN_PROGRESS and sends them through mApi. The answer moves the same rows to
 * SYNCED, or back to NEW, on the database executor, then tells the callback. Rows already in
 * progress are not picked again, so a second run before the answer does not resend them.
 */
package com.callebex.sdk.service;

import com.activeandroid.query.Select;
import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.request.SdkSynthesisRequest;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.SyncState;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the vehicle syntheses not yet sent. They are SYNC_IN_PROGRESS while the upload runs,
 * then SYNCED, or NEW again when it failed.
 */
final class SyncTask implements Runnable {

    private final CalleBexService2 service;
    private final SyncVehicleDataCallback callback;

    SyncTask(CalleBexService2 service, SyncVehicleDataCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run() {
        final List<VehicleSynthesis> rows = new ArrayList<>();
        List<SdkSynthesisRequest.Synthesis> syntheses = new ArrayList<>();
        List<VehicleSynthesis> stored = new Select().from(VehicleSynthesis.class).execute();
        // The rows and syntheses lists grow together, so each request entry lines up with the row
        // whose state it updates.
        for (VehicleSynthesis row : stored) {
            if (row.getSyncState() == SyncState.NEW) {
                SdkSynthesisRequest.Synthesis synthesis = new SdkSynthesisRequest.Synthesis();
                synthesis.setKeyId(row.getKeyId());
                synthesis.setRawData(row.getRawSynthesis());
                syntheses.add(synthesis);
                rows.add(row);
            }
        }
        // With no NEW rows nothing is sent and the callback hears nothing.
        if (rows.isEmpty()) {
            return;
        }
        SdkSynthesisRequest request = new SdkSynthesisRequest();
        request.setSyntheses(syntheses);
        // This save happens on the calling thread before the request goes out, so a later run
        // already sees these rows as in progress.
        setSyncState(rows, SyncState.SYNC_IN_PROGRESS);
        service.mApi.syncVehicleData(request, new ResultCallback() {
            @Override
            public void failure(HttpStatus statusCode, ApiCode errorCode) {
                // The reset to NEW is queued before the error is reported, so these rows are
                // picked up by a later run.
                finish(rows, SyncState.NEW);
                service.dispatchApiFailure(callback, statusCode, errorCode);
            }

            @Override
            public void success(Object data) {
                finish(rows, SyncState.SYNCED);
                if (callback != null) {
                    callback.onVehicleDataSynced();
                }
            }
        });
    }

    private void finish(final List<VehicleSynthesis> rows, final SyncState syncState) {
        // State saves from the answer are queued on databaseExecutor rather than made on the
        // answer's thread.
        service.databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setSyncState(rows, syncState);
            }
        });
    }

    /**
     * Saves each row one by one; an empty list does nothing.
     */
    private static void setSyncState(List<VehicleSynthesis> rows, SyncState syncState) {
        for (VehicleSynthesis row : rows) {
            row.setSyncState(syncState);
            row.save();
        }
    }
}
