/*
 * Batch helpers over LogAction rows: one sets a SyncState on each row and saves it, the other
 * deletes each row. Each row is saved or deleted on its own, with no transaction around the loop.
 */
package com.callebex.sdk.database.dao;

import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

public final class LogActionDao {
    private LogActionDao() {
    }

    public static void updateSyncState(List<LogAction> actions, SyncState syncState) {
        for (LogAction action : actions) {
            action.setSyncState(syncState);
            action.save();
        }
    }

    public static void delete(List<LogAction> actions) {
        for (LogAction action : actions) {
            action.delete();
        }
    }
}
