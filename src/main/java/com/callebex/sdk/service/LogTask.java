/*
 * Records one SDK event as a stored LogAction marked NEW, then tries to send every stored action
 * to the server in one request. Sending is skipped while any stored action is already
 * SYNC_IN_PROGRESS; otherwise all read actions are marked SYNC_IN_PROGRESS before the request. On
 * success they are deleted, and on failure they go back to NEW so a later run sends them again.
 * Both answer paths do their database work on service.databaseExecutor.
 */
package com.callebex.sdk.service;

import com.activeandroid.query.Select;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.core.mapper.DtoMapper;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.dao.LogActionDao;
import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.SyncState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

final class LogTask implements Runnable {

    final CalleBexService2 service;
    private boolean success;
    private String detail;
    private CalleBexService2.EventSource source;
    private String otaId;
    private String method;
    private String result;


    LogTask(
            CalleBexService2 service,
            String otaId,
            CalleBexService2.EventSource source,
            String method,
            String detail,
            String result,
            boolean success) {
        this.service = service;
        this.otaId = otaId;
        this.source = source;
        this.method = method;
        this.detail = detail;
        this.result = result;
        this.success = success;
    }

    @Override
    public final void run() {
        try {
            // keyId stays null when no key is used.
            Long keyId = this.service.mUsedKey == null ? null : this.service.mUsedKey.getKeyId();
            String sourceLog = this.source.name();
            LogAction logAction = new LogAction();
            logAction.setSyncState(SyncState.NEW);
            logAction.setDate(DateTime.now().toDate());
            logAction.setOtaId(this.otaId);
            logAction.setKeyId(keyId);
            logAction.setSource(sourceLog);
            logAction.setMethod(this.method);
            logAction.setDetail(this.detail);
            logAction.setResult(this.result);
            logAction.setSuccess(this.success);
            logAction.save();
            // The read includes the row saved just above, so the new event goes out together with
            // any earlier unsent ones.
            List<LogAction> logActionList = new Select().from(LogAction.class).execute();
            List<LogAction> logActionListSync = new ArrayList<>();
            if (logActionList != null && !logActionList.isEmpty()) {
                Iterator<LogAction> logActionIterator = logActionList.iterator();

                while (true) {
                    if (!logActionIterator.hasNext()) {
                        break;
                    }

                    LogAction logActionObj = logActionIterator.next();
                    // A sync is already running: send nothing now
                    if (logActionObj.getSyncState() == SyncState.SYNC_IN_PROGRESS) {
                        // Null discards the rows gathered so far. With rows NEW, NEW,
                        // SYNC_IN_PROGRESS, two are added, then the list becomes null and nothing
                        // is sent.
                        logActionListSync = null;
                        break;
                    }

                    logActionListSync.add(logActionObj);
                }

                if (logActionListSync != null && !logActionListSync.isEmpty()) {
                    SdkLogRequest logRequest = new SdkLogRequest();
                    logRequest.setActions(DtoMapper.toLogActionDtos(logActionListSync));
                    // Marking before the request means a LogTask that runs before the answer
                    // arrives finds SYNC_IN_PROGRESS and sends nothing, so no row goes out twice.
                    LogActionDao.updateSyncState(logActionListSync, SyncState.SYNC_IN_PROGRESS);
                    // logActionListSync is reassigned above, so the anonymous callback needs this
                    // final reference to capture it.
                    final List<LogAction> sentActions = logActionListSync;
                    this.service.mApi.sendLogActions(logRequest, new ResultCallback() {
                        @Override
                        public void success(Object data) {
                            // The delete is handed to the database executor instead of running on
                            // the thread that delivers the answer.
                            service.databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    LogActionDao.delete(sentActions);
                                }
                            });
                        }

                        @Override
                        public void failure(HttpStatus httpStatus, ApiCode apiCode) {
                            service.databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Resetting to NEW lets the next LogTask pick these rows up
                                    // again.
                                    LogActionDao.updateSyncState(sentActions, SyncState.NEW);
                                }
                            });
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }
}
