package com.callebex.sdk.service.object;

/**
 * Whether a stored row still has to be sent to the server.
 */
public enum SyncState {
    NEW, SYNC_IN_PROGRESS, SYNCED
}
